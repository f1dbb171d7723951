/*
 * Identifies each window kind so WindowManager can find and close it.
 */
package com.caltanix.sdk.account.views;

/**
 * The account windows.
 */
public enum WindowId {
    MainLogin, Email, Mobile, Bind, UserCenter, SwitchAccount, ChangePassword, ResetPassword, AccountMismatch, SwitchToBoundAccount
}
