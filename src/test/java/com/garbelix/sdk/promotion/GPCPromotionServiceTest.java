/*
 * Exercises GPCPromotionService: initialising it, loading showcases, and dismissing them once or
 * for good, each through a callback that the helpers capture and wait for. initialized() asserts
 * success and that the callback hands back the same service instance. load() returns the raw error
 * and showcase pair, and loaded() asserts success and casts the showcase. dismiss() picks the
 * one-time or permanent call by its flag. Each test calls AccountTestSupport.start() before
 * initialized().
 */
package com.garbelix.sdk.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.promotion.bean.GPCShowcase;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GPCPromotionServiceTest {

    private static GPCPromotionService initialized(String userId) throws Exception {
        // Holds the error at index 0 and the service at index 1. A non-null array marks completion
        // even when either element is null.
        AtomicReference<Object[]> result = new AtomicReference<>();
        GPCPromotionService service = new GPCPromotionService(AccountTestSupport.GAME_ID, userId);
        service.initialize(ModulesManager.getContext(), (e, s) -> result.set(new Object[]{e, s}));
        AccountTestSupport.await(() -> result.get() != null);
        assertTrue(((GPCException) result.get()[0]).isNone());
        assertSame(service, result.get()[1]);
        return service;
    }

    /**
     * Leaves checking to the caller, for the case where no showcase remains and the result is an
     * error with a null showcase.
     */
    private static Object[] load(GPCPromotionService service) throws InterruptedException {
        AtomicReference<Object[]> result = new AtomicReference<>();
        service.loadShowcase((e, showcase) -> result.set(new Object[]{e, showcase}));
        AccountTestSupport.await(() -> result.get() != null);
        return result.get();
    }

    private static GPCShowcase loaded(GPCPromotionService service) throws InterruptedException {
        Object[] result = load(service);
        assertTrue(((GPCException) result[0]).isNone());
        return (GPCShowcase) result[1];
    }

    private static GPCException dismiss(GPCPromotionService service, GPCShowcase showcase, boolean forever)
            throws InterruptedException {
        AtomicReference<GPCException> result = new AtomicReference<>();
        if (forever) {
            service.onDismissForever(showcase, result::set);
        } else {
            service.onDismiss(showcase, result::set);
        }
        AccountTestSupport.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void showcasesLoadAndAreDismissedOnceOrForever() throws Exception {
        AccountTestSupport.start();
        GPCPromotionService service = initialized("300001");

        GPCShowcase first = loaded(service);
        assertEquals(1, first.getId());
        assertEquals("Card Arena", first.getTitle());
        assertEquals(100, first.getReward().getPointsAwarded());
        assertEquals("gems", first.getReward().getRewardName());
        assertEquals("com.example.cardarena", first.getTargetApp());
        List<StandInServer.Request> sent = StandInServer.received("/app-promotion/app-install/client-api.php");
        StandInServer.Request fetch = sent.get(sent.size() - 1);
        // The fetch query carries the game id and the user id passed to initialized().
        assertEquals(AccountTestSupport.GAME_ID, fetch.query.get("gid"));
        assertEquals("300001", fetch.query.get("uid"));

        // Dismissed once, it gives way to the next; dismissed for good, it never comes back.
        assertTrue(dismiss(service, first, false).isNone());
        GPCShowcase second = loaded(service);
        assertEquals(2, second.getId());
        assertTrue(dismiss(service, second, true).isNone());
        assertEquals(1, loaded(service).getId());
        assertTrue(dismiss(service, first, true).isNone());

        // With both showcases gone for good, loading reports code "240101", base code "1001" and a
        // null showcase.
        Object[] none = load(service);
        assertNull(none[1]);
        assertEquals("240101", ((GPCException) none[0]).getCode());
        assertEquals("1001", ((GPCException) none[0]).getBaseErrorCode());
    }

    @Test
    public void aDismissalTheServerRefusesIsReported() throws Exception {
        AccountTestSupport.start();
        GPCPromotionService service = initialized("300002");
        // A showcase built locally with id 77 never came from the server. A one-time dismissal of
        // it fails with "240201" and base code "10002"; a permanent one fails with "240301".
        GPCShowcase unknown = new GPCShowcase();
        unknown.setId(77);

        GPCException once = dismiss(service, unknown, false);
        assertEquals("240201", once.getCode());
        assertEquals("10002", once.getBaseErrorCode());
        assertEquals("240301", dismiss(service, unknown, true).getCode());
    }
}
