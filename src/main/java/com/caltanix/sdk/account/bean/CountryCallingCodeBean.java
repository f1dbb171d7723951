/*
 * Holds one list entry as three public string fields, with no behaviour.
 */
package com.caltanix.sdk.account.bean;

/**
 * A country's calling code, as the passport's countryCallingCode lists it.
 */
public class CountryCallingCodeBean {
    public String country;
    public String name;
    public String csc;
}
