/*
 * Robolectric tests that start the operations SDK with a game id and player id against
 * StandInServer. Each panel Intent recorded on a plain game Activity is then built into a
 * WebAppActivity, and the panel's JavaScript bridge is driven the way a page drives it. call sends
 * a JSON message to the bridge object registered as "gpc", and lastReply decodes the bridge's last
 * script back into JSON; together they let a test wait for the answer to a given responseHandler.
 * Push handling is checked through the module's methods and the notifications posted to the
 * NotificationManager shadow.
 */
package com.garbelix.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.garbelix.i18n.I18NHelper;
import com.garbelix.operations.base.BaseWebActivity;
import com.garbelix.operations.base.OperationsSDKBaseModule;
import com.garbelix.operations.notification.NotificationConfig;
import com.garbelix.operations.sdk.R;
import com.garbelix.standin.StandInServer;
import com.garbelix.webapp.WebAppActivity;
import com.garbelix.webapp.bean.CommonWebDataWrapper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The operations SDK after its start (game id and player): the ticket panel and the live chat in
 * the web Activity, their pushes, and web apps opened from a page.
 */
@RunWith(RobolectricTestRunner.class)
public class OperationsSDKTest {
    private static final String USER_ID = "2000123";

    private Application app;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // The server runs before the SDK starts, so the page URLs and requests made in the tests
        // reach it.
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        OperationsSDK.sharedInstance().initialize(app, OpsTestSupport.GAME_ID, USER_ID);
        // A bare Activity stands for the game; its shadow keeps the Intents started from it.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void ticketPanelLoadsTheTicketPageAndAnswersThePage() throws Exception {
        OperationsSDK.sharedInstance().ticketService().showPanel(game);

        // getNextStartedActivity takes the Intent off the shadow's list, so a later call returns
        // the next one.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), intent.getComponent().getClassName());
        CommonWebDataWrapper wrapper = intent.getParcelableExtra(BaseWebActivity.KEY_DATA_WRAPPER);
        assertEquals("ticket", wrapper.getAppName());
        Uri url = Uri.parse(wrapper.getUrl());
        assertEquals("/ticket/", url.getPath());
        assertEquals(OpsTestSupport.GAME_ID, url.getQueryParameter("game_id"));
        assertEquals(USER_ID, url.getQueryParameter("user_id"));
        // The page is fetched over HTTP and must hold both the bridge name and the player id.
        String page = get(wrapper.getUrl());
        assertTrue(page, page.contains("gpc_jsbridge_v1") && page.contains(USER_ID));

        WebAppActivity panel = Robolectric.buildActivity(WebAppActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf(panel.getWebView());
        // The bridge's query, headers and User-Agent part all name the web app bridge.
        assertEquals(wrapper.getUrl() + "&x_gpc_jsbridge=" + URLEncoder.encode("gpc_jsbridge_ticket/1.0.0;", "UTF-8"),
                web.getLastLoadedUrl());
        // The header carries the raw bridge value, while the URL carries it URL-encoded, so its
        // slash and semicolon appear escaped there.
        assertEquals("gpc_jsbridge_ticket/1.0.0;", web.getLastAdditionalHttpHeaders().get("x_gpc_jsbridge"));
        assertTrue(panel.getWebView().getSettings().getUserAgentString().contains("gpc_jsbridge_ticket/1.0.0"));

        // Error code 0 in the reply's parameter marks a handled call.
        JSONObject reply = call(panel, "{\"handler\":\"NavigationBar.SetTitle\",\"responseHandler\":\"cb1\","
                + "\"parameter\":{\"title\":\"My tickets\"}}", "cb1");
        assertEquals(0, reply.getJSONObject("parameter").getJSONObject("error").getInt("code"));
        assertEquals("My tickets", ((TextView) panel.findViewById(R.id.tv_title)).getText().toString());

        // The page may take over the close button: pressing it answers the page, the panel stays.
        call(panel, "{\"handler\":\"NavigationBar.CloseButtonDefaultBehaviour\",\"responseHandler\":\"cb2\","
                + "\"parameter\":{\"enable\":true}}", null);
        // Once the page has enabled its own close behaviour, a click answers cb2 instead of
        // finishing the panel.
        panel.findViewById(R.id.iv_close).performClick();
        // Nothing returns the click's reply, so the test polls the last evaluated script until it
        // names cb2.
        OpsTestSupport.await(() -> "cb2".equals(lastReply(panel).optString("handler")));
        assertFalse(panel.isFinishing());

        JSONObject unknown = call(panel, "{\"handler\":\"No.Such\",\"responseHandler\":\"cb3\"}", "cb3");
        // An unknown handler is answered with code 100404, read here as a string.
        assertEquals("100404", unknown.getJSONObject("parameter").getJSONObject("error").getString("code"));

        call(panel, "{\"handler\":\"NavigationBar.CloseView\",\"responseHandler\":\"cb4\"}", null);
        // No reply is awaited; the panel finishing is the result.
        OpsTestSupport.await(panel::isFinishing);
    }

    @Test
    public void arabicGivesThePanelARightToLeftLayout() {
        // The forced Arabic is undone in finally, so a failed assertion cannot leave later tests
        // in Arabic.
        I18NHelper.forceI18N(app, "ar");
        try {
            OperationsSDK.sharedInstance().ticketService().showPanel(game);
            WebAppActivity panel = Robolectric.buildActivity(WebAppActivity.class, shadowOf(game).getNextStartedActivity())
                    .setup().get();
            assertEquals(View.LAYOUT_DIRECTION_RTL, panel.getWindow().getDecorView().getLayoutDirection());
            // The back icon is mirrored by a horizontal scale of exactly -1.
            assertEquals(-1f, panel.findViewById(R.id.iv_back_content).getScaleX(), 0f);
        } finally {
            I18NHelper.forceI18N(app, "");
        }
    }

    @Test
    public void liveChatOpensWithItsPayloadAndClosesOnlyItsPanel() throws Exception {
        // Each payload entry becomes a query parameter of the live chat URL.
        OperationsSDK.sharedInstance().liveChat().showPanelWithPayload(game, Collections.singletonMap("topic", "purchase"));
        Intent chat = shadowOf(game).getNextStartedActivity();
        Uri url = Uri.parse(((CommonWebDataWrapper) chat.getParcelableExtra(BaseWebActivity.KEY_DATA_WRAPPER)).getUrl());
        assertEquals("/livechat/", url.getPath());
        assertEquals("purchase", url.getQueryParameter("topic"));
        assertEquals(USER_ID, url.getQueryParameter("user_id"));
        // A ticket panel is opened too, so the close below can be shown to reach only the chat.
        OperationsSDK.sharedInstance().ticketService().showPanel(game);
        Intent ticket = shadowOf(game).getNextStartedActivity();

        WebAppActivity chatPanel = Robolectric.buildActivity(WebAppActivity.class, chat).setup().get();
        WebAppActivity ticketPanel = Robolectric.buildActivity(WebAppActivity.class, ticket).setup().get();
        OperationsSDK.sharedInstance().liveChat().closePanel();
        OpsTestSupport.await(chatPanel::isFinishing);
        assertFalse(ticketPanel.isFinishing());
    }

    @Test
    public void pushesAreClaimedByTheirModuleAndShown() throws Exception {
        // Both services are cast to the base module to reach its push methods.
        OperationsSDKBaseModule tickets = (OperationsSDKBaseModule) OperationsSDK.sharedInstance().ticketService();
        OperationsSDKBaseModule chat = (OperationsSDKBaseModule) OperationsSDK.sharedInstance().liveChat();
        Map<String, String> data = new HashMap<>();
        data.put("m_web_app", "ticket");
        data.put("web_app_payload", "{\"id\":\"T-42\"}");
        // A push is claimed only by the module its m_web_app names; an empty name is claimed by
        // neither.
        assertTrue(tickets.enableDidReceiveRemoteNotifications(data));
        assertFalse(chat.enableDidReceiveRemoteNotifications(data));
        assertFalse(tickets.enableDidReceiveRemoteNotifications(Collections.singletonMap("m_web_app", "")));

        NotificationConfig config = config();
        // The ticket id is taken from the id field of the JSON in web_app_payload.
        tickets.processNotificationData(config, data);
        assertEquals("T-42", config.getTicketId());
        tickets.notification(app, config);
        Intent tap = tapIntent("ticket");
        assertEquals("ticket", tap.getStringExtra("m_web_app"));
        assertEquals("T-42", tap.getStringExtra("ticket_id"));

        // A payload that is not JSON leaves the ticket unset.
        NotificationConfig bad = config();
        // "{" is not valid JSON, so no ticket id is set.
        tickets.processNotificationData(bad, Collections.singletonMap("web_app_payload", "{"));
        assertNull(bad.getTicketId());

        assertTrue(chat.enableDidReceiveRemoteNotifications(Collections.singletonMap("m_web_app", "livechat")));
        chat.notification(app, config());
        // The notification text is the content set in config().
        assertEquals("You have a reply", shadowOf(tapNotification("livechat")).getContentText().toString());
    }

    @Test
    public void aPageOpensOtherWebApps() throws Exception {
        OperationsSDK.sharedInstance().ticketService().showPanel(game);
        WebAppActivity panel = Robolectric.buildActivity(WebAppActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get();

        // Turning to LiveChat starts a new panel while the current one stays open.
        call(panel, "{\"handler\":\"WebApp.TurnTo\",\"responseHandler\":\"cb1\",\"parameter\":{\"type\":\"LiveChat\"}}", "cb1");
        // peek leaves the Intent in place, so startedPath can still take it.
        OpsTestSupport.await(() -> shadowOf(panel).peekNextStartedActivity() != null);
        assertEquals("/livechat/", startedPath(panel));
        assertFalse(panel.isFinishing());

        call(panel, "{\"handler\":\"WebApp.TurnTo\",\"responseHandler\":\"cb2\",\"parameter\":{\"type\":\"nothing\"}}", "cb2");
        // An unknown type still gets a reply, but nothing is started.
        assertNull(shadowOf(panel).getNextStartedActivity());

        // closeButtonVisible 0: the page's panel closes once the other web app is open.
        call(panel, "{\"handler\":\"WebApp.OpenWebApp\",\"responseHandler\":\"cb3\","
                + "\"parameter\":{\"webAppId\":\"faq\",\"path\":\"items\",\"closeButtonVisible\":0}}", null);
        // Both the start and the finish happen later, so both are awaited together.
        OpsTestSupport.await(() -> shadowOf(panel).peekNextStartedActivity() != null && panel.isFinishing());
        assertEquals("/faq/items", startedPath(panel));
    }

    /**
     * A new config for each use keeps the ticket id of one case out of the next.
     */
    private static NotificationConfig config() {
        NotificationConfig config = new NotificationConfig();
        config.setTitle("Customer service");
        config.setContent("You have a reply");
        config.setSmallIcon(android.R.drawable.stat_notify_chat);
        return config;
    }

    /** The Intent a tap on the notification of the web app starts. */
    private Intent tapIntent(String webApp) {
        // The Intent saved in the notification's PendingIntent is what a tap would start.
        return shadowOf(tapNotification(webApp).contentIntent).getSavedIntent();
    }

    private Notification tapNotification(String webApp) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The first notification whose tap Intent names the web app is returned; with none the
        // test fails and names the web app.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (webApp.equals(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("m_web_app"))) {
                return notification;
            }
        }
        throw new AssertionError("no notification for " + webApp);
    }

    private static String startedPath(Activity from) {
        // This takes the started Intent off the list, unlike the peek used when waiting.
        Intent intent = shadowOf(from).getNextStartedActivity();
        CommonWebDataWrapper wrapper = intent.getParcelableExtra(BaseWebActivity.KEY_DATA_WRAPPER);
        return Uri.parse(wrapper.getUrl()).getPath();
    }

    /** Calls the page's bridge as the page does; waits for the answer to responseHandler (when given). */
    private static JSONObject call(WebAppActivity panel, String json, String responseHandler) throws Exception {
        // The JSON is URL-encoded as UTF-8 and then Base64-encoded without line breaks; lastReply
        // undoes the same steps in reverse.
        String param = Base64.encodeToString(URLEncoder.encode(json, "UTF-8").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        ShadowWebView web = shadowOf(panel.getWebView());
        // The shadow hands the interface back as a plain object, so its bridge method is found and
        // called by reflection.
        web.getJavascriptInterface("gpc").getClass().getMethod("GPCJavaScriptBridge_JSToNative", String.class)
                .invoke(web.getJavascriptInterface("gpc"), param);
        if (responseHandler == null) {
            // With no reply to wait for, a fixed 200 ms pause and one idle of the main looper let
            // the work the call posted run.
            Thread.sleep(200);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            return null;
        }
        OpsTestSupport.await(() -> responseHandler.equals(lastReply(panel).optString("handler")));
        return lastReply(panel);
    }

    private static JSONObject lastReply(WebAppActivity panel) throws Exception {
        // A missing WebView or any other script gives an empty object, so optString returns "" and
        // the await keeps polling.
        if (panel.getWebView() == null) {
            return new JSONObject();
        }
        String js = shadowOf(panel.getWebView()).getLastEvaluatedJavascript();
        if (js == null || !js.startsWith("javascript:GPCJavaScriptBridge_NativeToJS('")) {
            return new JSONObject();
        }
        // The Base64 text sits between the first and last single quotes of the script.
        String b64 = js.substring(js.indexOf('\'') + 1, js.lastIndexOf('\''));
        // Base64 is decoded first and then URL-decoded, the reverse of call's encoding.
        String decoded = URLDecoder.decode(new String(Base64.decode(b64, Base64.NO_WRAP), StandardCharsets.UTF_8), "UTF-8");
        return new JSONObject(decoded);
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The status is checked before the body is read, so a failed fetch stops here.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
