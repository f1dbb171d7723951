/*
 * Checks the MyCard payment wrapper the same way as the Huawei one. Purchases stay unavailable
 * until startHelper succeeds, an unpaid screen gives error 2021, and a paid one delivers the
 * product id and cargo, both for a listed id and for a JSON product description.
 */
package com.caltanix.sdk.unity3d.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsalia.puzzlehero.UnityHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import store.StoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class CGMycardiabWrapperTest extends PaymentWrapperTest {

    @Before
    public void setDelegate() {
        CGMycardiabWrapper.setDelegate(unity.callback);
    }

    @Test
    public void tradesAreVerifiedAndDeliveredOnlyWhenPaid() throws Exception {
        // The base class has just installed the SDK, yet purchases are expected to be off until
        // startHelper runs. Unlike the Huawei wrapper, startHelper here takes no product list.
        assertFalse(CGMycardiabWrapper.canMakePurchases());
        CGMycardiabWrapper.startHelper();
        next("OnPaymentInitializeSuccess");
        assertTrue(CGMycardiabWrapper.canMakePurchases());

        CGMycardiabWrapper.buy("gems_100", "cargo-0");
        unity.closeStoreScreen();
        // Reads the error code by hand, the same way the base class's errorCode does.
        assertEquals(2021, new JSONObject(next("OnPaymentPurchaseError").getString("error")).getInt("code"));

        StoreStandIn.MYCARD.payNextPurchase();
        CGMycardiabWrapper.buy("gems_100", "cargo-1");
        unity.closeStoreScreen();
        JSONObject success = next("OnPaymentPurchaseSuccess");
        assertEquals("gems_100", success.getString("product_id"));
        assertEquals("cargo-1", success.getString("through_cargo"));

        StoreStandIn.MYCARD.payNextPurchase();
        CGMycardiabWrapper.buy("seq-5", "{\"productId\":\"chest_7\",\"productName\":\"Chest\",\"amount\":\"150\",\"currency\":\"TWD\"}", "cargo-2");
        unity.closeStoreScreen();
        success = next("OnPaymentPurchaseSuccess");
        assertEquals("chest_7", success.getString("product_id"));
        assertEquals("cargo-2", success.getString("through_cargo"));
    }
}
