/*
 * Builds the payment QR code web URL from a template that arrives in the primary app config's
 * metadata under urls_ph.payment_qrcode_web. The template's query parameters are kept, and each
 * listed placeholder is added as a lower-case parameter. Its value comes from the configuration,
 * game delegate, session, id managers or the call's own arguments. Configs are posted through the
 * notification center, and the URL is delivered to an OnGetReqeustURLResult callback.
 */
package com.garbelix.sdk.utils.modules.urlsph;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.GPCGameDelegate;
import com.garbelix.sdk.GPCIdsManager;
import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.account.ssotoken.GPCSSOToken;
import com.garbelix.sdk.bean.GPCCharacter;
import com.garbelix.sdk.bean.GPCPrimaryAppConfig;
import com.garbelix.sdk.bean.GPCServerInfo;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.notification.bean.LoadedPrimaryAppConfigEvent;
import com.garbelix.sdk.utils.modules.ModulesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class URLGeneratorModuleTest {
    /**
     * The template URL already has v=2, and its params list ends with NOT_KNOWN, which the first
     * test expects to be dropped from the result.
     */
    private static final String TEMPLATE = "{\"urls_ph\":{\"payment_qrcode_web\":{\"url\":\"http://127.0.0.1:17990/pay/qr?v=2\","
            + "\"params\":[\"GPC_GAME_ID\",\"GPC_UIID\",\"GPC_UDID\",\"GPC_USER_ID\",\"GPC_ACCESS_KEY\",\"GPC_SSO_TOKEN\","
            + "\"GPC_SERVER_ID\",\"GPC_CHAR_ID\",\"TRADE_TYPE\",\"PC_ID\",\"CURRENCY\",\"PAYLOAD\",\"NOT_KNOWN\"]}}}";

    @Test
    public void paymentQrcodeURLFillsTheTemplatePlaceholders() throws Exception {
        GPCConfiguration configuration = new GPCConfiguration("10250101021");
        // The delegate supplies the character and server ids that fill GPC_CHAR_ID and
        // GPC_SERVER_ID.
        configuration.setGameDelegate(new GPCGameDelegate() {
            @Override
            public GPCCharacter getCharacter() {
                return new GPCCharacter("c42");
            }

            @Override
            public GPCServerInfo getServerInfo() {
                return new GPCServerInfo("7");
            }
        });
        ModulesManager.init(RuntimeEnvironment.getApplication(), configuration);
        // Polls up to 100 times at 100 ms, about 10 s, for init to finish before the config is
        // posted.
        for (int i = 0; i < 100 && !ModulesManager.isInited(); i++) {
            Thread.sleep(100);
        }
        postPrimaryConfig(TEMPLATE);
        // A guest session with user 200001 and access key ak-1, and an SSO token valid for another
        // hour, supplies user_id, access_key and sso_token.
        GPCSessionManager.sharedInstance().quickCreate(GPCSDKConstant.GPCLoginType.GUEST, "200001", "ak-1", false, "",
                "", "", new GPCSSOToken("ak-1", "sso-1", System.currentTimeMillis() + 3600_000L));

        Uri url = Uri.parse(paymentURL(ModulesManager.urlGeneratorModule(), "p&q=1"));

        assertEquals("/pay/qr", url.getPath());
        // The order shows that the template's own v comes first and that each placeholder is
        // appended in list order. NOT_KNOWN produces no parameter.
        assertEquals(Arrays.asList("v", "game_id", "uiid", "udid", "user_id", "access_key", "sso_token",
                "server_id", "char_id", "trade_type", "pc_id", "currency", "payload"),
                Arrays.asList(url.getQueryParameterNames().toArray()));
        assertEquals("10250101021", url.getQueryParameter("game_id"));
        assertEquals(GPCIdsManager.sharedInstance().getUIID(), url.getQueryParameter("uiid"));
        assertEquals(ModulesManager.dataCenterModule().getGuestDeviceId(), url.getQueryParameter("udid"));
        assertEquals("200001", url.getQueryParameter("user_id"));
        assertEquals("ak-1", url.getQueryParameter("access_key"));
        assertEquals("sso-1", url.getQueryParameter("sso_token"));
        assertEquals("7", url.getQueryParameter("server_id"));
        assertEquals("c42", url.getQueryParameter("char_id"));
        // trade_type, pc_id, currency and payload come from the arguments of
        // getPaymentQrcodeWebURL, here "1", "pc9", "USD" and the payload.
        assertEquals("1", url.getQueryParameter("trade_type"));
        // The payload "p&q=1" comes back whole, so the generator must encode it; unencoded, the &
        // would split it into a second parameter.
        assertEquals("p&q=1", url.getQueryParameter("payload"));
    }

    @Test
    public void noTemplateGivesEmptyURLAndLaterConfigsKeepTheTemplate() throws Exception {
        ModulesManager.init(RuntimeEnvironment.getApplication(), new GPCConfiguration("10250101021"));
        // A separate module that has only had onPreInit called, so it starts with no template and
        // is destroyed in finally even if an assertion fails.
        URLGeneratorModule module = new URLGeneratorModule();
        module.onPreInit(RuntimeEnvironment.getApplication(), GPCConfigurationManager.sharedInstance().configuration());
        try {
            // With no template received, the callback gets an empty string rather than a URL.
            assertEquals("", paymentURL(module, "x"));

            postPrimaryConfig(TEMPLATE);
            // The second config has an empty urls_ph and the third is not JSON; the URL is still
            // built afterwards, so neither replaced the template already kept.
            postPrimaryConfig("{\"urls_ph\":{}}");
            postPrimaryConfig("not json");
            Uri url = Uri.parse(paymentURL(module, "x"));
            // This configuration has no game delegate, so server_id is present but empty.
            assertEquals("", url.getQueryParameter("server_id"));
            assertEquals("x", url.getQueryParameter("payload"));
        } finally {
            module.onDestroy();
        }
    }

    private static void postPrimaryConfig(String metaData) {
        GPCPrimaryAppConfig config = new GPCPrimaryAppConfig();
        config.setMetaData(metaData);
        LoadedPrimaryAppConfigEvent event = new LoadedPrimaryAppConfigEvent();
        event.setPrimaryAppConfig(config);
        // Wraps the metadata in a LoadedPrimaryAppConfigEvent and posts it under
        // primary_app_config_notification, the notification these tests rely on to deliver
        // templates.
        ModulesManager.notificationCenter().postNotification(new GPCNotification("primary_app_config_notification", event));
    }

    private static String paymentURL(URLGeneratorModule module, String payload) {
        final String[] result = new String[1];
        module.getPaymentQrcodeWebURL("1", "pc9", "USD", payload, new OnGetReqeustURLResult() {
            @Override
            public void OnComplete(String url) {
                result[0] = url;
            }
        });
        // The result is read as soon as the call returns, so this helper only sees a URL delivered
        // synchronously; otherwise it returns null.
        return result[0];
    }
}
