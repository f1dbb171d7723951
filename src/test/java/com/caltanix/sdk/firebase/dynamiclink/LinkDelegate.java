/*
 * Records each CGDynamiclinkHelper.Delegate callback in the inherited calls list as
 * "name:argument", with an error reduced to its code. Tests can then wait on a name such as
 * "payload" and compare the argument that came with it.
 */
package com.caltanix.sdk.firebase.dynamiclink;

import com.caltanix.sdk.CGError;
import com.melsalia.puzzlehero.RecordedCalls;

/** The game's dynamic-link delegate in tests: every call, as "name:argument" (an error's code). */
public class LinkDelegate extends RecordedCalls implements CGDynamiclinkHelper.Delegate {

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

    /**
     * This callback has no argument, so its entry ends with an empty text after the colon.
     */
    public void onShareToMessengerUnknow() {
        calls.add("messengerUnknown:");
    }
}
