/* Stand-in for the Amazon Appstore SDK's ProductType (the Appstore can't be had here). */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
