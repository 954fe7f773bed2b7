package com.garbelix.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbelix.sdk.account.AccountTestSupport;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.payment.listener.PaymentAdvanceOrderDataListener;
import com.garbelix.sdk.payment.listener.PaymentItemsOrdersSerialListener;
import com.garbelix.sdk.payment.listener.PaymentOrdersNoListener;
import com.garbelix.sdk.payment.listener.PaymentQRPayListener;
import com.garbelix.sdk.payment.listener.PaymentQRWaitingForPayListener;
import com.garbelix.sdk.payment.service.PaymentService;
import com.garbelix.sdk.payment.service.bean.GPCQRPayResponse;
import com.garbelix.sdk.payment.service.bean.GPCQRWaitingForPayResult;
import com.garbelix.sdk.payment.service.listener.ApprovalAppNotifyListener;
import com.garbelix.sdk.utils.factory.PaymentFactory;
import com.garbelix.standin.PaymentRoutes;
import com.garbelix.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PaymentOrdersTest {
    /**
     * The user that PaymentTestSupport.start logs in, so every order here is asked for that
     * player.
     */
    private static final String USER = PaymentTestSupport.USER_ID;

    /**
     * Collects the answer to an order-number request. The callback writes number before it sets
     * exception, so once await sees the exception, the number is already stored.
     */
    private static final class Serial implements PaymentItemsOrdersSerialListener {
        final AtomicReference<GPCException> exception = new AtomicReference<>();
        String number;

        @Override
        public void onPaymentItemsOrdersSerialFinished(GPCException e, String orderNumber) {
            number = orderNumber;
            exception.set(e);
        }

        /**
         * The wait ends only when a non-null exception arrives. Success must therefore come as an
         * exception object whose isNone() is true, not as null.
         */
        Serial await() throws InterruptedException {
            PaymentTestSupport.await(() -> exception.get() != null);
            return this;
        }
    }

    @Test
    public void eachChannelCreatesItsOrder() throws Exception {
        PaymentTestSupport.start();
        PaymentService service = PaymentFactory.getPaymentService();

        // Holds the order number, the sign and the notify URL, in the order the callback passes
        // them.
        final String[] alipay = new String[3];
        final AtomicReference<GPCException> alipayDone = new AtomicReference<>();
        service.getAlipayOrder(USER, "1001", "alipay", "", "1", "subject=60 Gems", "{\"cha_id\":\"c\"}", new PaymentOrdersNoListener() {
            @Override
            public void onPaymentOrdersNoLoadFinished(GPCException e, String orderNo, String sign, String notifyUrl) {
                alipay[0] = orderNo;
                alipay[1] = sign;
                alipay[2] = notifyUrl;
                alipayDone.set(e);
            }
        });
        // The callback runs on another thread, and the reference also serves as the done flag,
        // because a finished call sets a non-null exception even on success.
        PaymentTestSupport.await(() -> alipayDone.get() != null);
        assertTrue(alipayDone.get().isNone());
        assertTrue(alipay[0].startsWith("ALI"));
        // The sign reaches the game URL-encoded: none of '+', '/' or '=' appears as is, and
        // decoding it gives 44 characters.
        assertFalse(alipay[1].contains("+") || alipay[1].contains("/") || alipay[1].contains("="));
        assertEquals(44, URLDecoder.decode(alipay[1], "UTF-8").length());
        assertEquals(StandInServer.BASE_URL + "/pay/gateway/alipay/notify", alipay[2]);
        List<StandInServer.Request> alipayRequests = StandInServer.received("/pay/gateway/alipay/app/create");
        StandInServer.Request alipayRequest = alipayRequests.get(alipayRequests.size() - 1);
        assertEquals("subject=60 Gems", alipayRequest.headers.get("orderinfo"));
        assertEquals("{\"cha_id\":\"c\"}", alipayRequest.headers.get("payload"));

        final AtomicReference<String> weChat = new AtomicReference<>();
        // The returned data must be JSON that carries a prepay id starting with WX and the item
        // name passed in here.
        service.getWeChatOrder(USER, "1002", "330 Gems", "wechat", "2", "{}", new PaymentAdvanceOrderDataListener() {
            @Override
            public void onPaymentLoadDataFinished(GPCException e, boolean success, String data) {
                assertTrue(success);
                weChat.set(data);
            }
        });
        // weChat stays null until the callback runs, so a non-null value marks the end.
        PaymentTestSupport.await(() -> weChat.get() != null);
        JSONObject weChatData = new JSONObject(weChat.get());
        assertTrue(weChatData.getString("prepay_id").startsWith("WX"));
        assertEquals("330 Gems", weChatData.getString("item_name"));

        // Samsung and RuStore both answer through the same serial listener, and their order
        // numbers carry the channel's prefix, SAM or RUS.
        Serial samsung = new Serial();
        service.getSamsungOrdersSerialNumber(USER, "1001", "{}", samsung);
        assertTrue(samsung.await().number.startsWith("SAM"));
        Serial ruStore = new Serial();
        service.getRustoreOrder(USER, AccountTestSupport.GAME_ID, "1002", "{}", ruStore);
        assertTrue(ruStore.await().number.startsWith("RUS"));
        // An item the game does not sell makes no order.
        Serial unknown = new Serial();
        // The failure arrives as code 12102, and the listener is given no order number, so number
        // stays null.
        service.getSamsungOrdersSerialNumber(USER, "4242", "{}", unknown);
        assertEquals("12102", unknown.await().exception.get().getCode());
        assertNull(unknown.number);
        // A purchase made in a build under review is told to the gateway, which needs its order number.
        assertTrue(approvalNotify(service, "REV-1").isNone());
        // With an empty order number the call fails, and the error carries the readable code
        // 120401-10001.
        assertEquals("120401-10001", approvalNotify(service, "").getReadableUniqueCode());
    }

    /**
     * Sends a review-build purchase notice for USER with the given order number, blocks until the
     * listener answers, and returns its exception. Success is a GPCException whose isNone() is
     * true.
     */
    private static GPCException approvalNotify(PaymentService service, String orderNumber) throws InterruptedException {
        final AtomicReference<GPCException> result = new AtomicReference<>();
        service.getApprovalAppNotify("{\"app\":1}", "", "device-1", "customer-1", orderNumber, USER, new ApprovalAppNotifyListener() {
            @Override
            public void onComplete(GPCException exception) {
                result.set(exception);
            }
        });
        PaymentTestSupport.await(() -> result.get() != null);
        return result.get();
    }

    /**
     * Takes the first answer to a QR payment wait, either a result or an exception, in one
     * reference, so the test can wait on whichever comes.
     */
    private static final class Waiting implements PaymentQRWaitingForPayListener {
        final AtomicReference<Object> answer = new AtomicReference<>();

        @Override
        public void onSuccess(GPCQRWaitingForPayResult result) {
            answer.set(result);
        }

        @Override
        public void onFailed(GPCException exception) {
            answer.set(exception);
        }

        /**
         * Blocks until an answer arrives. If that answer was a failure, the cast throws
         * ClassCastException and the test fails instead of returning false.
         */
        boolean paid() throws InterruptedException {
            PaymentTestSupport.await(() -> answer.get() != null);
            return ((GPCQRWaitingForPayResult) answer.get()).isPaid();
        }
    }

    @Test
    public void aQrCodeOrderIsPaidOnlyWhenThePlayerPays() throws Exception {
        PaymentTestSupport.start();
        PaymentService service = PaymentFactory.getPaymentService();
        final AtomicReference<GPCQRPayResponse> order = new AtomicReference<>();
        service.getWeChatQRPay(USER, "1001", "1", "{}", new PaymentQRPayListener() {
            @Override
            public void onSuccess(GPCQRPayResponse response) {
                order.set(response);
            }

            @Override
            public void onFailed(GPCException exception) {
                throw new AssertionError(exception.toString());
            }
        });
        PaymentTestSupport.await(() -> order.get() != null);
        // sn is the QR order's serial. The code URL is the gateway's QR path followed by it, and
        // both later waits name the order by it.
        String sn = order.get().getSn();
        assertEquals(StandInServer.BASE_URL + "/pay/gateway/qr/" + sn, order.get().getCodeURL());

        // Nobody pays within the second waited.
        Waiting unpaid = new Waiting();
        // Waits at most 1000 ms. No one marks the order paid, so the answer is a result whose
        // isPaid() is false, not a failure.
        service.getWeChatWaitingForQRPay(sn, 1000, unpaid);
        assertFalse(unpaid.paid());

        // The player pays while the gateway waits.
        Waiting paid = new Waiting();
        service.getWeChatWaitingForQRPay(sn, 5000, paid);
        Thread.sleep(300);
        PaymentRoutes.markPaid(sn);
        assertTrue(paid.paid());
        List<StandInServer.Request> waits = StandInServer.received("/pay/gateway/wechat/qrpay/waiting_for_pay");
        // The timeout is passed in milliseconds but sent in seconds: 5000 ms reaches the gateway
        // as "5".
        assertEquals("5", waits.get(waits.size() - 1).form().get("timeout"));
    }
}
