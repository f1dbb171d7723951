/*
 * Gives each sign-in way a fixed group, passport method, social helper name and id prefix, set per
 * constant and read through getters. fromString turns a stored constant name back into a type,
 * which is how CGSession restores the account type from storage.
 */
package com.caltanix.sdk.account;

/**
 * How a player signs in: as a guest (Express), with an email or a mobile number, through the
 * platform, or with a social platform. Each type names the passport method that signs it in, the
 * social module helper that signs in to its platform, and the prefix of its platform ids.
 */
public enum CGAccountType {
    Express(Group.Express, "express_login", "express", "express"),
    Email(Group.Email, "email_login", "email", "email"),
    Mobile(Group.Mobile, "mobile_login", "mobile", "mobile"),
    /**
     * Signs in through the same passport method as Express; only its group, helper and prefix
     * differ.
     */
    Platform(Group.Platform, "express_login", "platform", "platform"),
    Facebook(Group.Social, "social_login", "facebook", "fb"),
    Google(Group.Social, "social_login", "google", "gg"),
    Naver(Group.Social, "social_login", "naver", "nv"),
    Twitter(Group.Social, "social_login", "twitter", "tw"),
    Huawei(Group.Social, "social_login", "huawei", "hw");

    public enum Group {
        Express, Social, Mobile, Email, Platform
    }

    private final Group group;
    private final String api;
    private final String socialType;
    private final String socialPlatform;

    CGAccountType(Group group, String api, String socialType, String socialPlatform) {
        this.group = group;
        this.api = api;
        this.socialType = socialType;
        this.socialPlatform = socialPlatform;
    }

    public Group getGroup() {
        return group;
    }

    /** The passport method that signs in with this type. */
    public String getApi() {
        return api;
    }

    /** The social module's helper for this type. */
    public String getSocialType() {
        return socialType;
    }

    /** The prefix of this type's platform ids, "<prefix>:<platform user id>". */
    public String getSocialPlatform() {
        return socialPlatform;
    }

    /** The type of that name, in any case; null for none. */
    public static CGAccountType fromString(String name) {
        // The constant name matches ignoring case, so "EMAIL" and "email" both give Email; null or
        // an unknown name gives null, which CGSession.restore treats as no session.
        for (CGAccountType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
