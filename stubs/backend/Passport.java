/*
 * Stand-in for the game's passport (account server), part of the backend stand-in: one endpoint
 * whose form's "method" names the call. It keeps accounts (email, password, mobile, the guest id
 * and the platform ids bound to each), sessions with their expiry, the SMS codes it sent and the
 * captcha tokens it gave, and checks them; a social platform's token is checked with the sign-in
 * stand-in. It answers {status:1, data} or {status:0, error:{code, message}}.
 */
package backend;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import social.SocialSignIn;

public class Passport {
    static final long SESSION_SECONDS = 3600;

    static class Account {
        final String fpid = String.valueOf(100000 + (int) (Math.random() * 900000));
        final long createdTs = System.currentTimeMillis() / 1000;
        String email;
        String password;
        String mobile;
        String csc;
        final Set<String> platformIds = new HashSet<>();
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> guests = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Long> sessionExpiry = new ConcurrentHashMap<>();
    /** The SMS code last sent to each "csc mobile", as the phone received it. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, String> captchaTokens = new ConcurrentHashMap<>();
    private final String countryCodes;

    Passport(String countryCodes) {
        this.countryCodes = countryCodes;
    }

    /** Ends a session early, as its expiry would. */
    public void expireSessions() {
        sessionExpiry.replaceAll((key, expiry) -> 0L);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("status", 0).put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("status", 1).put("data", data);
    }

    private Account find(String field, String value) {
        for (Account account : accounts.values()) {
            if ("email".equals(field) ? value.equalsIgnoreCase(String.valueOf(account.email))
                    : "mobile".equals(field) ? value.equals(account.csc + " " + account.mobile) : account.platformIds.contains(value)) {
                return account;
            }
        }
        return null;
    }

    private Account create() {
        Account account = new Account();
        accounts.put(account.fpid, account);
        return account;
    }

    /** A new session for the account. */
    private JSONObject signIn(Account account, boolean isNew) throws JSONException {
        String key = UUID.randomUUID().toString();
        sessions.put(key, account.fpid);
        sessionExpiry.put(key, System.currentTimeMillis() / 1000 + SESSION_SECONDS);
        return ok(new JSONObject().put("fpid", account.fpid).put("session_key", key).put("session_expire_in", SESSION_SECONDS)
                .put("email", account.email == null ? JSONObject.NULL : account.email).put("mobile", account.mobile == null ? "" : account.mobile)
                .put("csc", account.csc == null ? "" : account.csc).put("created_ts", String.valueOf(account.createdTs)).put("is_new", isNew));
    }

    JSONObject answer(Map<String, String> form) throws JSONException {
        String method = String.valueOf(form.get("method"));
        Account account;
        switch (method) {
            case "express_login":
                account = accounts.get(String.valueOf(guests.get(form.get("guid"))));
                boolean isNew = account == null;
                if (isNew) {
                    account = create();
                    guests.put(form.get("guid"), account.fpid);
                }
                return signIn(account, isNew);
            case "email_login":
                account = find("email", String.valueOf(form.get("email")));
                return account != null && account.password.equals(form.get("password")) ? signIn(account, false)
                        : error(1201, "wrong email or password");
            case "mobile_login":
                account = find("mobile", form.get("csc") + " " + form.get("mobile"));
                return account != null && account.password.equals(form.get("password")) ? signIn(account, false)
                        : error(1202, "wrong mobile or password");
            case "social_login":
                return socialLogin(form);
            case "signup":
                return signUp(form);
            case "check_session":
                Long expiry = sessionExpiry.get(String.valueOf(form.get("session_key")));
                return expiry == null || expiry < System.currentTimeMillis() / 1000 ? error(1203, "session expired")
                        : ok(new JSONObject().put("fpid", sessions.get(form.get("session_key"))));
            case "get_account_info":
                account = accounts.get(String.valueOf(form.get("fpid")));
                return account == null ? error(1204, "no such account") : ok(new JSONObject()
                        .put("platform_ids", new JSONArray(account.platformIds)).put("email", account.email == null ? "" : account.email)
                        .put("mobile", account.mobile == null ? "" : account.mobile));
            case "retrieve_signin_methods":
                return ok(new JSONObject().put("signin_methods", new JSONArray().put("express").put("email").put("mobile")
                        .put("facebook").put("google").put("naver").put("twitter").put("huawei")));
            case "countryCallingCode":
                return ok(new JSONObject().put("data", countryCodes));
            case "sendSmsCode":
                String code = String.valueOf(100000 + (int) (Math.random() * 900000));
                smsCodes.put(form.get("csc") + " " + form.get("mobile"), code);
                return ok(new JSONObject().put("result", "sent to +" + form.get("csc") + " " + form.get("mobile")));
            case "captchaValidation":
                String phone = form.get("csc") + " " + form.get("mobile");
                if (form.get("code") == null || !form.get("code").equals(smsCodes.get(phone))) {
                    return error(1205, "wrong SMS code");
                }
                smsCodes.remove(phone);
                String token = UUID.randomUUID().toString();
                captchaTokens.put(token, phone);
                return ok(new JSONObject().put("token", token));
            case "reset_password":
                account = find("email", String.valueOf(form.get("email")));
                return account == null ? error(1206, "no account with that email") : ok(new JSONObject().put("fpid", account.fpid));
            case "change_password":
                account = accounts.get(String.valueOf(form.get("fpid")));
                if (account == null || account.password == null || !account.password.equals(form.get("old_password"))) {
                    return error(1207, "wrong password");
                }
                account.password = form.get("new_password");
                return ok(new JSONObject().put("fpid", account.fpid));
            case "resetPasswordMobile":
                account = find("mobile", String.valueOf(captchaTokens.remove(String.valueOf(form.get("token")))));
                if (account == null || !(form.get("csc") + " " + form.get("mobile")).equals(account.csc + " " + account.mobile)) {
                    return error(1208, "wrong captcha token");
                }
                account.password = form.get("password");
                return ok(new JSONObject().put("fpid", account.fpid));
            default:
                return error(1200, "unknown method " + method);
        }
    }

    /**
     * A platform id signs in to the account it is bound to; a free one is bound to the fpid given,
     * or to a new account.
     */
    private JSONObject socialLogin(Map<String, String> form) throws JSONException {
        String platformId = String.valueOf(form.get("platform_id"));
        if (!SocialSignIn.isValid(platformId.substring(platformId.indexOf(':') + 1), form.get("access_token"))) {
            return error(1209, "bad access token");
        }
        Account account = find("platform", platformId);
        boolean isNew = false;
        if (account == null) {
            account = accounts.get(String.valueOf(form.get("fpid")));
            if (account == null) {
                account = create();
                isNew = true;
            }
            account.platformIds.add(platformId);
        }
        return signIn(account, isNew);
    }

    /**
     * A new email or mobile account; with an fpid, the email or mobile is bound to that account
     * instead, or, when another account has it, that account answers. A signup with neither is
     * refused.
     */
    private JSONObject signUp(Map<String, String> form) throws JSONException {
        boolean mobile = form.containsKey("mobile");
        if (!mobile && !form.containsKey("email")) {
            return error(1211, "an email or a mobile number is needed");
        }
        String phone = form.get("csc") + " " + form.get("mobile");
        if (mobile && !phone.equals(captchaTokens.remove(String.valueOf(form.get("token"))))) {
            return error(1205, "wrong captcha token");
        }
        Account taken = mobile ? find("mobile", phone) : find("email", String.valueOf(form.get("email")));
        Account account = accounts.get(String.valueOf(form.get("fpid")));
        if (taken != null) {
            return account == null ? error(1210, "already registered") : signIn(taken, false);
        }
        boolean isNew = account == null;
        if (isNew) {
            account = create();
        }
        if (mobile) {
            account.mobile = form.get("mobile");
            account.csc = form.get("csc");
        } else {
            account.email = form.get("email");
        }
        account.password = form.get("password");
        return signIn(account, isNew);
    }
}
