/*
 * Checks the ticket page's two repayment calls through WebAppActivity. A Google Play session is
 * created for a user, and the operations SDK is initialised for the same user. PaymentRoutes and
 * StandInPlayStore are reset, and the store is given one in-app product. Once the panel is built
 * from the intent that showPanel records, Repayment.QueryProducts must answer with that product
 * and its formatted price. Repayment.Repay must then end with a finished event and a delivery to
 * the user on the payment server.
 */
package com.garbelix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInPlayStore;
import com.garbelix.operations.OperationsSDK;
import com.garbelix.operations.OpsTestSupport;
import com.garbelix.sdk.GPCSDKConstant.GPCLoginType;
import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.standin.PaymentRoutes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The ticket page lists the repayment products and repays one through the web Activity.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppRepaymentTest {
    private static final String USER_ID = "300012";

    // Job: from the ticket page (onQueryProducts, onRepay of the web Activity, through RepaymentModule).
    @Test
    public void theTicketPageListsProductsAndRepaysOne() throws Exception {
        AccountTestSupport.start();
        // The session is created under the same USER_ID the SDK is initialised with, so the
        // delivery checked at the end is filed under that id.
        GPCSessionManager.sharedInstance().quickCreate(GPCLoginType.GOOGLE_PLAY, USER_ID, "key-" + USER_ID, true, "1", "", "");
        OperationsSDK.sharedInstance().initialize(org.robolectric.RuntimeEnvironment.getApplication(), OpsTestSupport.GAME_ID, USER_ID);
        // Both resets clear state left by earlier tests in the same process, so delivered() and
        // the product list hold only what this test adds.
        PaymentRoutes.reset();
        StandInPlayStore.reset();
        // The price is in micros: 1990000 micros is 1.99 USD, which reaches the page as "$1.99".
        StandInPlayStore.addInAppProduct("1003", "Repayment Pack", 1990000, "USD");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        OperationsSDK.sharedInstance().ticketService().showPanel(game);
        WebAppActivity panel = Robolectric.buildActivity(WebAppActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get();

        WebPage.call(panel, "{\"handler\":\"Repayment.QueryProducts\",\"responseHandler\":\"cb1\"}");
        OpsTestSupport.await(() -> "Repayment.OnQueryProducts".equals(WebPage.lastSent(panel).optString("handler")));
        JSONObject products = WebPage.lastSent(panel).getJSONObject("parameter");
        assertEquals(0, products.getJSONObject("error").getInt("code"));
        // No purchase of the product exists yet, so hasPurchase is false.
        assertFalse(products.getBoolean("hasPurchase"));
        assertEquals(1, products.getJSONArray("data").length());
        assertEquals("1003", products.getJSONArray("data").getJSONObject(0).getString("id"));
        assertEquals("$1.99", products.getJSONArray("data").getJSONObject(0).getString("price"));

        // The next purchase of 1003 is approved as PURCHASED before Repay is called, so the flow
        // completes without a pending state.
        StandInPlayStore.approveNextPurchase("1003", Purchase.PurchaseState.PURCHASED);
        WebPage.call(panel, "{\"handler\":\"Repayment.Repay\",\"responseHandler\":\"cb2\",\"parameter\":{\"productId\":\"1003\"}}");
        // Other messages can arrive before the end of the flow, so this waits for the finished
        // event in particular.
        OpsTestSupport.await(() -> WebPage.lastSent(panel).toString().contains("\"event\":\"finished\""));
        JSONObject finished = WebPage.lastSent(panel).getJSONObject("parameter");
        assertEquals("1003", finished.getString("productId"));
        assertEquals(0, finished.getJSONObject("error").getInt("code"));
        // Exactly one delivery, of 1003, is recorded for the user.
        assertEquals(Collections.singletonList("1003"), PaymentRoutes.delivered(USER_ID));
    }
}
