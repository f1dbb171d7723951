/* Stand-in for the Amazon Appstore SDK's PurchaseUpdatesResponse (the Appstore can't be had here). */
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse {

    public enum RequestStatus {
        SUCCESSFUL, FAILED
    }

    private final RequestStatus requestStatus;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts) {
        this.requestStatus = requestStatus;
        this.receipts = receipts;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }
}
