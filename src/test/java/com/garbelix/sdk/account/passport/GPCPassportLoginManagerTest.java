/*
 * Tests the passport login round trip under Robolectric. A plain host activity calls login, and
 * the test takes the activity the manager started for a result, builds the web page activity from
 * that intent, and fetches the URL it loaded from the local server with the same extra headers. It
 * then picks a link by id from the returned HTML, makes the web view client follow it, and passes
 * the finished page's result code and intent back to the manager. The callback's exception and
 * token land in a shared reference that the assertions read.
 */
package com.garbelix.sdk.account.passport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.account.passport.bean.GPCPassportTokenResult;
import com.garbelix.sdk.account.passport.view.GPCPassportWebViewActivity;
import com.garbelix.sdk.error.GPCException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class GPCPassportLoginManagerTest {

    /**
     * One manager serves every login in a test, so the second and third logins in the binding test
     * pass through the same instance.
     */
    private final GPCPassportLoginManager manager = new GPCPassportLoginManager();
    /**
     * Holds the callback's pair as {exception, token}; tests reset it to null between logins so a
     * stale pair cannot satisfy a later assertion.
     */
    private final AtomicReference<Object[]> result = new AtomicReference<>();
    private Activity host;
    /**
     * Set by login and read by navigateAndReturn, so login must run before any navigation in a
     * test.
     */
    private int requestCode;
    private GPCPassportWebViewActivity page;

    /** The host asks for the passport and the page it starts comes up. */
    private void login(int code) {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        manager.login(code, host, (e, token) -> result.set(new Object[]{e, token}));
        // The manager starts the page for a result, so the page is found here; the request code is
        // kept so onActivityResult can be matched to it.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        requestCode = started.requestCode;
        page = Robolectric.buildActivity(GPCPassportWebViewActivity.class, started.intent).setup().get();
    }

    private ShadowWebView webView() {
        return shadowOf(page.webViewLayout.getWebView());
    }

    /** The link of the page that the activity loaded, fetched as it asked, whose id is given. */
    private String link(String id) throws Exception {
        // The web view only recorded the URL and its headers, so the test repeats the request
        // itself to see the HTML the page would show.
        HttpURLConnection connection = (HttpURLConnection) new URL(webView().getLastLoadedUrl()).openConnection();
        for (Map.Entry<String, String> header : webView().getLastAdditionalHttpHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        assertEquals(200, connection.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(out);
        }
        // The anchor with this id is found by a regex on its href; the HTML escapes ampersands as
        // &amp;, which the return line turns back into plain ones.
        Matcher matcher = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(out.toString(StandardCharsets.UTF_8));
        assertTrue(matcher.find());
        return matcher.group(1).replace("&amp;", "&");
    }

    /** The page navigates to the URL; the host hands the page's result to the manager. */
    private void navigateAndReturn(String url) {
        WebView view = page.webViewLayout.getWebView();
        // Calling the client's shouldOverrideUrlLoading directly stands in for the page
        // navigating; the page is expected to finish and leave its result set.
        webView().getWebViewClient().shouldOverrideUrlLoading(view, url);
        assertTrue(page.isFinishing());
        ShadowActivity shadowPage = shadowOf(page);
        manager.onActivityResult(requestCode, shadowPage.getResultCode(), shadowPage.getResultIntent());
    }

    @Test
    public void theSignInPageGivesANewAccountsToken() throws Exception {
        AccountTestSupport.start();

        login(GPCPassportLoginManager.REQUEST_CODE_LOGIN);
        assertEquals(GPCPassportLoginManager.REQUEST_CODE_LOGIN, requestCode);
        // Compliance review is not turned on in this test, so the entry URL carries for_audting=0.
        assertTrue(webView().getLastLoadedUrl().startsWith("http://127.0.0.1:17990/account/embed/entry?scenario=sign_in&for_audting=0"));

        navigateAndReturn(link("done"));

        assertTrue(((GPCException) result.get()[0]).isNone());
        GPCPassportTokenResult token = (GPCPassportTokenResult) result.get()[1];
        assertTrue(token.getToken().startsWith("pp-"));
        assertTrue(token.isAccountNewlyCreated());
    }

    @Test
    public void bindingInReviewCancellingAndTheBackKeyGiveTheirResults() throws Exception {
        AccountTestSupport.start();
        // With compliance review on, the login URL checked further down carries for_audting=1.
        GPCConfigurationManager.sharedInstance().configuration().setComplianceReview(true);

        login(GPCPassportLoginManager.REQUEST_CODE_BIND);
        assertTrue(webView().getLastLoadedUrl().startsWith("http://127.0.0.1:17990/account/embed/entry?scenario=bind"));
        navigateAndReturn(link("done"));
        assertFalse(((GPCPassportTokenResult) result.get()[1]).isAccountNewlyCreated());

        result.set(null);
        login(GPCPassportLoginManager.REQUEST_CODE_LOGIN);
        assertTrue(webView().getLastLoadedUrl().contains("for_audting=1"));
        navigateAndReturn(link("cancel"));
        // Cancelling gives code 114103 with base code 1001 and no token.
        assertEquals("114103", ((GPCException) result.get()[0]).getCode());
        assertEquals("1001", ((GPCException) result.get()[0]).getBaseErrorCode());
        assertNull(result.get()[1]);

        result.set(null);
        login(GPCPassportLoginManager.REQUEST_CODE_LOGIN);
        // The back key ends the page with the same 114103 result as the cancel link.
        assertTrue(page.handleOnBackPressed());
        assertTrue(page.isFinishing());
        manager.onActivityResult(requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals("114103", ((GPCException) result.get()[0]).getCode());
    }
}
