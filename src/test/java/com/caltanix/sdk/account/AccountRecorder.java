/*
 * Records every account delegate callback as a "name:argument" string in the calls list from
 * RecordedCalls, which the tests wait on by name. Errors are reduced to their error code and
 * sessions to their fpid, so tests compare plain strings.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.melsalia.puzzlehero.RecordedCalls;

import java.util.List;

import org.json.JSONArray;

/** The game's account delegate in tests: every call as "name:argument" (fpid, error code, ...). */
public class AccountRecorder extends RecordedCalls implements CGAccount.Delegate {

    private void add(String name, Object argument) {
        // For example, a loginError whose code is 1201 is recorded as "loginError:1201".
        calls.add(name + ":" + (argument instanceof CGError ? ((CGError) argument).getErrCode() : argument));
    }

    public void onLoginSuccess(CGSession session) { add("loginSuccess", session.getFpid()); }
    public void onBindAccountSuccess(CGSession session) { add("bindSuccess", session.getFpid()); }
    public void onBindAccountError(CGError error) { add("bindError", error); }
    /**
     * Callbacks with no argument record an empty one, giving "logout:".
     */
    public void onLogout() { add("logout", ""); }
    public void onLoginError(CGError error) { add("loginError", error); }
    public void onCloseUserCenter() { add("closeUserCenter", ""); }
    public void onResetPasswordPending(String message) { add("resetPending", message); }
    public void onResetPasswordError(CGError error) { add("resetError", error); }
    public void onResetMobilePasswordSuccess(String fpid) { add("resetMobileSuccess", fpid); }
    public void onResetMobilePasswordError(CGError error) { add("resetMobileError", error); }
    /**
     * The two values are joined with a second colon, for example "bindOrLoginSuccess:true:"
     * followed by the fpid; the bind test expects exactly this form.
     */
    public void onBindOrLoginSuccess(boolean isCreatRole, CGSession session) { add("bindOrLoginSuccess", isCreatRole + ":" + session.getFpid()); }
    public void onBindOrLoginError(CGError cgError) { add("bindOrLoginError", cgError); }
    public void onBindOrLoginWithConfirm(String curr) { add("bindOrLoginConfirm", curr); }
    public void onBindSocialInfo(boolean status, JSONArray data) { add("bindSocialInfo", status + ":" + data); }
    /**
     * Records the list size and the first entry's csc; the country code test expects "6:1". An
     * empty list would throw inside the callback.
     */
    public void onCountryCallingCodeSuccess(List<CountryCallingCodeBean> data) { add("countryCodes", data.size() + ":" + data.get(0).csc); }
    public void onCountryCallingCodeError(CGError error) { add("countryCodesError", error); }
    public void onSendSmsCodeSuccess(String result) { add("smsSent", result); }
    public void onSendSmsCodeError(CGError error) { add("smsError", error); }
}
