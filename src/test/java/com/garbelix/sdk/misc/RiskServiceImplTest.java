/*
 * Checks RiskServiceImpl.getCurrentRegion against the region set through
 * TranslateComplianceRoutes: a known region comes back with a GPCException whose isNone() is true,
 * while a null region gives code 350105 and no region.
 */
package com.garbelix.sdk.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.standin.TranslateComplianceRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RiskServiceImplTest {

    /**
     * Packs the callback's exception and region into a two-element array and waits until the
     * callback has run.
     */
    private static Object[] currentRegion() throws InterruptedException {
        AtomicReference<Object[]> told = new AtomicReference<>();
        new RiskServiceImpl().getCurrentRegion((exception, region) -> told.set(new Object[]{exception, region}));
        AccountTestSupport.await(() -> told.get() != null);
        return told.get();
    }

    /**
     * Resets the region to "US" after each test, since setClientRegion changes state that later
     * tests share.
     */
    @After
    public void restoreRegion() {
        TranslateComplianceRoutes.setClientRegion("US");
    }

    @Test
    public void theRegionIsToldAndAMissingOneIsAnError() throws Exception {
        AccountTestSupport.start();
        TranslateComplianceRoutes.setClientRegion("JP");
        Object[] told = currentRegion();
        assertTrue(((GPCException) told[0]).isNone());
        assertEquals("JP", told[1]);

        // The server knows no region: its answer (404) has none, 350105.
        TranslateComplianceRoutes.setClientRegion(null);
        told = currentRegion();
        assertEquals("350105", ((GPCException) told[0]).getCode());
        assertNull(told[1]);
    }
}
