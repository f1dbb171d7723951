/*
 * Drives the Huawei payment wrapper's static API against a local backend and a store whose next
 * purchase the test can mark as paid. The tests cover initialization from product lists, purchases
 * that fail when unpaid and succeed when paid, a subscription check, late completion of a paid
 * purchase and refusal of an unsigned one. Each test gets a fresh install and login from
 * PaymentWrapperTest and sends the wrapper's Unity messages into the same UnityHost, so next and
 * errorCode read them in the order they arrive.
 */
package com.caltanix.sdk.unity3d.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsalia.puzzlehero.UnityHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import store.StoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class CGHuaweiiapWrapperTest extends PaymentWrapperTest {

    @Before
    public void setDelegate() {
        CGHuaweiiapWrapper.setDelegate(unity.callback);
    }

    @Test
    public void startHelperReportsTheProductsOfEachPriceType() throws Exception {
        // Both the no-argument form and an empty JSON list are expected to give error 2001 and
        // leave purchases disabled.
        CGHuaweiiapWrapper.startHelper();
        assertEquals(2001, errorCode("OnPaymentInitializeError"));
        CGHuaweiiapWrapper.startHelper("[]");
        assertEquals(2001, errorCode("OnPaymentInitializeError"));
        assertFalse(CGHuaweiiapWrapper.canMakePurchases());

        // Four ids go in, one of them unknown to the store, and three products come back: the
        // unknown id is dropped while initialization still succeeds.
        CGHuaweiiapWrapper.startHelper("[\"gems_100\",\"no_ads\",\"hero_pass\",\"unknown\"]");
        JSONArray products = new JSONArray(next("OnPaymentInitializeSuccess").getString("message"));
        assertEquals(3, products.length());
        assertTrue(CGHuaweiiapWrapper.canMakePurchases());
    }

    @Test
    public void purchasesAreVerifiedAndDeliveredOnlyWhenPaid() throws Exception {
        CGHuaweiiapWrapper.startHelper("[\"gems_100\",\"hero_pass\"]");
        next("OnPaymentInitializeSuccess");
        CGHuaweiiapWrapper.buy("gems_100", "cargo-0");
        // No payNextPurchase was called before this buy, so the screen closes unpaid and error
        // 2021 is expected.
        unity.closeStoreScreen();
        assertEquals(2021, errorCode("OnPaymentPurchaseError"));

        StoreStandIn.HUAWEI.payNextPurchase();
        CGHuaweiiapWrapper.buy("gems_100", "cargo-1");
        unity.closeStoreScreen();
        JSONObject success = next("OnPaymentPurchaseSuccess");
        assertEquals("gems_100", success.getString("product_id"));
        assertEquals("cargo-1", success.getString("through_cargo"));

        StoreStandIn.HUAWEI.payNextPurchase();
        // This three-argument buy passes a JSON product description in place of a listed id, and
        // the success reports chest_7 from that JSON, so a product outside the initialized list
        // can still be bought.
        CGHuaweiiapWrapper.buy("seq-9", "{\"productId\":\"chest_7\",\"productName\":\"Chest\",\"amount\":\"12.00\",\"currency\":\"CNY\"}", "cargo-2");
        unity.closeStoreScreen();
        success = next("OnPaymentPurchaseSuccess");
        assertEquals("chest_7", success.getString("product_id"));
        assertEquals("cargo-2", success.getString("through_cargo"));

        StoreStandIn.HUAWEI.payNextPurchase();
        CGHuaweiiapWrapper.buy("hero_pass", "cargo-s");
        unity.closeStoreScreen();
        next("OnPaymentPurchaseSuccess");
        // The hero_pass bought just before is expected back from this check with product type sub.
        CGHuaweiiapWrapper.checkOngoingSubscripthonOrders();
        JSONArray orders = new JSONArray(next("onCheckOnGoingSubScriptOrder").getString("message"));
        assertEquals("hero_pass", orders.getJSONObject(0).getString("product_id"));
        assertEquals("sub", orders.getJSONObject(0).getString("product_type"));
    }

    @Test
    public void aPaidPurchaseWhoseScreenNeverAnsweredIsFinishedLater() throws Exception {
        CGHuaweiiapWrapper.startHelper("[\"gems_100\"]");
        next("OnPaymentInitializeSuccess");
        StoreStandIn.HUAWEI.payNextPurchase();
        CGHuaweiiapWrapper.buy("gems_100", "cargo-late");
        // The test only waits for the screen to open and never sends its result, so the paid
        // purchase stays unanswered until tryCompleteUnFinishPayWithHands finishes it with its
        // original cargo.
        unity.awaitStoreScreen();

        CGHuaweiiapWrapper.tryCompleteUnFinishPayWithHands();
        JSONObject success = next("OnPaymentPurchaseSuccess");
        assertEquals("cargo-late", success.getString("through_cargo"));
    }

    @Test
    public void aPurchaseTheStoreDidNotSignIsRefused() throws Exception {
        // The method is called directly with a signature the store never made and no buy before
        // it, and error 2026 is expected.
        CGHuaweiiapWrapper.paymentServerApi("{\"productId\":\"gems_100\",\"purchaseToken\":\"t\",\"kind\":0,\"signature\":\"forged\",\"type\":0}");
        assertEquals(2026, errorCode("OnPaymentPurchaseError"));
    }
}
