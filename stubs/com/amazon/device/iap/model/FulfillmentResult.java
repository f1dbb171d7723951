/* Stand-in for the Amazon Appstore SDK's FulfillmentResult (the Appstore can't be had here). */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
