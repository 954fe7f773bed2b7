package com.garbelix.operations.migrate.service.request.cgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.migrate.service.OpsServiceTestSupport;
import com.garbelix.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CGIServiceTest {

    @Before
    public void setUp() throws Exception {
        OpsServiceTestSupport.start();
    }

    /**
     * Keeps the exception and the parsed result of the callback; the raw response string is
     * dropped.
     */
    private static class Result implements CGIRequestListener {
        GPCException exception;
        JSONObject object;

        @Override
        public void onCGIRequestFinished(GPCException exception, JSONObject result, String responseString) {
            this.exception = exception;
            this.object = result;
        }

        /**
         * Polls until a callback has set exception or 10000 ms have passed, idling the main looper
         * each round so callbacks posted to it run, then sleeping 10 ms. A finish is detected by a
         * non-null exception, which the tests expect on success too. On timeout it returns with
         * the fields still null.
         */
        Result await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (exception == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }

    /**
     * Builds the single-entry map echo=value; the replies carry it back, which tells each test's
     * two requests apart.
     */
    private static HashMap<String, String> echo(String value) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("echo", value);
        return parameters;
    }

    // The 32-character trailer is cut before parsing; the unflat call unwraps result."0".
    @Test
    public void replyIsParsedWithoutItsTrailer() throws Exception {
        Result whole = new Result();
        new CGIService().post(StandInServer.BASE_URL + "/ops/cgi/post", echo("p"), whole);
        Result unflat = new Result();
        new CGIService().getWithUnflatStruct(StandInServer.BASE_URL + "/ops/cgi/get", echo("g"), 15000, 15000, null, unflat);

        // The plain post keeps the result."0" wrapping, while the unflat call returns the inner
        // object directly.
        assertFalse(whole.await().exception.isOccurred());
        assertEquals("p", whole.object.getJSONObject("result").getJSONObject("0").getString("echo"));
        assertFalse(unflat.await().exception.isOccurred());
        assertEquals("g", unflat.object.getString("echo"));
    }

    @Test
    public void errorsCarryTheirCodes() throws Exception {
        Result status = new Result();
        new CGIService().get(StandInServer.BASE_URL + "/ops/down/cgi", echo("x"), status);
        Result transport = new Result();
        new CGIService().get(OpsServiceTestSupport.closedAddress() + "/cgi", echo("x"), transport);

        assertEquals("6000", status.await().exception.getCode());
        assertNull(status.object);
        assertTrue(transport.await().exception.isOccurred());
        assertEquals("4000", transport.exception.getCode());
    }
}
