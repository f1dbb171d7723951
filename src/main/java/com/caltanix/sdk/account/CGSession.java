/*
 * Holds one lazily built instance whose fields load from local storage on first access, are
 * written back as one JSON object by save or persist, and are wiped by clear. Setters change only
 * memory; nothing reaches storage until save or persist. restore marks the session Active only
 * when both an account type and an fpid were stored, so a partial record stays Closed.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's session with the passport: the account and its type, the session key and when it
 * expires, and the social or mobile details of the sign-in. It is kept across starts (persist), so
 * the next start can restore it. Opened is a session being restored; Active a signed-in one.
 */
public class CGSession {
    /**
     * The single storage key under which the whole session is kept as one JSON string.
     */
    private static final String STORAGE_KEY = "caltanix_account_session";
    private static CGSession instance;

    public enum State {
        Closed, Opened, Active
    }

    /**
     * Starts Closed; only restore and setState change it, and clear returns it to Closed.
     */
    private State state = State.Closed;
    private CGAccountType accountType;
    private String fpid;
    private String sessionKey;
    /**
     * In seconds, compared against the current time in seconds; 0 after clear, so a cleared
     * session is never valid.
     */
    private long expireOn;
    private String snsId;
    private String snsName;
    private String snsAccessToken;
    private String snsPlatform;
    private String email;
    private String mobile;
    private String csc;
    /**
     * In milliseconds; set once by persist while still 0 and kept through later persists until
     * clear.
     */
    private long firstLoginMillis;

    /**
     * Synchronized so concurrent first callers build and restore a single instance; the active
     * context must exist at that first call.
     */
    public static synchronized CGSession getInstance() {
        if (instance == null) {
            instance = new CGSession();
            instance.restore();
        }
        return instance;
    }

    /** The session the last start kept, as Active until it is checked. */
    private void restore() {
        String stored = LocalStorageUtils.retrieve(ContextUtils.getActiveContext(), STORAGE_KEY, null);
        // Nothing stored leaves the defaults: Closed, with every field null or 0.
        if (stored == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(stored);
            accountType = CGAccountType.fromString(json.optString("account_type"));
            // The null fallback keeps absent keys null, which is how fields saved as null come
            // back.
            fpid = json.optString("fpid", null);
            sessionKey = json.optString("session_key", null);
            expireOn = json.optLong("expire_on");
            snsId = json.optString("sns_id", null);
            snsName = json.optString("sns_name", null);
            snsAccessToken = json.optString("sns_access_token", null);
            snsPlatform = json.optString("sns_platform", null);
            email = json.optString("email", null);
            mobile = json.optString("mobile", null);
            csc = json.optString("csc", null);
            firstLoginMillis = json.optLong("first_login_millis");
            // Set last, e.g. a stored fpid with an account_type that fromString doesn't know stays
            // Closed.
            state = accountType != null && fpid != null ? State.Active : State.Closed;
        } catch (JSONException e) {
            // When the text does not parse, fields read before the failure keep their values while
            // the state stays Closed.
            e.printStackTrace();
        }
    }

    public String toJsonString() {
        try {
            // JSONObject.put with a null value removes the key, so null fields are simply absent
            // from the saved JSON.
            return new JSONObject().put("account_type", accountType == null ? null : accountType.name()).put("fpid", fpid)
                    .put("session_key", sessionKey).put("expire_on", expireOn).put("sns_id", snsId).put("sns_name", snsName)
                    .put("sns_access_token", snsAccessToken).put("sns_platform", snsPlatform).put("email", email)
                    .put("mobile", mobile).put("csc", csc).put("first_login_millis", firstLoginMillis).toString();
        } catch (JSONException e) {
            // An empty object saved from here would restore as Closed, since it has neither
            // account type nor fpid.
            return "{}";
        }
    }

    /** Keeps the session for the next start. */
    public void persist() {
        // Only the first persist since the last clear stamps the time, so later persists keep the
        // first sign-in time.
        if (firstLoginMillis == 0) {
            firstLoginMillis = System.currentTimeMillis();
        }
        save();
    }

    public void save() {
        // Unlike persist, writes without stamping firstLoginMillis.
        LocalStorageUtils.save(ContextUtils.getActiveContext(), STORAGE_KEY, toJsonString());
    }

    /** Forgets the session, here and in storage. */
    public void clear() {
        // Memory and storage are cleared together, so a later process also starts Closed.
        state = State.Closed;
        accountType = null;
        fpid = sessionKey = snsId = snsName = snsAccessToken = snsPlatform = email = mobile = csc = null;
        expireOn = 0;
        firstLoginMillis = 0;
        LocalStorageUtils.wipe(ContextUtils.getActiveContext(), STORAGE_KEY);
    }

    public boolean isLoggedIn() {
        return state == State.Active;
    }

    /** A signed-in session, or one kept from the last start and not yet checked. */
    public boolean isOpen() {
        // The same as isLoggedIn except it also needs an fpid; Opened counts as neither.
        return state == State.Active && fpid != null;
    }

    /** An account with a session key that has not expired. */
    public boolean isValid() {
        // Independent of state, and the comparison is strict: a key expiring at second 5000 is
        // valid at 4999 but not at 5000.
        return fpid != null && sessionKey != null && expireOn > System.currentTimeMillis() / 1000;
    }

    public void setState(State state) {
        this.state = state;
    }

    public CGAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }

    /** The type of a new sign-in, on a cleared session. */
    public void initAccountType(CGAccountType accountType) {
        // Sets the field exactly as setAccountType does; it neither clears the other fields nor
        // saves.
        this.accountType = accountType;
    }

    public String getFpid() {
        return fpid;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /** When the session key expires, in seconds. */
    public long getExpireOn() {
        return expireOn;
    }

    public void setExpireOn(long expireOn) {
        this.expireOn = expireOn;
    }

    public String getSnsId() {
        return snsId;
    }

    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    public String getSnsName() {
        return snsName;
    }

    public void setSnsName(String snsName) {
        this.snsName = snsName;
    }

    public String getSnsAccessToken() {
        return snsAccessToken;
    }

    public void setSnsAccessToken(String snsAccessToken) {
        this.snsAccessToken = snsAccessToken;
    }

    public void setSnsPlatform(String snsPlatform) {
        // There is no getter; the value is only written out by toJsonString and read back by
        // restore.
        this.snsPlatform = snsPlatform;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCsc() {
        return csc;
    }

    public void setCsc(String csc) {
        this.csc = csc;
    }

    /** When this account first signed in on the device. */
    public long getFirstLoginMillis() {
        return firstLoginMillis;
    }
}
