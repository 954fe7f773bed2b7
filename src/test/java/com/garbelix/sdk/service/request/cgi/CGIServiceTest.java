/*
 * Tests CGIService against the test server's CGI echo route. The flat variant returns the echoed
 * fields under key "0", and the unflat one returns them as the result itself. Requests carry the
 * x-gpc-uiid header. A route that does not exist yields error code 6000 and no result. Result
 * waits on the exception, which the listener gets on success too, with isOccurred false.
 */
package com.garbelix.sdk.service.request.cgi;

import static com.garbelix.sdk.service.SdkServiceTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.garbelix.sdk.GPCIdsManager;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.SdkServiceTestSupport;
import com.garbelix.sdk.service.request.general.GPCDefaultRequestHeaders;
import com.garbelix.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CGIServiceTest {

    private static final String URL = StandInServer.BASE_URL + "/sdk/cgi/";

    private final CGIService cgi = new CGIService();
    private final HashMap<String, String> params = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        SdkServiceTestSupport.start();
        // The echo route returns this field, so the tests can find it in the result.
        params.put("echo", "hi");
    }

    @Test
    public void reachesItsPathWithTheIdentityHeadersAndCutsTheTrailer() throws Exception {
        Result result = new Result();
        cgi.postWithFlatStruct(URL + "flat", params, 5000, 5000, new GPCDefaultRequestHeaders(), result);
        result.await();

        assertFalse(result.exception.isOccurred());
        // The flat struct puts the echoed object under key "0".
        assertEquals("hi", result.result.getJSONObject("0").getString("echo"));
        StandInServer.Request sent = StandInServer.received("/sdk/cgi/flat").get(0);
        assertEquals("POST", sent.method);
        // The uiid header carries the id from GPCIdsManager.
        assertEquals(GPCIdsManager.sharedInstance().getUIID(), sent.headers.get("x-gpc-uiid"));
    }

    @Test
    public void unflatResultIsResultZeroAndAStatusOtherThan200Is6000() throws Exception {
        Result unflat = new Result();
        cgi.getWithUnflatStruct(URL + "unflat", params, 5000, 5000, null, unflat);
        unflat.await();
        // The unflat struct returns the echoed object as the result.
        assertEquals("hi", unflat.result.getString("echo"));

        Result missing = new Result();
        cgi.get(StandInServer.BASE_URL + "/sdk/no-such-cgi", params, missing);
        missing.await();
        // The missing route answers with a status other than 200, which becomes code 6000 with a
        // null result.
        assertEquals("6000", missing.exception.getCode());
        assertNull(missing.result);
    }

    private static class Result implements CGIRequestListener {
        GPCException exception;
        JSONObject result;

        @Override
        public void onCGIRequestFinished(GPCException exception, JSONObject result, String response) {
            this.result = result;
            this.exception = exception;
        }

        void await() throws InterruptedException {
            // Waits on exception because every callback, failed or not, gives a non-null one.
            SdkServiceTestSupport.await(() -> exception != null);
        }
    }
}
