/*
 * Holds the signed-in user's fields, filled from two sources: the game's update and the account
 * server's. Both write the email, so whichever call comes later wins. reset clears every field and
 * leaves isBind false.
 */
package com.caltanix.sdk.internal;

/**
 * The user the game is signed in with: the account id (fpid) and what the game or the account
 * module told the SDK about it.
 */
public class UserInfo {

    private String uid;
    private String gameUserName;
    private String email;
    private String session;
    private String socialDetail;
    private boolean isBind;
    private String socialType;
    private String snsId;
    /**
     * The account creation time in seconds, kept as the text the server sent.
     */
    private String createdTs;
    private String gameUserId;
    private String gameServerId;
    private String level;
    private String vipLevel;

    /**
     * What the game sends with logUserInfoUpdate.
     */
    public void update(String accountId, String name, String email, String session, String socialDetail, boolean isBind) {
        this.uid = accountId;
        this.gameUserName = name;
        this.email = email;
        this.session = session;
        this.socialDetail = socialDetail;
        this.isBind = isBind;
    }

    /**
     * What the account server tells at login: the social platform, its id, the email and when
     * the account was created (seconds).
     */
    public void update(String socialType, String snsId, String email, String createdTs) {
        this.socialType = socialType;
        this.snsId = snsId;
        // Overwrites the email set by the game's update, and the game's update overwrites this one
        // in turn.
        this.email = email;
        this.createdTs = createdTs;
    }

    /**
     * Forgets the user, as after a logout.
     */
    public void reset() {
        // Both updates run with nulls, so every field they write is cleared and isBind becomes
        // false.
        update(null, null, null, null, null, false);
        update(null, null, null, null);
        gameUserId = gameServerId = level = vipLevel = null;
    }

    public String getUid() {
        return uid;
    }

    public String getGameUserName() {
        return gameUserName;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public String getLevel() {
        return level;
    }

    public String getVipLevel() {
        return vipLevel;
    }
}
