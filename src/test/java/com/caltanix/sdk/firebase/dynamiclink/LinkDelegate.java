package com.caltanix.sdk.firebase.dynamiclink;

import com.caltanix.sdk.CGError;
import com.melsalia.puzzlehero.UnityHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game's dynamic-link delegate in tests: every call, as "name:argument" (an error's code). */
public class LinkDelegate implements CGDynamiclinkHelper.Delegate {
    public final List<String> calls = new CopyOnWriteArrayList<>();

    /** Waits for a call starting so, and gives its argument. */
    public String await(String name) throws InterruptedException {
        UnityHost.idleUntil(() -> find(name) != null);
        String call = find(name);
        calls.remove(call);
        return call.substring(name.length() + 1);
    }

    private String find(String name) {
        for (String call : calls) {
            if (call.startsWith(name + ":")) {
                return call;
            }
        }
        return null;
    }

    public void onBuildShortLinkSuccess(String shortLink) {
        calls.add("short:" + shortLink);
    }

    public void onBuildShortLinkFail(CGError error) {
        calls.add("shortFail:" + error.getErrCode());
    }

    public void onRequestPayloadSuccess(String payload) {
        calls.add("payload:" + payload);
    }

    public void onRequestPayloadFail(CGError error) {
        calls.add("payloadFail:" + error.getErrCode());
    }

    public void onShareToMessengerFail(CGError error) {
        calls.add("messengerFail:" + error.getErrCode());
    }

    public void onShareToMessengerUnknow() {
        calls.add("messengerUnknown:");
    }
}
