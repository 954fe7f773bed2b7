package com.garbelix.sdk.apprating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.apprating.bean.GPCAppRatingMode;
import com.garbelix.sdk.apprating.bean.GPCAppRatingStatus;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GPCAppRatingTest {

    private static final String GAME_ID = AccountTestSupport.GAME_ID;

    /** What a review request was told: the error, or the flow offered. */
    private static Object requestReview(GPCAppRatingMode mode) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        // Each callback stores its argument, so the caller tells the outcome apart by the returned
        // object's class.
        new GPCAppRating(new GPCAppRatingStatus(mode)).requestReview(new GPCAppRating.GPCRequestReviewListener() {
            @Override
            public void onError(GPCException error) {
                result.set(error);
            }

            @Override
            public void onDisabled(GPCAppRatingStatus appRatingStatus) {
                result.set(appRatingStatus);
            }

            @Override
            public void onStandardModeEnabled(GPCStandardAppRating standardAppRating) {
                result.set(standardAppRating);
            }

            @Override
            public void onMinimizedModeEnabled(GPCMinimizedAppRating minimizedAppRating) {
                result.set(minimizedAppRating);
            }
        });
        AccountTestSupport.await(() -> result.get() != null);
        return result.get();
    }

    private static Object[] fetch(String distributor) throws InterruptedException {
        AtomicReference<Object[]> result = new AtomicReference<>();
        // The mode only builds the status; the lookup depends on the distributor name.
        new GPCAppRating(new GPCAppRatingStatus(GPCAppRatingMode.Standard)).fetchDistributorAppStore(distributor,
                (error, store) -> result.set(new Object[]{error, store}));
        AccountTestSupport.await(() -> result.get() != null);
        return result.get();
    }

    private static GPCException feedback(GPCStandardAppRating rating, int star) throws InterruptedException {
        AtomicReference<GPCException> result = new AtomicReference<>();
        rating.feedback(star, "1", "Nice game", result::set);
        AccountTestSupport.await(() -> result.get() != null);
        return result.get();
    }

    private static void confirm(Activity activity, GPCStandardAppRating rating) {
        // openStore shows a confirmation dialog; nothing starts until its positive button is
        // clicked.
        rating.openStore(activity, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to rate us on Google Play?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted main-thread work so the started activity is recorded before the test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStandardReviewOpensTheStoreAfterConfirmationAndSendsFeedback() throws Exception {
        AccountTestSupport.start();
        String userId = AccountTestSupport.loginNewGuest().getUserId();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        GPCStandardAppRating rating = (GPCStandardAppRating) requestReview(GPCAppRatingMode.Standard);
        // A standard review asks the app distribution route for this game.
        assertTrue(StandInServer.received("/app-rating/appdist/" + GAME_ID).size() > 0);

        // Without the store app, its web page opens; with it, the app's own page in that store.
        confirm(activity, rating);
        Intent web = shadowOf(activity).getNextStartedActivity();
        // Play Store is not installed yet, so the store's web page for the game opens.
        assertEquals(StandInServer.BASE_URL + "/app-rating/web/googleplay/" + GAME_ID, web.getDataString());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Installing this package makes the store app visible, so the next confirmation opens a
        // market link aimed at it.
        shadowOf(activity.getPackageManager()).installPackage(store);
        confirm(activity, rating);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        assertEquals("com.android.vending", market.getPackage());

        assertTrue(feedback(rating, 5).isNone());
        List<StandInServer.Request> sent = StandInServer.received("/report_center/report_info/score/do");
        // The last score request carries the user, game and star fields that feedback sent.
        Map<String, String> form = sent.get(sent.size() - 1).form();
        assertEquals(userId, form.get("user_id"));
        assertEquals(GAME_ID, form.get("game_id"));
        assertEquals("5", form.get("star"));
    }

    @Test
    public void theModeAndTheServerDecideWhatTheReviewOffers() throws Exception {
        AccountTestSupport.start();
        AccountTestSupport.loginNewGuest();
        // Baseline of distribution requests, so the disabled case can be shown to add none.
        int asked = StandInServer.received("/app-rating/appdist/").size();

        // Disabled answers at once, without asking the server.
        assertTrue(requestReview(GPCAppRatingMode.Disable) instanceof GPCAppRatingStatus);
        assertEquals(asked, StandInServer.received("/app-rating/appdist/").size());
        // Minimized mode gives the minimized rating object.
        assertTrue(requestReview(GPCAppRatingMode.Minimized) instanceof GPCMinimizedAppRating);

        Object[] samsung = fetch("samsung");
        assertEquals("Galaxy Store", ((GPCDistributorAppStore) samsung[1]).getName());
        Object[] unknown = fetch("nostore");
        assertNull(unknown[1]);
        // An unknown distributor fails with 310101 and base code 10003, and no store.
        assertEquals("310101", ((GPCException) unknown[0]).getCode());
        assertEquals("10003", ((GPCException) unknown[0]).getBaseErrorCode());

        // A rating the report center refuses carries its code.
        GPCException refused = feedback((GPCStandardAppRating) requestReview(GPCAppRatingMode.Standard), 9);
        // A star value of 9 is refused by the report center, with base code 10001.
        assertEquals("310201", refused.getCode());
        assertEquals("10001", refused.getBaseErrorCode());
    }
}
