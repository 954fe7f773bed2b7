package com.garbelix.operations.migrate.utils.modules;

import android.content.Context;

import com.garbelix.operations.helper.GPCSyncConfigrationReceiver;
import com.garbelix.operations.migrate.Configuration;
import com.garbelix.operations.migrate.familyurl.FamilyUrlManager;
import com.garbelix.operations.migrate.notification.NotificationCenter;
import com.garbelix.operations.migrate.service.helper.prefixengine.ServiceURLBuilderManager;
import com.garbelix.operations.utils.LogUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Creates the operations SDK's modules and drives them through their start (onPreInit,
 * onAsyncInit, onInitFinish, in order, on the caller's thread), and listens for the configuration
 * the main SDK relays. Starting again destroys the modules of the last start first.
 */
public class ModulesManager {

    private static final String TAG = "ModulesManager";

    private static Context sContext;
    private static NotificationCenter sNotificationCenter = new NotificationCenter();
    private static FamilyUrlManager sFamilyUrlManager = new FamilyUrlManager();
    private static ServiceURLBuilderManager sServiceURLBuilderManager = new ServiceURLBuilderManager();
    private static List<Module> sModules;
    private static final GPCSyncConfigrationReceiver sSyncReceiver = new GPCSyncConfigrationReceiver();

    public static synchronized void init(Context context, Configuration configuration) {
        if (sModules != null) {
            for (Module module : sModules) {
                // The notification center lives as long as the process, so that what the app
                // observes stays observed.
                if (module != sNotificationCenter) {
                    module.onDestroy();
                }
            }
            try {
                sContext.unregisterReceiver(sSyncReceiver);
            } catch (IllegalArgumentException e) {
                // The context no longer holds the receiver (e.g. it was torn down): nothing to stop.
                LogUtils.w(TAG, "sync receiver was not registered.");
            }
            sFamilyUrlManager = new FamilyUrlManager();
            sServiceURLBuilderManager = new ServiceURLBuilderManager();
        }
        sContext = context.getApplicationContext();
        sModules = Arrays.asList(sNotificationCenter, sFamilyUrlManager, sServiceURLBuilderManager);
        for (Module module : sModules) {
            module.onPreInit(sContext, configuration);
        }
        for (Module module : sModules) {
            module.onAsyncInit();
        }
        for (Module module : sModules) {
            module.onInitFinish();
        }
        GPCSyncConfigrationReceiver.register(sContext, sSyncReceiver);
        LogUtils.i(TAG, "modules initialized");
    }

    public static Context getContext() {
        return sContext;
    }

    public static NotificationCenter notificationCenter() {
        return sNotificationCenter;
    }

    public static FamilyUrlManager getFamilyUrlManager() {
        return sFamilyUrlManager;
    }

    /**
     * The API gateway server lists and the URL builder made from them.
     */
    public static ServiceURLBuilderManager serviceURLBuilderManager() {
        return sServiceURLBuilderManager;
    }
}
