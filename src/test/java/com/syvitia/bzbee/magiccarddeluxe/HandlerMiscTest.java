/*
 * Drives HandlerMisc through the engine's messages. Each test starts MagicCardDeluxe with
 * GameTestSupport.start and sends messages by id, with fields written in order by
 * RawDataOutputStream. It then checks the Activity's started intents and services, the SDK web
 * view, dialogs, the calls recorded by the ad and tracking libraries, the server routes, and the
 * messages sent back to the engine. Engine answers are counted before a message and read by index
 * after it, because earlier tests and starts leave messages in GameEngine.received(). Tests that
 * need a player send the role message 10029 first.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import static com.syvitia.bzbee.magiccarddeluxe.GameTestSupport.GAME_ID;
import static com.syvitia.bzbee.magiccarddeluxe.GameTestSupport.await;
import static com.syvitia.bzbee.magiccarddeluxe.GameTestSupport.fields;
import static com.syvitia.bzbee.magiccarddeluxe.GameTestSupport.send;
import static com.syvitia.bzbee.magiccarddeluxe.GameTestSupport.sentToEngine;
import static com.syvitia.bzbee.magiccarddeluxe.GameTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.amazon.device.messaging.ADM;
import com.appsflyer.AppsFlyerLib;
import com.garbelix.operations.OperationsSDKApplication;
import com.garbelix.sdk.R;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.utils.common.webview.CommonWebViewLayout;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.standin.GameRoutes;
import com.garbelix.standin.PushRoutes;
import com.garbelix.standin.StandInServer;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocCheckPackageInstalledResponse;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocLinkLiveSupportRet;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocSendingIoResponse;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocUpdateGpcSessionRet;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgNotEmailTool;
import com.syvitia.bzbee.magiccarddeluxe.utils.PreferencesMgr;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;
import com.tapjoy.Tapjoy;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.GameEngine;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HandlerMiscTest {

    @After
    public void tearDown() {
        GameEngine.setData(HandlerMisc.CRASH_DUMP_KEY, "0");
        GameEngine.setData(HandlerMisc.DEVICEPLATFORM_KEY, "1");
        ADM.setSupported(false);
    }

    /**
     * Field order of message 10023: url, title, then whether the page opens outside the app.
     */
    private static RawDataOutputStream showView(String url, String title, boolean external) {
        return fields().writeString(url).writeString(title).writeBoolean(external);
    }

    private static RawDataOutputStream roleInfo(String iggId, String paymentKey) {
        return fields().writeString(iggId).writeString(paymentKey);
    }

    /**
     * Field order of message 10200: a short action code, a long, a string and a long. For example,
     * action(100, 3030, ..., 12) makes later reports carry userid=3030.
     */
    private static RawDataOutputStream action(int action, long data1, String data2, long data3) {
        return fields().writeShort(action).writeLong(data1).writeString(data2).writeLong(data3);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void showViewOpensPagesInTheGameAndStoreMailAndOtherApps() throws Exception {
        MagicCardDeluxe activity = start();
        ShadowActivity shadow = shadowOf(activity);

        // An http url with external false opens in the SDK web view, under the given title.
        send(10023, showView(StandInServer.BASE_URL + "/web/news", "News", false));
        CommonWebViewLayout web = webView(activity);
        // Only the start is compared, because the loaded url can carry appended query parameters,
        // as the rewards page below does.
        assertTrue(shadowOf(web.getWebView()).getLastLoadedUrl().startsWith(StandInServer.BASE_URL + "/web/news"));
        assertEquals("News", ((TextView) web.findViewById(R.id.webview_title)).getText().toString());
        // Its close button closes it.
        web.findViewById(R.id.webview_btn_close).performClick();
        // After the close button is pressed, no CommonWebViewLayout is left in the window.
        assertNull(webView(activity));

        // A market url is sent to the Play Store package as an ACTION_VIEW intent.
        send(10023, showView("market://details?id=com.example.game", "", false));
        Intent market = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("com.android.vending", market.getPackage());

        // With external true, the url goes out as a view intent with no package, so any browser
        // may handle it.
        send(10023, showView("https://www.example.org/page", "", true));
        Intent external = shadow.getNextStartedActivity();
        assertEquals(Uri.parse("https://www.example.org/page"), external.getData());
        assertNull(external.getPackage());

        send(10023, showView("mailto:help@example.org", "", false));
        assertEquals(Intent.ACTION_SENDTO, shadow.getNextStartedActivity().getAction());

        // The offer wall is started for a result with request code 1004.
        send(10023, showView("native://sponsorpay", "", false));
        ShadowActivity.IntentForResult offerWall = shadow.getNextStartedActivityForResult();
        assertEquals(1004, offerWall.requestCode);
        assertEquals(SponsorPayPublisher.ACTION_OFFER_WALL, offerWall.intent.getAction());
        // The same start also appears in the plain started list, so it is taken from there too,
        // leaving that list empty for the checks below.
        assertEquals(offerWall.intent, shadow.getNextStartedActivity());

        // Lobi is not installed: its web page.
        send(10023, showView("native://lobi", "", false));
        assertTrue(shadow.getNextStartedActivity().getDataString()
                .startsWith("https://web.lobi.co/special/community-lp/deckheroes"));

        send(10023, showView("", "", false));
        send(10023, showView("native://tapcash", "", false));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void updateEventPageAndNoticeViews() throws Exception {
        MagicCardDeluxe activity = start();
        // terminateCalls is counted across tests, so the check below compares against this
        // starting value.
        int terminated = Cocos2dxHelper.terminateCalls();

        // Message 10017 opens the store url in a new task and ends the engine once.
        send(10017, fields().writeString("market://details?id=" + activity.getPackageName()));
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), update.getData());
        assertTrue((update.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(terminated + 1, Cocos2dxHelper.terminateCalls());

        // Message 10092 opens the event page in the SDK web view.
        send(10092, fields().writeString(StandInServer.BASE_URL + "/web/event"));
        CommonWebViewLayout event = webView(activity);
        assertTrue(shadowOf(event.getWebView()).getLastLoadedUrl().startsWith(StandInServer.BASE_URL + "/web/event"));
        // Message 10140 sets the close button: false makes it INVISIBLE (not GONE), and true shows
        // it again.
        send(10140, fields().writeBoolean(false));
        assertEquals(View.INVISIBLE, event.findViewById(R.id.webview_btn_close).getVisibility());
        send(10140, fields().writeBoolean(true));
        assertEquals(View.VISIBLE, event.findViewById(R.id.webview_btn_close).getVisibility());

        // Message 10089 carries the text first and the title second, and shows them in an
        // AlertDialog.
        send(10089, fields().writeString("Servers restart at 10:00.").writeString("Maintenance"));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("Maintenance", shadowOf(notice).getTitle().toString());
        assertEquals("Servers restart at 10:00.", shadowOf(notice).getMessage().toString());
    }

    @Test
    public void sendEmailWritesTheMailOrTellsTheGameThereIsNoMailApp() throws Exception {
        MagicCardDeluxe activity = start();
        // Field order of message 10038: mailto url, subject, body.
        RawDataOutputStream mail = fields().writeString("mailto:help@example.org").writeString("Bug")
                .writeString("It froze.");
        // MsgNotEmailTool messages from earlier tests are counted so that only this test's
        // messages are checked.
        int told = sentToEngine(MsgNotEmailTool.MSG_ID).size();

        // No app resolves ACTION_SEND of type message/rfc822 yet, so nothing starts and the engine
        // gets one MsgNotEmailTool.
        send(10038, mail);
        assertEquals(told + 1, sentToEngine(MsgNotEmailTool.MSG_ID).size());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Registers a mail app for exactly that intent, so the second send finds one.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mailApp);
        send(10038, mail);
        Intent written = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("mailto:help@example.org"), written.getData());
        assertEquals("Bug", written.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It froze.", written.getStringExtra(Intent.EXTRA_TEXT));
        // With a mail app present, no further MsgNotEmailTool is sent.
        assertEquals(told + 1, sentToEngine(MsgNotEmailTool.MSG_ID).size());
    }

    @Test
    public void sendingIoPostsTheMailAndAnswersTheServiceResultOrTheFailure() throws Exception {
        start();
        // Action 100 gives the player id 3010, which the posted mail carries as iggid.
        send(10200, action(100, 3010, "Mira", 12));
        int answers = sentToEngine(MsgLocSendingIoResponse.MSG_ID).size();

        // Field order of message 10024: post url, address, subject, content. The post runs off the
        // main thread, hence the wait below.
        send(10024, fields().writeString(StandInServer.BASE_URL + "/game/mail").writeString("mira@example.org")
                .writeString("Lost card").writeString("My card is gone."));
        await(() -> sentToEngine(MsgLocSendingIoResponse.MSG_ID).size() == answers + 1);
        RawDataInputStream answer = sentToEngine(MsgLocSendingIoResponse.MSG_ID).get(answers);
        // The answer is a code, 0 here, followed by the text the service returned.
        assertEquals(0, answer.readInt());
        assertEquals("sent", answer.readString());
        // GameRoutes.mails() holds the form fields of each mail posted to the server; the newest
        // one is last.
        Map<String, String> mail = GameRoutes.mails().get(GameRoutes.mails().size() - 1);
        assertEquals(GAME_ID, mail.get("g_id"));
        assertEquals("3010", mail.get("iggid"));
        assertEquals("mira@example.org", mail.get("email"));
        assertEquals("My card is gone.", mail.get("content"));

        // Without an address nothing is posted: the failure is answered at once.
        int mails = GameRoutes.mails().size();
        // An empty address makes the handler answer with code 1 at once, without posting.
        send(10024, fields().writeString(StandInServer.BASE_URL + "/game/mail").writeString("")
                .writeString("Lost card").writeString("My card is gone."));
        RawDataInputStream failure = sentToEngine(MsgLocSendingIoResponse.MSG_ID).get(answers + 1);
        assertEquals(1, failure.readInt());
        assertEquals("Unkonw", failure.readString());
        // The mail count is unchanged, so nothing reached the server.
        assertEquals(mails, GameRoutes.mails().size());
    }

    @Test
    public void roleInfoStartsSdkPushAndCustomerServiceTellsBillingAndMarketingAndReportsSignUpOnce()
            throws Exception {
        MagicCardDeluxe activity = start();
        // The Firebase token is the key the push server files this device under.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        int trackings = GameRoutes.trackings().size();

        send(10029, roleInfo("3020", "pay-key-3020"));

        assertEquals(app(), ModulesManager.getContext());
        // The role triggers a fetch of the primary app configuration from the server.
        await(() -> !StandInServer.received("/appconf/" + GAME_ID + "/" + GameRoutes.PRIMARY_APP_CONFIG).isEmpty());
        // Push registration runs in the background; it is done when the token's entry names 3020.
        await(() -> registeredUser(token).equals("3020"));
        assertEquals(app(), OperationsSDKApplication.sApplication);
        assertEquals("3020", HandlerBilling.getInstance().m_strIggId);
        assertEquals("pay-key-3020", HandlerBilling.getInstance().m_strPaymentKey);
        await(() -> HandlerBilling.getInstance().m_Payment.isAvailable());
        // The offer-wall, Tapjoy and AppsFlyer libraries each record the role id 3020.
        assertTrue(SponsorPay.recorded().contains("stand-in-fyber-app 3020 stand-in-fyber-token"));
        assertTrue(Tapjoy.recorded().contains("setUserID 3020"));
        assertTrue(AppsFlyerLib.getInstance().recorded().contains("SIGN_UP {userid=3020}"));
        // The role also asks for the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The sign-up goes to the tracker (the host the settings name) until it answers code 0.
        await(() -> PreferencesMgr.getInstance().getBoolean("af_signup_event_to_dot", false));
        // Exactly one tracking report was sent for the first role.
        assertEquals(trackings + 1, GameRoutes.trackings().size());
        Map<String, String> report = GameRoutes.trackings().get(trackings);
        assertEquals(GAME_ID, report.get("g_id"));
        assertEquals("3020", report.get("iggid"));
        // The report carries the device id that AppsFlyer gives for this Activity.
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(activity), report.get("appsflyer_device_id"));

        // Counts the sign-up events before the repeated role, to show that the repeat adds none.
        int signUps = count(AppsFlyerLib.getInstance().recorded(), "SIGN_UP {userid=3020}");
        send(10029, roleInfo("3020", "pay-key-3020"));
        // A fixed pause rather than await, because the check is that nothing more happens; 200 ms
        // leaves background work time to post.
        Thread.sleep(200);
        assertEquals(trackings + 1, GameRoutes.trackings().size());
        assertEquals(signUps, count(AppsFlyerLib.getInstance().recorded(), "SIGN_UP {userid=3020}"));
    }

    @Test
    public void actionsReportMilestonesOpenTheDeepLinkRewardAndUploadDumps() throws Exception {
        // Crash-dump value "1" is set before the start, which then starts the dump service checked
        // below.
        GameEngine.setData(HandlerMisc.CRASH_DUMP_KEY, "1");
        MagicCardDeluxe activity = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse(RuntimeEnvironment.getApplication().getPackageName() + "://rewards")));
        // The start hands the dump directory and URL to PushService, which Android runs.
        Intent dumpService = shadowOf(activity).getNextStartedService();
        // startCommand(0, 1) runs the recorded start with flags 0 and start id 1.
        Robolectric.buildService(PushService.class, dumpService).create().startCommand(0, 1);
        List<String> events = AppsFlyerLib.getInstance().recorded();

        send(10200, action(100, 3030, "Mira", 12));
        // Action 0 with data1 10 reports reaching character level 10, tagged with the game id and
        // userid 3030.
        send(10200, action(0, 10, "", 0));
        assertTrue(events.contains("REACH_CHARACTERLV10 {g_id=" + GAME_ID + ", userid=3030}"));
        send(10200, action(102, 0, "", 0));
        send(10200, action(102, 0, "", 0));
        // Action 102 is sent twice but reported once.
        assertEquals(1, count(events, "DRAW_CREATURE {g_id=" + GAME_ID + ", userid=3030}"));

        // Action 4 carries the signed key, marks the lobby as entered and, because of the rewards
        // link, loads the rewards page with that key.
        send(10200, action(4, 0, "signed-3030", 0));
        assertTrue(HandlerMisc.hasEnterLobby());
        // Splitting at the first & or ? before x_gpc_jsbridge drops the bridge parameter the web
        // view appends.
        assertEquals(StandInServer.BASE_URL + "/game/rewards?g_id=" + GAME_ID + "&signed_key=signed-3030",
                shadowOf(webView(activity).getWebView()).getLastLoadedUrl().split("[&?]x_gpc_jsbridge")[0]);

        // The dump file is written into the directory that HandlerMisc reports.
        File dump = new File(HandlerMisc.getDumpFilePath(), "crash-1.dmp");
        Files.write(dump.toPath(), "dump bytes".getBytes(StandardCharsets.UTF_8));
        // Action 119 uploads the dumps found there and deletes each file after its upload.
        send(10200, action(119, 0, "", 0));
        // Deletion follows the upload, so waiting for it means the upload has finished.
        await(() -> !dump.exists());
        GameRoutes.Dump uploaded = GameRoutes.dumps().get(GameRoutes.dumps().size() - 1);
        assertEquals("crash-1.dmp", uploaded.fileName);
        assertEquals("dump bytes", new String(uploaded.content, StandardCharsets.UTF_8));
    }

    @Test
    public void sessionUpdateCreatesTheSessionRegistersPushAndAnswersZero() throws Exception {
        start();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        send(10029, roleInfo("3040", "pay-key-3040"));
        // Counts earlier answers so that the read below picks this message's answer.
        int answers = sentToEngine(MsgLocUpdateGpcSessionRet.MSG_ID).size();

        // Field order of message 10301: user id, access token.
        send(10301, fields().writeString("3040").writeString("access-3040"));

        assertEquals("3040", GPCSessionManager.sharedInstance().currentSession().getUserId());
        assertEquals(answers + 1, sentToEngine(MsgLocUpdateGpcSessionRet.MSG_ID).size());
        // The answer's first int is 0, after the session has been created for 3040.
        assertEquals(0, sentToEngine(MsgLocUpdateGpcSessionRet.MSG_ID).get(answers).readInt());
        // The push token is registered again, now for 3040.
        await(() -> registeredUser(token).equals("3040"));
    }

    @Test
    public void onAmazonDevicesRoleInfoAsksAdmToRegisterAndTheAdmIdIsRegisteredForThePlayer() throws Exception {
        // Platform "5" and ADM support are set before the start; tearDown resets both.
        GameEngine.setData(HandlerMisc.DEVICEPLATFORM_KEY, "5");
        ADM.setSupported(true);
        MagicCardDeluxe activity = start();

        send(10029, roleInfo("3060", "pay-key-3060"));
        // The session update comes after the role, as in
        // sessionUpdateCreatesTheSessionRegistersPushAndAnswersZero.
        send(10301, fields().writeString("3060").writeString("access-3060"));
        // ADM hands the new id to the app's ADM service, which Android runs.
        Intent registration = shadowOf(activity).getNextStartedService();
        assertEquals(ADMIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildService(ADMIntentService.class, registration).create().startCommand(0, 1);

        // Reads the registration id that the ADM service received, which is the key of the device
        // entry on the push server.
        String id = new ADM(activity).getRegistrationId();
        await(() -> registeredUser(id).equals("3060"));
        // The device is filed as type ADM, not as a Firebase token.
        assertEquals("ADM", PushRoutes.device(GAME_ID, id).get("d_type"));
    }

    @Test
    public void customerServiceOpensTheTicketPanelAndLiveChatAndAnswersLiveSupportErrors() throws Exception {
        MagicCardDeluxe activity = start();
        send(10029, roleInfo("3050", "pay-key-3050"));

        // Message 10303 takes no fields and opens the ticket panel.
        send(10303, fields());
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        // The bug report asks for the media permissions its attachments need; the panel opens
        // whatever the answer (here Android refuses at once: the notification permission asked
        // at the role info is not answered yet).
        send(10023, showView("native://bug", "", false));
        assertEquals(124, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // Live chat from the login and about a purchase, the same way.
        send(10023, showView("native://iggcrm_lc_login", "", false));
        // Each live-chat entry asks with its own request code: 125 for login and 126 for purchase.
        assertEquals(125, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        send(10023, showView("native://iggcrm_lc_purchase", "", false));
        assertEquals(126, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        int errors = sentToEngine(MsgLocLinkLiveSupportRet.MSG_ID).size();
        // Message 10141 with a JSON string opens live support.
        send(10141, fields().writeString("{\"source\":\"shop\"}"));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // A string that is not JSON is answered with one MsgLocLinkLiveSupportRet whose code is 1.
        send(10141, fields().writeString("not json"));
        assertEquals(errors + 1, sentToEngine(MsgLocLinkLiveSupportRet.MSG_ID).size());
        assertEquals(1, sentToEngine(MsgLocLinkLiveSupportRet.MSG_ID).get(errors).readInt());
    }

    @Test
    public void tapjoyExitRestartAndPackageCheck() throws Exception {
        MagicCardDeluxe activity = start();
        send(10120, fields().writeString("action-77"));
        send(10023, showView("native://tapjoy", "", false));
        assertTrue(Tapjoy.recorded().contains("actionComplete action-77"));
        List<String> calls = Tapjoy.recorded();
        // The last three Tapjoy calls, in this order, enable debug, request the offer wall and
        // show it.
        assertEquals(List.of("setDebugEnabled true", "requestContent OfferWall", "showContent OfferWall"),
                calls.subList(calls.size() - 3, calls.size()));

        int answers = sentToEngine(MsgLocCheckPackageInstalledResponse.MSG_ID).size();
        // The first check runs before the package is installed, so its reply is false; the reply
        // after installPackage is true.
        send(10151, fields().writeString("com.kayac.nakamap"));
        PackageInfo lobi = new PackageInfo();
        lobi.packageName = "com.kayac.nakamap";
        shadowOf(activity.getPackageManager()).installPackage(lobi);
        send(10151, fields().writeString("com.kayac.nakamap"));
        List<RawDataInputStream> replies = sentToEngine(MsgLocCheckPackageInstalledResponse.MSG_ID);
        // Reply fields: package name, then whether it is installed.
        assertEquals("com.kayac.nakamap", replies.get(answers).readString());
        assertFalse(replies.get(answers).readBoolean());
        assertEquals("com.kayac.nakamap", replies.get(answers + 1).readString());
        assertTrue(replies.get(answers + 1).readBoolean());

        int terminated = Cocos2dxHelper.terminateCalls();
        // Message 10086 restarts: it starts MagicCardDeluxe with FLAG_ACTIVITY_CLEAR_TASK,
        // finishes this Activity and ends the engine once.
        send(10086, fields());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MagicCardDeluxe.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
        assertEquals(terminated + 1, Cocos2dxHelper.terminateCalls());

        // A fresh start is needed because the old Activity is finishing; message 10085 then
        // finishes the new one.
        MagicCardDeluxe again = start();
        send(10085, fields());
        assertTrue(again.isFinishing());
    }

    private static MagicCardDeluxe start() throws Exception {
        return GameTestSupport.start();
    }

    private static MagicCardDeluxe start(Intent intent) throws Exception {
        return GameTestSupport.start(intent);
    }

    /** The user the push token is registered for on the server; "" when it is not registered. */
    private static String registeredUser(String token) {
        // PushRoutes.device returns null when the server has no entry for the token.
        Map<String, String> device = PushRoutes.device(GAME_ID, token);
        return device == null ? "" : device.get("user_id");
    }

    /**
     * Counts exact matches, so events with other fields are not counted.
     */
    private static int count(List<String> list, String item) {
        int n = 0;
        for (String s : list) {
            if (s.equals(item)) {
                n++;
            }
        }
        return n;
    }
}
