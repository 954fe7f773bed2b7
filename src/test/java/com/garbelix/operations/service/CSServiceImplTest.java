package com.garbelix.operations.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbelix.operations.OpsTestSupport;
import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.service.bean.GotoForwardResult;
import com.garbelix.standin.OperationsRoutes;
import com.garbelix.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CSServiceImplTest {

    /**
     * One-slot arrays let the anonymous callback store what the test reads afterwards.
     */
    private final GPCException[] error = new GPCException[1];
    private final GotoForwardResult[] result = new GotoForwardResult[1];

    @Before
    public void setUp() throws Exception {
        OpsTestSupport.start();
    }

    @After
    public void tearDown() {
        OperationsRoutes.setForwardBroken(false);
    }

    private void gotoForward(String ssoToken) throws Exception {
        new CSServiceImpl().gotoForward(OpsTestSupport.GAME_ID, ssoToken, new ICSService.OnGotoForwardResultCallback() {
            @Override
            public void onResult(GPCException exception, GotoForwardResult forwardResult) {
                error[0] = exception;
                result[0] = forwardResult;
            }
        });
        OpsTestSupport.await(() -> error[0] != null);
    }

    // Job: the signed gateway call gives the page customer service forwards to.
    @Test
    public void forwardGivesThePage() throws Exception {
        gotoForward("sso-abc");

        assertFalse(error[0].isOccurred());
        assertTrue(result[0].getUrl().startsWith(StandInServer.BASE_URL + "/web/cs/?game_id=" + OpsTestSupport.GAME_ID));
    }

    @Test
    public void serverErrorCodeIs8000OverIt() throws Exception {
        gotoForward("");

        assertEquals("8000-" + OperationsRoutes.CODE_BAD_REQUEST, error[0].getReadableUniqueCode());
        assertNull(result[0]);
    }

    @Test
    public void bodyThatIsNoEnvelopeIs5001() throws Exception {
        OperationsRoutes.setForwardBroken(true);

        gotoForward("sso-abc");

        assertEquals("5001", error[0].getReadableUniqueCode());
        assertNull(result[0]);
    }
}
