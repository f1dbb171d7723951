package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.melsalia.puzzlehero.UnityHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

/** The game's account delegate in tests: every call as "name:argument" (fpid, error code, ...). */
public class AccountRecorder implements CGAccount.Delegate {
    public final List<String> calls = new CopyOnWriteArrayList<>();

    /** Waits for a call of that name, removes it and gives its argument. */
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

    private void add(String name, Object argument) {
        calls.add(name + ":" + (argument instanceof CGError ? ((CGError) argument).getErrCode() : argument));
    }

    public void onLoginSuccess(CGSession session) { add("loginSuccess", session.getFpid()); }
    public void onBindAccountSuccess(CGSession session) { add("bindSuccess", session.getFpid()); }
    public void onBindAccountError(CGError error) { add("bindError", error); }
    public void onLogout() { add("logout", ""); }
    public void onLoginError(CGError error) { add("loginError", error); }
    public void onCloseUserCenter() { add("closeUserCenter", ""); }
    public void onResetPasswordPending(String message) { add("resetPending", message); }
    public void onResetPasswordError(CGError error) { add("resetError", error); }
    public void onResetMobilePasswordSuccess(String fpid) { add("resetMobileSuccess", fpid); }
    public void onResetMobilePasswordError(CGError error) { add("resetMobileError", error); }
    public void onBindOrLoginSuccess(boolean isCreatRole, CGSession session) { add("bindOrLoginSuccess", isCreatRole + ":" + session.getFpid()); }
    public void onBindOrLoginError(CGError cgError) { add("bindOrLoginError", cgError); }
    public void onBindOrLoginWithConfirm(String curr) { add("bindOrLoginConfirm", curr); }
    public void onBindSocialInfo(boolean status, JSONArray data) { add("bindSocialInfo", status + ":" + data); }
    public void onCountryCallingCodeSuccess(List<CountryCallingCodeBean> data) { add("countryCodes", data.size() + ":" + data.get(0).csc); }
    public void onCountryCallingCodeError(CGError error) { add("countryCodesError", error); }
    public void onSendSmsCodeSuccess(String result) { add("smsSent", result); }
    public void onSendSmsCodeError(CGError error) { add("smsError", error); }
}
