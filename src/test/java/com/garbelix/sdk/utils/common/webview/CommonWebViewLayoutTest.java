/*
 * Robolectric tests of CommonWebViewLayout inside a real activity, read back through Robolectric's
 * ShadowWebView. They check the URL, headers and user agent of each load, the error view after a
 * failed main-frame request, the reload from that view, and the 30-second load timeout. Setup
 * initialises the SDK and waits for it, because the id headers checked below are compared with
 * values from SDK modules. The tests call the web view client's callbacks by hand with stub
 * requests and errors.
 */
package com.garbelix.sdk.utils.common.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.GPCIdsManager;
import com.garbelix.sdk.R;
import com.garbelix.sdk.utils.modules.ModulesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommonWebViewLayoutTest {
    /**
     * The page already has a query, so the bridge parameter is appended with "&", as the reload
     * test checks.
     */
    private static final String PAGE = "http://127.0.0.1:17990/web/page?a=1";
    private CommonWebViewLayout layout;
    private ShadowWebView webView;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ModulesManager.init(activity.getApplication(), new GPCConfiguration("10250101021"));
        // Polls at most 100 times with 100 ms sleeps, about 10 seconds, for initialisation to
        // finish.
        for (int i = 0; i < 100 && !ModulesManager.isInited(); i++) {
            Thread.sleep(100);
        }
        layout = new CommonWebViewLayout(activity);
        activity.setContentView(layout);
        // The shadow exposes the last loaded URL, the extra headers and the registered JavaScript
        // interfaces.
        webView = shadowOf(layout.getWebView());
    }

    @Test
    public void loadsWithBridgeInQueryHeadersAndUserAgent() {
        // A header map passed with the load must reach the web view alongside the SDK's own
        // headers.
        layout.loadUrl(PAGE, Collections.singletonMap("x-extra", "1"));

        Uri loaded = Uri.parse(webView.getLastLoadedUrl());
        assertEquals("1", loaded.getQueryParameter("a"));
        // The bridge name and version are added to the query, and the same value is repeated as a
        // header below.
        assertEquals("gpc_jsbridge_common/2.0.0_2;", loaded.getQueryParameter("x_gpc_jsbridge"));
        Map<String, String> headers = webView.getLastAdditionalHttpHeaders();
        assertEquals("gpc_jsbridge_common/2.0.0_2;", headers.get("x_gpc_jsbridge"));
        assertEquals(GPCIdsManager.sharedInstance().getUIID(), headers.get("x-gpc-uiid"));
        assertEquals(ModulesManager.dataCenterModule().getGuestDeviceId(), headers.get("x-gpc-udid"));
        // The device id header must be non-empty, not only equal to the stored id.
        assertFalse(headers.get("x-gpc-udid").isEmpty());
        assertEquals("1", headers.get("x-extra"));
        // The user agent keeps its default text and gains a GPCJSBridge suffix.
        assertTrue(layout.getWebView().getSettings().getUserAgentString()
                .endsWith(" GPCJSBridge(gpc_jsbridge_common/2.0.0_2)"));
        // The page talks to native code through the interface named "gpc".
        assertNotNull(webView.getJavascriptInterface("gpc"));
    }

    @Test
    public void bridgeQueryThePageAlreadyHasIsKept() {
        layout.loadUrl("http://127.0.0.1:17990/web/page?x_gpc_jsbridge=mine");

        // A page URL that already carries x_gpc_jsbridge is loaded unchanged rather than gaining a
        // second value.
        assertEquals("http://127.0.0.1:17990/web/page?x_gpc_jsbridge=mine", webView.getLastLoadedUrl());
    }

    @Test
    public void failedMainFrameShowsErrorViewAndReloadLoadsAgain() {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-extra", "1");
        layout.loadUrl(PAGE, headers);
        WebView view = layout.getWebView();

        // A failure in a sub-frame leaves the error view hidden.
        webView.getWebViewClient().onReceivedError(view, request(false), error());
        assertEquals(View.GONE, layout.findViewById(R.id.webview_rl_error).getVisibility());

        // A failure in the main frame shows the error view and hides the web view.
        webView.getWebViewClient().onReceivedError(view, request(true), error());
        assertEquals(View.VISIBLE, layout.findViewById(R.id.webview_rl_error).getVisibility());
        assertEquals(View.GONE, view.getVisibility());

        // The reload button hides the error view, shows the progress view and loads the page
        // again.
        layout.findViewById(R.id.webview_btn_reload).performClick();
        assertEquals(View.GONE, layout.findViewById(R.id.webview_rl_error).getVisibility());
        assertEquals(View.VISIBLE, layout.findViewById(R.id.webview_content_load_progress).getVisibility());
        // The reload uses the same page, with the bridge parameter appended after its existing
        // a=1.
        assertTrue(webView.getLastLoadedUrl().startsWith(PAGE + "&x_gpc_jsbridge="));
        // Headers from the original load are kept for the reload.
        assertEquals("1", webView.getLastAdditionalHttpHeaders().get("x-extra"));
    }

    @Test
    public void loadStopsWithErrorAfterThirtySecondsUnlessPageFinished() {
        layout.loadUrl(PAGE);
        // 29 seconds is inside the limit; onPageFinished then cancels the pending timeout, so 5
        // more seconds, 34 in all, pass without the error showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        webView.getWebViewClient().onPageFinished(layout.getWebView(), PAGE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, layout.getWebView().getVisibility());

        layout.loadUrl(PAGE);
        // With no page-finished call, 30 seconds on the main looper are enough for the timeout to
        // show the error view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.VISIBLE, layout.findViewById(R.id.webview_rl_error).getVisibility());
    }

    /**
     * A minimal GET request for PAGE, where only isForMainFrame differs between calls.
     */
    private static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(PAGE);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * A fixed error with code -2 and a host-lookup description, used for each simulated failure.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "host lookup";
            }
        };
    }
}
