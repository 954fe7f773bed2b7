/*
 * Every call reaches the wrapped object through invoke(), which looks up a public method by name
 * and exact parameter types on each call and rethrows what that method throws. init registers one
 * IRepaymentListener, and only while not initialized. All six of its callbacks go through tell(),
 * which turns the exception into a code and the item into its id for whichever page listener is
 * set at that moment. release() calls the object's destroy and clears the listener, so a later
 * init sets a new listener and registers again.
 */
package com.garbelix.tsh.bridge;

import android.app.Activity;
import android.content.Intent;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.tsh.pay.bean.GPCProduct;
import com.garbelix.tsh.pay.bean.GPCRepaymentItem;
import com.garbelix.tsh.pay.flow.listener.IQueryRepaymentProductsListener;
import com.garbelix.tsh.pay.flow.listener.IRepaymentListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Bridges a registered repayment object (tsh.pay.Repayment or any class with its methods) to the
 * page: its methods are found by name and parameter types, and its listener events are passed on
 * as events with error codes.
 */
public class RepaymentV3 implements IBridgeRepayment {
    private static final String TAG = "RepaymentV3";

    /**
     * Event names sent to the page listener, one for each IRepaymentListener callback registered
     * in init.
     */
    public static final String EVENT_PURCHASING = "purchasing";
    public static final String EVENT_PURCHASED = "purchased";
    public static final String EVENT_FINISHED = "finished";
    public static final String EVENT_PURCHASE_FAILED = "purchase_failed";
    public static final String EVENT_GATEWAY_FAILED = "gateway_failed";
    public static final String EVENT_REPAYMENT_FAILED = "repayment_failed";

    /**
     * Needs no interface, only public methods with the names and parameter types that the invoke()
     * calls pass.
     */
    private final Object repayment;
    /**
     * Set by every init call and cleared by release(); tell() reads it when an event arrives, so
     * events go to the latest page listener.
     */
    private OnBridgeRepaymentInitListener listener;
    /**
     * Keeps a second IRepaymentListener from being registered, and keeps destroy from being called
     * on an object that was never initialized.
     */
    private boolean initialized;

    public RepaymentV3(Object repayment) {
        this.repayment = repayment;
    }

    @Override
    public void init(Activity activity, OnBridgeRepaymentInitListener listener) {
        // The listener is replaced even when already initialized, so a second init only redirects
        // events and does not initialize the object again.
        this.listener = listener;
        if (initialized) {
            return;
        }
        // The types must match the declared parameters exactly, since getMethod accepts no subtype
        // or supertype, so the object needs initialize(Activity, IRepaymentListener) as declared.
        invoke("initialize", new Class<?>[]{Activity.class, IRepaymentListener.class}, activity, new IRepaymentListener() {
            @Override
            public void onTransactionPurchaseFailed(GPCException e, GPCRepaymentItem item) {
                tell(EVENT_PURCHASE_FAILED, e, item);
            }

            @Override
            public void onGatewayFailed(GPCException e, GPCRepaymentItem item) {
                tell(EVENT_GATEWAY_FAILED, e, item);
            }

            @Override
            public void onTransactionPurchaseFinished(GPCException e, GPCRepaymentItem item) {
                tell(EVENT_FINISHED, e, item);
            }

            @Override
            public void onRepaymentFailed(GPCException e, GPCRepaymentItem item) {
                tell(EVENT_REPAYMENT_FAILED, e, item);
            }

            @Override
            public void onTransactionPurchasePurchased(GPCException e, GPCRepaymentItem item) {
                tell(EVENT_PURCHASED, e, item);
            }

            @Override
            public void onTransactionPurchasePurchasing(GPCException e, GPCRepaymentItem item) {
                tell(EVENT_PURCHASING, e, item);
            }
        });
        // Set only after initialize returned normally; when it throws, the flag stays false and
        // the next init tries again.
        initialized = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The boolean that IRepayment's onActivityResult returns is dropped here.
        invoke("onActivityResult", new Class<?>[]{int.class, int.class, Intent.class}, requestCode, resultCode, data);
    }

    @Override
    public void queryProducts(final OnQueryProductsResultListener listener) {
        // The result goes to the listener given here, not the one from init, so release() does not
        // cut it off.
        invoke("queryProducts", new Class<?>[]{IQueryRepaymentProductsListener.class}, new IQueryRepaymentProductsListener() {
            @Override
            public void onQueried(GPCException e, boolean hasPurchase, List<GPCProduct> products) {
                // A null or none exception becomes "" and any other exception its code;
                // hasPurchase and products pass through unchanged.
                listener.onQueryProductsResult(code(e), hasPurchase, products);
            }
        });
    }

    @Override
    public void repay(String cpProductId) {
        // The page's product id is wrapped in a GPCRepaymentItem; tell() reports the item's id as
        // productId when the object's callbacks pass it back.
        invoke("repay", new Class<?>[]{GPCRepaymentItem.class}, new GPCRepaymentItem(cpProductId));
    }

    /**
     * Destroys the repayment's store clients; init starts it again.
     */
    @Override
    public void release() {
        // destroy is called only on an initialized object, so a second release() or destroy() only
        // clears the listener.
        if (initialized) {
            initialized = false;
            invoke("destroy", new Class<?>[0]);
        }
        // Cleared even when not initialized; callbacks that still arrive afterwards find no
        // listener in tell() and are dropped.
        listener = null;
    }

    @Override
    public void destroy() {
        release();
    }

    private void tell(String event, GPCException e, GPCRepaymentItem item) {
        // The field is read once into a local, so a release() between the null check and the call
        // cannot make it null in between.
        OnBridgeRepaymentInitListener current = listener;
        if (current != null) {
            // A null item becomes a null productId instead of an exception.
            current.onRepaymentEvent(event, code(e), item == null ? null : item.id);
        }
    }

    private static String code(GPCException e) {
        // Null and isNone() both give "", so "" always means success to the page.
        return e == null || e.isNone() ? "" : e.getCode();
    }

    /**
     * Exceptions of the called method are thrown on as they are; RepaymentModule catches them.
     */
    private Object invoke(String name, Class<?>[] types, Object... args) {
        try {
            // getMethod finds public methods only, inherited ones included; the lookup is repeated
            // on every call and not cached.
            Method method = repayment.getClass().getMethod(name, types);
            return method.invoke(repayment, args);
        } catch (InvocationTargetException e) {
            // The called method's own exception is unwrapped: a RuntimeException is rethrown as it
            // is, and a checked exception or an Error is wrapped in IllegalStateException.
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            // A missing or inaccessible method is logged with the object's class name and then
            // thrown as IllegalStateException, so a mismatched repayment object fails on its first
            // call.
            LogUtils.e(TAG, repayment.getClass().getName() + " has no usable " + name, e);
            throw new IllegalStateException(e);
        }
    }
}
