/* Stand-in for the Amazon Appstore SDK's UserData (the Appstore can't be had here): the Amazon account on the device. */
package com.amazon.device.iap.model;

public class UserData {
    private final String userId;

    public UserData(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
