package com.syvitia.bzbee.magiccarddeluxe;

import android.content.Context;
import android.util.Log;

import com.garbelix.util.DeviceUtil;

/**
 * What the game looks up once at start, off the main thread: the device's advertising id
 * (m_adid; "" while unknown or when the device gives none).
 */
public class Initializer {
    private static final String TAG = "Initializer";

    private static Initializer s_Instance;

    /**
     * Volatile, so the game thread sees the value the worker thread writes.
     */
    public volatile String m_adid = "";

    public static synchronized Initializer getInstance() {
        if (s_Instance == null) {
            s_Instance = new Initializer();
        }
        return s_Instance;
    }

    /**
     * Each call starts another lookup, and the last to finish wins.
     */
    public void initialize(Context context) {
        final Context appContext = context.getApplicationContext();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String adid = DeviceUtil.getAdvertisingId(appContext);
                // Null becomes "", so readers never need a null check.
                m_adid = adid == null ? "" : adid;
                Log.d(TAG, "adid:" + m_adid);
            }
        }, TAG);
        // A daemon thread, so a slow lookup does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }
}
