/*
 * Checks the payment service's limit calls against limits held in PaymentRoutes. requestLimitState
 * checks an item against a monthly restriction, and a limit held for the user comes before the
 * quota. loadItemsAndUserLimit returns the items with the held limits ORed into one mask.
 * antiAddiction restricts purchases above a single or monthly quota in the currency given. Each
 * helper keeps its callback's values in atomic references, waits until an exception object arrives
 * and requires it to be none.
 */
package com.garbelix.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.bean.GPCAntiAddictionResult;
import com.garbelix.sdk.payment.bean.GPCPaymentLimitStateResult;
import com.garbelix.sdk.payment.bean.GPCPaymentPurchaseLimitation;
import com.garbelix.sdk.payment.bean.GPCPurchaseRestriction;
import com.garbelix.sdk.payment.listener.GPCPaymentAntiAddictionResultListener;
import com.garbelix.sdk.payment.listener.PaymentItemsAndUserLimitListener;
import com.garbelix.sdk.payment.listener.PaymentLimitStateWithPriorityListener;
import com.garbelix.sdk.payment.service.PaymentService;
import com.garbelix.sdk.payment.service.bean.GPCGameItemAndUserLimit;
import com.garbelix.sdk.utils.factory.PaymentFactory;
import com.garbelix.standin.PaymentRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PaymentLimitsTest {
    private static final String USER = PaymentTestSupport.USER_ID;
    private static final String GAME = AccountTestSupport.GAME_ID;

    /**
     * Sends a restriction with only a monthly quota; pcId picks the item whose purchase is
     * checked.
     */
    private static GPCPaymentLimitStateResult limitState(PaymentService service, int pcId, double monthly) throws Exception {
        GPCPurchaseRestriction restriction = new GPCPurchaseRestriction();
        restriction.setMonthly(monthly);
        final AtomicReference<GPCException> exception = new AtomicReference<>();
        final AtomicReference<GPCPaymentLimitStateResult> state = new AtomicReference<>();
        service.requestLimitState(USER, GAME, pcId, restriction, "android", new PaymentLimitStateWithPriorityListener() {
            @Override
            public void onPaymentLimitStateFinished(GPCException e, GPCPaymentLimitStateResult result) {
                // The state is stored before the exception because await watches the exception;
                // the other order could return before the state is set.
                state.set(result);
                exception.set(e);
            }
        });
        PaymentTestSupport.await(() -> exception.get() != null);
        assertTrue(exception.get().isNone());
        return state.get();
    }

    /**
     * The SSO token is fixed at "sso-1" and the argument between single and monthly is always 0;
     * only pcId, single, monthly and currency vary across calls.
     */
    private static GPCAntiAddictionResult antiAddiction(PaymentService service, int pcId, double single, double monthly,
                                                        String currency) throws Exception {
        final AtomicReference<GPCException> exception = new AtomicReference<>();
        final AtomicReference<GPCAntiAddictionResult> answer = new AtomicReference<>();
        service.antiAddiction("sso-1", pcId, "android", single, 0, monthly, currency, new GPCPaymentAntiAddictionResultListener() {
            @Override
            public void onComplete(GPCException e, GPCAntiAddictionResult result) {
                answer.set(result);
                exception.set(e);
            }
        });
        PaymentTestSupport.await(() -> exception.get() != null);
        assertTrue(exception.get().isNone());
        return answer.get();
    }

    @Test
    public void theMonthlyQuotaLimitsAPurchaseThatWouldPassIt() throws Exception {
        PaymentTestSupport.start();
        PaymentService service = PaymentFactory.getPaymentService();

        GPCPaymentLimitStateResult free = limitState(service, 1001, 5.0);
        assertFalse(free.isLimit());
        assertEquals(GPCPaymentPurchaseLimitation.GPCPaymentPurchaseLimitationNone, free.getLimitation());

        GPCPaymentLimitStateResult limited = limitState(service, 1002, 4.0);
        assertTrue(limited.isLimit());
        assertEquals(GPCPaymentPurchaseLimitation.GPCPaymentPurchaseLimitationRunOutOfQuota, limited.getLimitation());
        // The first limiting entry wins: a limit held for the user comes before the quota's.
        PaymentRoutes.holdLimit(USER, PaymentRoutes.LIMIT_USER, true, "blocked by support");
        GPCPaymentLimitStateResult held = limitState(service, 1002, 4.0);
        // The message comes from the held user limit, not from the quota.
        assertEquals(GPCPaymentPurchaseLimitation.GPCPaymentPurchaseLimitationUser, held.getLimitation());
        assertEquals("blocked by support", held.getMessage());
    }

    @Test
    public void theLimitsOfTheItemsLoadAddUpToOneMask() throws Exception {
        PaymentTestSupport.start();
        PaymentRoutes.holdLimit(USER, PaymentRoutes.LIMIT_USER, true, "user");
        PaymentRoutes.holdLimit(USER, PaymentRoutes.LIMIT_DEVICE, true, "device");
        // A limit held with false does not count, so the expected mask below is only the user and
        // device values ORed together.
        PaymentRoutes.holdLimit(USER, PaymentRoutes.LIMIT_QUOTA, false, "");
        final AtomicReference<GPCGameItemAndUserLimit> loaded = new AtomicReference<>();
        // The listener fails on a cached answer, so this result must come from the server.
        PaymentFactory.getPaymentService().loadItemsAndUserLimit(USER, "android", "", true, new PaymentItemsAndUserLimitListener() {
            @Override
            public void onPaymentItemsLoadFinished(GPCException e, GPCGameItemAndUserLimit result) {
                loaded.set(result);
            }

            @Override
            public void onPaymentItemsLoadFinishedWithCache(GPCException e, GPCGameItemAndUserLimit result) {
                throw new AssertionError("not from the cache");
            }
        });
        PaymentTestSupport.await(() -> loaded.get() != null);

        assertEquals(GPCPaymentPurchaseLimitation.GPCPaymentPurchaseLimitationUser.getValue()
                | GPCPaymentPurchaseLimitation.GPCPaymentPurchaseLimitationDevice.getValue(), loaded.get().getPurchaseLimit());
        // Three one-time items and two subscriptions, five in all, the same count
        // GPCPayment.loadItems gives for this catalogue.
        assertEquals(3, loaded.get().getGameItems().size());
        assertEquals(2, loaded.get().getSubscriptionItems().size());
    }

    @Test
    public void antiAddictionRestrictsAPurchaseOverAQuota() throws Exception {
        PaymentTestSupport.start();
        PaymentService service = PaymentFactory.getPaymentService();

        // The same single quota of 1.0 passes 1001 and restricts 1002, so the answer depends on
        // the item checked.
        assertFalse(antiAddiction(service, 1001, 1.0, 0, "USD").isRestricted());
        GPCAntiAddictionResult single = antiAddiction(service, 1002, 1.0, 0, "USD");
        assertTrue(single.isRestricted());
        assertEquals("The purchase passes the single quota.", single.getMessage());
        // Quotas count in the currency asked: 800 yen pass a monthly quota of 500.
        assertTrue(antiAddiction(service, 1002, 0, 500, "JPY").isRestricted());
    }
}
