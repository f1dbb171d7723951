/* Stand-in for Huawei HMS IAP's ConsumeOwnedPurchaseResult (HMS can't be had here). */
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {
}
