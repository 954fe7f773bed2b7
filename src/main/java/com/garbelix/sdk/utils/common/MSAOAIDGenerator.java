/*
 * Obtains an OAID from the MSA identifier SDK through MdidSdkHelper, turning its callback into a
 * blocking call with a timeout. fetchMsa starts the SDK with a listener that puts the ID into a
 * queue, logs any non-zero init code, and then waits on the queue for up to the configured time.
 * generate wraps fetchMsa and returns just the ID string. Empty IDs, timeouts and exceptions all
 * come back as null, and the calling thread may wait for the whole timeout.
 */
package com.garbelix.sdk.utils.common;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.garbelix.sdk.utils.common.eventcollection.SDKEventHelper;
import com.garbelix.util.LogUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MSAOAIDGenerator implements OAIDGenerator {
    private static final String TAG = "MSAOAIDGenerator";
    /**
     * Passed negated as InitSdk's second argument.
     */
    private boolean isDebug;
    private long timeout;
    private TimeUnit unit;

    /**
     * Info objects built by fetchMsa always have a null lat.
     */
    public static class Info {
        private final Boolean lat;
        private final String id;

        public Info(String id, Boolean lat) {
            this.id = id;
            this.lat = lat;
        }

        public String getId() {
            return id;
        }

        public Boolean getLat() {
            return lat;
        }

        public Info(String id) {
            this(id, null);
        }
    }

    public MSAOAIDGenerator(boolean isDebug, long timeout, TimeUnit unit) {
        this.isDebug = isDebug;
        this.timeout = timeout;
        this.unit = unit;
    }

    public Info fetchMsa(Context ctx) {
        try {
            long startTime = System.currentTimeMillis();
            // The queue hands the ID from the SDK callback, which may run on another thread, to
            // the waiting caller.
            final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
            int err = MdidSdkHelper.InitSdk(ctx, !isDebug, new IIdentifierListener() {
                @Override
                public void OnSupport(boolean supported, IdSupplier idSupplier) {
                    try {
                        String ret;
                        // A null supplier yields "", which fetchMsa treats as no ID.
                        if (idSupplier == null) {
                            ret = "";
                        } else {
                            ret = idSupplier.getOAID();
                        }
                        LogUtils.d(TAG, "result:" + ret);
                        long used = System.currentTimeMillis() - startTime;
                        // The time from the start of fetchMsa to the callback is reported as an
                        // event before the ID is queued.
                        SDKEventHelper.Companion.logGenerateOAIDTimeEvent(used);
                        queue.offer(ret);
                    } catch (Throwable t) {
                        LogUtils.e(TAG, "", t);
                    }
                }
            });

            // Non-zero codes are only logged and the method still waits on the queue, so with no
            // callback the caller waits the full timeout.
            if (err != 0) {
                String message;
                switch (err) {
                    case 1008610:
                        message = "Init error begin";
                        break;
                    case 1008611:
                        message = "Unsupported manufacturer";
                        break;
                    case 1008612:
                        message = "Unsupported device";
                        break;
                    case 1008613:
                        message = "Error loading configuration file";
                        break;
                    case 1008614:
                        message = "Callback will be executed in a different thread";
                        break;
                    case 1008615:
                        message = "Reflection call error";
                        break;
                    default:
                        message = String.valueOf(err);
                        break;
                }
                LogUtils.w(TAG, "error:" + message);
            }

            // poll returns null on timeout, and both null and "" lead to a null result.
            String result = queue.poll(timeout, unit);
            if (TextUtils.isEmpty(result)) {
                return null;
            }
            return new Info(result);
        } catch (Throwable t) {
            LogUtils.e(TAG, "", t);
            return null;
        }
    }

    @Override
    public String generate(Context ctx) {
        try {
            long startTime = System.currentTimeMillis();
            Info msaInfo;
            // isAvailableAtRuntime always returns true, so fetchMsa always runs here.
            if (isAvailableAtRuntime()) {
                msaInfo = fetchMsa(ctx);
            } else {
                msaInfo = null;
            }
            // The elapsed time logged here includes the queue wait.
            LogUtils.d(TAG, "Fetch " + (System.currentTimeMillis() - startTime) + " ms");
            if (msaInfo == null) {
                return null;
            }
            return msaInfo.getId();
        } catch (Throwable t) {
            LogUtils.e(TAG, "", t);
            return null;
        }
    }

    public static boolean isAvailableAtRuntime() {
        return true;
    }
}
