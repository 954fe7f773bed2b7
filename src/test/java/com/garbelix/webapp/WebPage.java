package com.garbelix.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The page's side of the web Activity's bridge: calls as the page makes them and what the
 * Activity sent to the page last.
 */
public final class WebPage {

    private WebPage() {
    }

    /** Calls the bridge as the page does; the call runs on the bridge's own thread. */
    public static void call(WebAppActivity panel, String json) throws Exception {
        // The page URL-encodes the JSON and then Base64-encodes it without line breaks. lastSent
        // undoes these steps in reverse order.
        String param = Base64.encodeToString(URLEncoder.encode(json, "UTF-8").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The interface is reached by reflection, so only its name "gpc" and the method's name and
        // String parameter are relied on.
        Object gpc = shadowOf(panel.getWebView()).getJavascriptInterface("gpc");
        gpc.getClass().getMethod("GPCJavaScriptBridge_JSToNative", String.class).invoke(gpc, param);
    }

    /** The last GPCJavaScriptBridge_NativeToJS call the Activity made, decoded. */
    public static JSONObject lastSent(WebAppActivity panel) throws Exception {
        ShadowWebView web = shadowOf(panel.getWebView());
        String js = web.getLastEvaluatedJavascript();
        // With nothing sent, or a last script that is not a bridge call, an empty object is
        // returned. optString then gives "" and awaits keep polling.
        if (js == null || !js.startsWith("javascript:GPCJavaScriptBridge_NativeToJS('")) {
            return new JSONObject();
        }
        // The payload lies between the first and the last single quote.
        String b64 = js.substring(js.indexOf('\'') + 1, js.lastIndexOf('\''));
        return new JSONObject(URLDecoder.decode(new String(Base64.decode(b64, Base64.NO_WRAP), StandardCharsets.UTF_8), "UTF-8"));
    }
}
