/*
 * Robolectric tests of JavaScriptHandler, the "gpc" interface the layout registers on its web
 * view. The tests call its JS-to-native entry with encoded JSON messages and decode the script it
 * evaluates back on the page. A message names a handler, an optional responseHandler and a
 * parameter object, and the reply goes to the responseHandler with an error code, 0 on success,
 * plus any data. send encodes a message and idles the main looper, call also decodes the last
 * evaluated script, and decode undoes the native-to-JS wrapping. The tests cover mail, share,
 * title and close handlers, an in-app sheet, error replies, the close-button override, and the
 * version push after a bridge meta is found.
 */
package com.garbelix.sdk.utils.common.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.GPCWebViewLayout;
import com.garbelix.sdk.R;
import com.garbelix.sdk.utils.common.dialog.BottomSheetWebDialog;
import com.garbelix.sdk.utils.modules.ModulesManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptHandlerTest {
    private Activity activity;
    private CommonWebViewLayout layout;
    private ShadowWebView webView;
    private JavaScriptHandler handler;
    /**
     * Counts calls to the page state's close listener, so tests can tell whether closing reached
     * the layout's owner.
     */
    private int closed;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ModulesManager.init(activity.getApplication(), new GPCConfiguration("10250101021"));
        layout = new CommonWebViewLayout(activity);
        activity.setContentView(layout);
        // Only the close listener records anything, and the other callbacks stay empty.
        layout.setWebViewState(new GPCWebViewLayout.WebViewState() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            }

            @Override
            public void shouldOverrideUrlLoading(WebView view, String url) {
            }

            @Override
            public void closeButtonClickListener() {
                closed++;
            }
        });
        webView = shadowOf(layout.getWebView());
        // The handler under test is the same object registered as the "gpc" interface.
        handler = (JavaScriptHandler) webView.getJavascriptInterface("gpc");
    }

    @Test
    public void sendMailReachesMailChooserAndAnswersThePage() throws Exception {
        // The reply's handler is the message's responseHandler, cb1.
        JSONObject reply = call("{\"handler\":\"BridgeCore.SendMail\",\"responseHandler\":\"cb1\","
                + "\"parameter\":{\"title\":\"Hi\",\"to\":\"a@b.c\",\"content\":\"body\"}}");

        assertEquals("cb1", reply.getString("handler"));
        assertEquals(0, reply.getJSONObject("parameter").getJSONObject("error").getInt("code"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("a@b.c", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The message's title becomes the mail subject.
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareAndTitleAndCloseReachTheView() throws Exception {
        call("{\"handler\":\"BridgeCore.Share\",\"responseHandler\":\"s\","
                + "\"parameter\":{\"title\":\"T\",\"content\":\"C\",\"imageURL\":\"http://img/1.png\"}}");
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the content, a newline and the image URL.
        assertEquals("C\nhttp://img/1.png", share.getStringExtra(Intent.EXTRA_TEXT));

        call("{\"handler\":\"NavigationBar.SetTitle\",\"responseHandler\":\"t\",\"parameter\":{\"title\":\"Shop\"}}");
        assertEquals("Shop", ((TextView) layout.findViewById(R.id.webview_title)).getText().toString());

        JSONObject disappear = call("{\"handler\":\"NavigationBar.CloseView\",\"responseHandler\":\"c\"}");
        // CloseView calls the close listener once.
        assertEquals(1, closed);
        // The last script sent to the page is the WebView.DidDisappear event rather than a reply
        // on c.
        assertEquals("WebView.DidDisappear", disappear.getString("handler"));
    }

    @Test
    public void openWebInAppShowsASheetThatClosesWithItsPage() throws Exception {
        JSONObject reply = call("{\"handler\":\"BridgeCore.OpenWebInApp\",\"responseHandler\":\"o\","
                + "\"parameter\":{\"url\":\"http://127.0.0.1:17990/web/sheet\"}}");
        assertEquals(0, reply.getJSONObject("parameter").getJSONObject("error").getInt("code"));

        Dialog sheet = ShadowDialog.getLatestDialog();
        // The URL opens in a shown BottomSheetWebDialog rather than in this layout.
        assertTrue(sheet instanceof BottomSheetWebDialog && sheet.isShowing());
        ShadowWebView sheetWeb = shadowOf((WebView) sheet.findViewById(R.id.webview_web));
        // The sheet's own web view loads the URL with the bridge parameter added.
        assertTrue(sheetWeb.getLastLoadedUrl().startsWith("http://127.0.0.1:17990/web/sheet?x_gpc_jsbridge="));

        ((JavaScriptHandler) sheetWeb.getJavascriptInterface("gpc")).GPCJavaScriptBridge_JSToNative(
                encode("{\"handler\":\"NavigationBar.CloseView\",\"responseHandler\":\"c\"}"));
        // Idling runs whatever the sheet's handler queued for that CloseView.
        shadowOf(Looper.getMainLooper()).idle();
        // CloseView from the sheet's page closes the sheet.
        assertFalse(sheet.isShowing());
        // The outer layout's close listener is not called.
        assertEquals(0, closed);
    }

    @Test
    public void unknownHandlerBadPayloadAndVersionQueryAreAnswered() throws Exception {
        JSONObject unknown = call("{\"handler\":\"BridgeCore.Nope\",\"responseHandler\":\"u\"}");
        assertEquals("u", unknown.getString("handler"));
        // An unknown handler gets a reply on its responseHandler with error 100404.
        assertEquals(100404, unknown.getJSONObject("parameter").getJSONObject("error").getInt("code"));

        JSONObject bad = call("{\"parameter\":{}}");
        // A message without a handler is answered on BridgeCore.JSCallNativeOnError with 100001.
        assertEquals("BridgeCore.JSCallNativeOnError", bad.getString("handler"));
        assertEquals(100001, bad.getJSONObject("parameter").getJSONObject("error").getInt("code"));

        JSONObject version = call("{\"handler\":\"BridgeCore.GetJSBridgeVersion\",\"responseHandler\":\"v\"}");
        // The version reply carries 2.0.0_2 under data.gpc_jsbridge_common, the same value the
        // layout adds to loaded URLs.
        assertEquals("2.0.0_2", version.getJSONObject("parameter").getJSONObject("data")
                .getString("gpc_jsbridge_common"));
    }

    @Test
    public void closeButtonIsLeftToThePageOnceWhenItAsks() throws Exception {
        // The message goes through send rather than call, because the reply to enabling the
        // override is not read.
        send("{\"handler\":\"NavigationBar.CloseButtonDefaultBehaviour\",\"responseHandler\":\"cb2\","
                + "\"parameter\":{\"enable\":true}}");

        layout.findViewById(R.id.webview_btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the override on, the first close click sends the page a reply on cb2 instead of
        // closing.
        JSONObject reply = decode(webView.getLastEvaluatedJavascript());
        assertEquals("cb2", reply.getString("handler"));
        // The close listener has not run.
        assertEquals(0, closed);

        layout.findViewById(R.id.webview_btn_close).performClick();
        // The override covered one click only, and the second click goes to the close listener.
        assertEquals(1, closed);
    }

    @Test
    public void pageDeclaringBridgeMetaIsToldTheVersions() throws Exception {
        // Finishing a page makes the layout evaluate a script that names gpc_jsbridge_v1.
        webView.getWebViewClient().onPageFinished(layout.getWebView(), "http://127.0.0.1/p");
        String metaScript = webView.getLastEvaluatedJavascript();
        assertTrue(metaScript.contains("gpc_jsbridge_v1"));

        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        shadowOf(Looper.getMainLooper()).idle();
        // A null result sends nothing more, so the meta script is still the last one evaluated.
        assertEquals(metaScript, webView.getLastEvaluatedJavascript());

        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("[\"gpc_jsbridge_v1\",\"1\"]");
        shadowOf(Looper.getMainLooper()).idle();
        // A result naming the meta makes the native side push the version message to the page
        // unasked.
        assertNotEquals(metaScript, webView.getLastEvaluatedJavascript());
        JSONObject told = decode(webView.getLastEvaluatedJavascript());
        assertEquals("BridgeCore.GetJSBridgeVersion", told.getString("handler"));
        assertEquals("2.0.0_2", told.getJSONObject("parameter").getJSONObject("data")
                .getString("gpc_jsbridge_common"));
    }

    private void send(String json) throws Exception {
        // The entry point takes URL-encoded, Base64-wrapped JSON, as encode builds it.
        handler.GPCJavaScriptBridge_JSToNative(encode(json));
        // Runs any work the handler queued on the main looper before the reply is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject call(String json) throws Exception {
        send(json);
        // The reply is the last script the web view evaluated.
        return decode(webView.getLastEvaluatedJavascript());
    }

    private static String encode(String json) throws Exception {
        // URL-encodes the JSON as UTF-8, then applies Base64 without line breaks; for example,
        // {"a":1} becomes the Base64 of %7B%22a%22%3A1%7D.
        return Base64.encodeToString(URLEncoder.encode(json, "UTF-8").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** javascript:GPCJavaScriptBridge_NativeToJS('<b64>') back to the JSON the page gets. */
    private static JSONObject decode(String js) throws Exception {
        String prefix = "javascript:GPCJavaScriptBridge_NativeToJS('";
        assertTrue(js, js.startsWith(prefix) && js.endsWith("')"));
        // Strips the prefix and the two closing characters, the quote and the parenthesis.
        String b64 = js.substring(prefix.length(), js.length() - 2);
        // Reverses encode by decoding the Base64, URL-decoding the result, and parsing the JSON.
        return new JSONObject(URLDecoder.decode(new String(Base64.decode(b64, Base64.NO_WRAP), StandardCharsets.UTF_8), "UTF-8"));
    }
}
