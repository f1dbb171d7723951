/*
 * Plain holder of four public strings that windows fill from their inputs and account calls read.
 */
package com.caltanix.sdk.account.bean;

/**
 * A mobile sign-in, sign-up or password reset: the number, its country calling code, the SMS
 * code and the password.
 */
public class MobileLoginBean {
    public String mobile;
    public String code;
    public String csc;
    public String password;
}
