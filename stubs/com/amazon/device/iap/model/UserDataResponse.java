/* Stand-in for the Amazon Appstore SDK's UserDataResponse (the Appstore can't be had here). */
package com.amazon.device.iap.model;

public class UserDataResponse {

    public enum RequestStatus {
        SUCCESSFUL, FAILED
    }

    private final RequestStatus requestStatus;
    private final UserData userData;

    public UserDataResponse(RequestStatus requestStatus, UserData userData) {
        this.requestStatus = requestStatus;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }
}
