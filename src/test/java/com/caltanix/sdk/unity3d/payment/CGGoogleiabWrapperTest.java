/*
 * Checks the Google Play billing wrapper against StoreStandIn and BackendStandIn, using the host,
 * backend, uid and message helpers of PaymentWrapperTest. A purchase counts as taken once the
 * backend has a RUM event with path payment_deduction_success for that product. After that, the
 * activity is paused and resumed before the success message is awaited. The tests cover product
 * details by type, start failures, consumption and acknowledgement, refusal of unsigned purchases,
 * finishing an unfinished purchase with its own cargo, and the listing of owned subscriptions and
 * non-consumables.
 */
package com.caltanix.sdk.unity3d.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.payment.googleiab.CGGoogleiabHelper;
import com.melsalia.puzzlehero.UnityHost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import store.StoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class CGGoogleiabWrapperTest extends PaymentWrapperTest {

    @Before
    public void setDelegate() {
        CGGoogleiabWrapper.setDelegate(unity.callback);
    }

    private void start() throws Exception {
        // Five ids let later tests buy consumables, a subscription and non-consumables after a
        // single start.
        CGGoogleiabWrapper.startHelper("[\"gems_100\",\"gems_500\",\"no_ads\",\"frame_gold\",\"hero_pass\"]");
        next("OnPaymentInitializeSuccess");
    }

    /** Waits until the store has taken the payment for the product. */
    private void awaitDeduction(String productId) throws Exception {
        UnityHost.idleUntil(() -> {
            // The loop runs over a copy, so events added during the scan cannot disturb it.
            for (JSONObject event : new ArrayList<>(backend.rumEvents)) {
                String text = event.toString();
                // Matching on the serialized JSON text finds both fields wherever they sit in the
                // event's nesting.
                if (text.contains("\"path\":\"payment_deduction_success\"") && text.contains("\"product_id\":\"" + productId + "\"")) {
                    return true;
                }
            }
            return false;
        });
    }

    /** A paid purchase as the player makes it: the Play screen covers the game, then closes. */
    private JSONObject buyPaid(String productId, String cargo) throws Exception {
        StoreStandIn.GOOGLE_PLAY.payNextPurchase();
        CGGoogleiabWrapper.buy(productId, cargo);
        awaitDeduction(productId);
        // Mimics the store screen covering and then leaving the game; the success message is
        // awaited only after this.
        unity.controller.pause().resume();
        JSONObject success = unity.await("OnPaymentPurchaseSuccess");
        // Clearing lets the next buyPaid wait for a fresh success message.
        unity.messages.clear();
        return success;
    }

    @Test
    public void startHelperReportsTheDetailsOfTheGivenProducts() throws Exception {
        assertFalse(CGGoogleiabWrapper.canMakePurchases());
        // The unknown id is dropped, gems_100 comes back as inapp, and hero_pass comes back as
        // subs.
        CGGoogleiabWrapper.startHelper("[\"gems_100\",\"hero_pass\",\"unknown\"]");
        JSONArray details = new JSONArray(unity.await("OnPaymentInitializeSuccess").getString("message"));
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < details.length(); i++) {
            ids.add(details.getJSONObject(i).getString("productId") + ":" + details.getJSONObject(i).getString("type"));
        }
        assertEquals(Set.of("gems_100:inapp", "hero_pass:subs"), ids);
        assertTrue(CGGoogleiabWrapper.canMakePurchases());
    }

    @Test
    public void startHelperWithoutProductsReportsAnInitializeError() throws Exception {
        // An empty array and a bare string both give code 2001, and the overload with no argument
        // gives 2011.
        CGGoogleiabWrapper.startHelper("[]");
        assertEquals(2001, errorCode("OnPaymentInitializeError"));
        CGGoogleiabWrapper.startHelper("gems_100");
        assertEquals(2001, errorCode("OnPaymentInitializeError"));
        CGGoogleiabWrapper.startHelper();
        assertEquals(2011, errorCode("OnPaymentInitializeError"));
        assertFalse(CGGoogleiabWrapper.canMakePurchases());
    }

    @Test
    public void aPaidPurchaseIsVerifiedConsumedAndReportedToBi() throws Exception {
        start();
        CGGoogleiabWrapper.buy("gems_100", "cargo-0");
        // Without a paid purchase the store declines, which gives code 2021.
        assertEquals(2021, errorCode("OnPaymentPurchaseError"));

        StoreStandIn.GOOGLE_PLAY.payNextPurchase();
        CGGoogleiabWrapper.buy("gems_100", "s7", "cargo-1");
        awaitDeduction("gems_100");
        unity.controller.pause().resume();
        JSONObject success = unity.await("OnPaymentPurchaseSuccess");
        assertEquals("gems_100", success.getString("product_id"));
        assertEquals("cargo-1", success.getString("through_cargo"));
        // The paid order is the second one recorded. It maps uid, product and cargo, with the
        // server id s7 as appservid and provider_id 11.
        UnityHost.idleUntil(() -> backend.orders.size() == 2);
        assertEquals(Map.of("appid", "puzzlehero.googleplay", "uid", uid, "product_id", "gems_100", "through_cargo", "cargo-1",
                "provider_id", "11", "appservid", "s7"), backend.orders.get(1));
        // BI events arrive later. Every payment event must then carry the cargo and the buyer's
        // uid.
        UnityHost.idleUntil(() -> backend.biEvents.toString().contains("\"event\":\"payment\""));
        for (JSONObject event : new ArrayList<>(backend.biEvents)) {
            if (event.getString("event").equals("payment")) {
                assertEquals("cargo-1", event.getJSONObject("properties").getString("through_cargo"));
                assertEquals(uid, event.getString("user_id"));
            }
        }

        // Consumed: the store sells it again.
        unity.messages.clear();
        // The consumed product can be bought again, but without payNextPurchase the store declines
        // with 2021, not with the 2023 that the non-consumable test gets for an item already
        // owned.
        CGGoogleiabWrapper.buy("gems_100", "cargo-2");
        assertEquals(2021, errorCode("OnPaymentPurchaseError"));
    }

    @Test
    public void aNonConsumableIsAcknowledgedAndStaysOwned() throws Exception {
        // The game hands the same list twice.
        List<String> nonConsumables = new ArrayList<>(List.of("no_ads"));
        // Setting the same list twice must leave no_ads treated as non-consumable, so it is
        // acknowledged rather than consumed.
        CGGoogleiabHelper.getInstance().setNonConsumpProductIds(nonConsumables);
        CGGoogleiabHelper.getInstance().setNonConsumpProductIds(nonConsumables);
        start();
        assertEquals("no_ads", buyPaid("no_ads", "cargo-n").getString("product_id"));
        // After the purchase the item stays owned, so buying it again gives 2023.
        CGGoogleiabWrapper.buy("no_ads", "cargo-again");
        assertEquals(2023, errorCode("OnPaymentPurchaseError"));
    }

    @Test
    public void anUnfinishedPurchaseIsFinishedWithItsOwnCargo() throws Exception {
        start();
        // The cargo is 92 characters of JSON, which checks that a long, structured cargo survives
        // storage unchanged.
        String cargo = "{\"order\":\"" + "x".repeat(80) + "\"}";
        StoreStandIn.GOOGLE_PLAY.payNextPurchase();
        CGGoogleiabWrapper.buy("gems_500", cargo);
        awaitDeduction("gems_500");
        // The activity is not cycled, so gems_500 is paid but not finished, and a later unpaid buy
        // fails with 2021.
        CGGoogleiabWrapper.buy("gems_100", "a later cargo");
        assertEquals(2021, errorCode("OnPaymentPurchaseError"));

        // Finishing by hand reports gems_500 with its own 92-character cargo.
        CGGoogleiabWrapper.tryCompleteUnFinishPayWithHands();
        JSONObject success = unity.await("OnPaymentPurchaseSuccess");
        assertEquals("gems_500", success.getString("product_id"));
        assertEquals(cargo, success.getString("through_cargo"));
    }

    @Test
    public void aPurchaseTheStoreDidNotSignIsRefused() throws Exception {
        start();
        // The purchase JSON carries a signature the store never made, and paymentServerApi must
        // refuse it with 2026.
        JSONObject purchase = new JSONObject().put("orderId", "GPA.forged").put("productId", "gems_100")
                .put("purchaseTime", 1L).put("purchaseState", 0).put("purchaseToken", "forged-token")
                .put("obfuscatedAccountId", uid).put("acknowledged", false)
                .put("signature", "forged").put("type", 1);
        CGGoogleiabWrapper.paymentServerApi(purchase.toString());
        assertEquals(2026, errorCode("OnPaymentPurchaseError"));
    }

    @Test
    public void ongoingOrdersListOwnedSubscriptionsAndNonConsumables() throws Exception {
        // frame_gold is declared non-consumable through the wrapper's JSON form before start.
        CGGoogleiabWrapper.setNonConsumptionProductids("[\"frame_gold\"]");
        start();
        buyPaid("hero_pass", "cargo-s");
        buyPaid("frame_gold", "cargo-f");
        CGGoogleiabWrapper.checkOngoingSubscripthonOrders();
        JSONArray orders = new JSONArray(unity.await("onCheckOnGoingSubScriptOrder").getString("message"));
        Set<String> owned = new HashSet<>();
        for (int i = 0; i < orders.length(); i++) {
            owned.add(orders.getJSONObject(i).getString("product_id") + ":" + orders.getJSONObject(i).getString("product_type"));
        }
        // The subscription is listed as sub and frame_gold as nonconsume.
        assertEquals(Set.of("hero_pass:sub", "frame_gold:nonconsume"), owned);
        // Sleeping and then idling give any repeated list time to arrive before the messages are
        // counted.
        Thread.sleep(200);
        UnityHost.idleUntil(() -> true);
        assertEquals("the list comes once", 1, unity.messages.size());
    }
}
