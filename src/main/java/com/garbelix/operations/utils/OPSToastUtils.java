/*
 * Shows short toasts from any thread through a single lazily created shared instance. init must be
 * called first: it builds one Toast that every later message reuses by changing its text, so a new
 * message replaces the one on screen. show checks the calling thread and posts to the main looper
 * when it is off the UI thread. Before init, messages are dropped with a warning.
 */
package com.garbelix.operations.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class OPSToastUtils {

    private static final String TAG = "OPSToastUtils";
    private static OPSToastUtils instance;

    private Toast toast;
    private boolean isInited = false;
    /**
     * Bound to the main looper when the instance is built, so posted messages run on the UI thread
     * whichever thread created the singleton.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized OPSToastUtils sharedInstance() {
        if (instance == null) {
            instance = new OPSToastUtils();
        }
        return instance;
    }

    private void showMessage(String msg) {
        if (isInited) {
            toast.setText(msg);
            toast.show();
        } else {
            LogUtils.w(TAG, "Not Initialized");
        }
    }

    public void init(Application application) {
        // A Toast created from the Application context is not tied to one activity. Calling init
        // again replaces the reused toast.
        toast = Toast.makeText(application, "", Toast.LENGTH_SHORT);
        isInited = true;
    }

    public void show(final String msg) {
        // Toast calls here must run on the main thread. From a worker thread the message is
        // posted; on the UI thread it is shown at once.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    showMessage(msg);
                }
            });
        } else {
            showMessage(msg);
        }
    }

    public void init(Activity context) {
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        isInited = true;
    }

    private void showMessage(int resid) {
        if (isInited) {
            // resid is a string resource id, resolved by Toast.setText(int).
            toast.setText(resid);
            toast.show();
        } else {
            LogUtils.w(TAG, "Not Initialized");
        }
    }

    public void show(final int msg) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    showMessage(msg);
                }
            });
        } else {
            showMessage(msg);
        }
    }
}
