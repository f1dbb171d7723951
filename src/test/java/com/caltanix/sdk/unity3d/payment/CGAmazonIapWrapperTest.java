/*
 * Checks the Amazon in-app purchase wrapper against StoreStandIn and BackendStandIn, using the
 * host, backend and message helpers of PaymentWrapperTest. startHelper needs a JSON array of
 * product ids. A purchase fails unless the store was told to pay it. After a paid no_ads, buying
 * it again is refused. A receipt the server could not verify is kept and finished later with its
 * own cargo.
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

import backend.BackendStandIn;
import store.StoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class CGAmazonIapWrapperTest extends PaymentWrapperTest {

    @Before
    public void setDelegate() {
        // The wrapper reports through the host's callback, which is where the next and errorCode
        // helpers read results.
        CGAmazonIapWrapper.setDelegate(unity.callback);
    }

    private void start() throws Exception {
        CGAmazonIapWrapper.startHelper("[\"gems_100\",\"no_ads\"]");
        // Two ids in the array give two products in the success message.
        assertEquals(2, new JSONArray(next("OnPaymentInitializeSuccess").getString("message")).length());
    }

    @Test
    public void startHelperReportsTheProductsOfTheAccount() throws Exception {
        // A bare id that is not a JSON array fails with code 2001, and purchases stay unavailable.
        CGAmazonIapWrapper.startHelper("gems_100");
        assertEquals(2001, errorCode("OnPaymentInitializeError"));
        assertFalse(CGAmazonIapWrapper.canMakePurchases());
        start();
        assertTrue(CGAmazonIapWrapper.canMakePurchases());
    }

    @Test
    public void purchasesAreVerifiedAndFulfilledOnlyWhenPaid() throws Exception {
        start();
        CGAmazonIapWrapper.buy("gems_100", "cargo-0");
        // Without payNextPurchase the store does not pay, which gives code 2021.
        assertEquals(2021, errorCode("OnPaymentPurchaseError"));

        StoreStandIn.AMAZON.payNextPurchase();
        // The middle argument is passed along beside product and cargo; only the cargo, returned
        // as through_cargo, is checked here.
        CGAmazonIapWrapper.buy("gems_100", "s3", "cargo-1");
        JSONObject success = next("OnPaymentPurchaseSuccess");
        assertEquals("gems_100", success.getString("product_id"));
        assertEquals("cargo-1", success.getString("through_cargo"));

        StoreStandIn.AMAZON.payNextPurchase();
        CGAmazonIapWrapper.buy("no_ads", "cargo-e");
        next("OnPaymentPurchaseSuccess");
        // A second buy of no_ads after a successful one is refused with 2023.
        CGAmazonIapWrapper.buy("no_ads", "cargo-again");
        assertEquals(2023, errorCode("OnPaymentPurchaseError"));
    }

    @Test
    public void aReceiptTheServerCouldNotVerifyIsFinishedLaterWithItsCargo() throws Exception {
        start();
        // With the backend stopped, the store still pays but server verification fails, which
        // gives code 2005.
        backend.stop();
        StoreStandIn.AMAZON.payNextPurchase();
        CGAmazonIapWrapper.buy("gems_100", "cargo-late");
        assertEquals(2005, errorCode("OnPaymentPurchaseError"));

        // The backend restarts on the same port, so the address the SDK already uses works again.
        backend = new BackendStandIn(BackendStandIn.PORT);
        CGAmazonIapWrapper.buy("gems_100", "a later cargo");
        // While the unverified receipt is pending, a new buy of the same product is refused with
        // 2023.
        assertEquals(2023, errorCode("OnPaymentPurchaseError"));
        CGAmazonIapWrapper.tryCompleteUnFinishPayWithHands();
        // The stored receipt is finished with its own cargo, not with the cargo of the later
        // attempt.
        assertEquals("cargo-late", next("OnPaymentPurchaseSuccess").getString("through_cargo"));
    }
}
