package com.garbelix.sdk.utils.modules;

import android.content.Context;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.i18n.GPCI18NHelper;
import com.garbelix.sdk.notification.GPCNotificationCenter;
import com.garbelix.sdk.utils.common.GPCAppProfile;
import com.garbelix.util.LogUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Creates the SDK's modules and drives them through their start: onPreInit on the caller's
 * thread, then the app profile's first start, then onAsyncInit, onDelayedInit and onInitFinish on a background thread, after which
 * isInited is true. Starting again destroys the modules of the last start first.
 */
public class ModulesManager {
    private static final String TAG = "ModulesManager";

    private static Context sContext;
    private static volatile boolean sInited = false;
    private static GPCNotificationCenter sNotificationCenter = new GPCNotificationCenter();
    private static DataCenterModule sDataCenterModule = new DataCenterModule();
    private static DeviceIdModule sDeviceIdModule = new DeviceIdModule();
    private static List<Module> sModules;

    public static synchronized void init(Context context, GPCConfiguration configuration) {
        if (sModules != null) {
            for (Module module : sModules) {
                // The notification center lives as long as the process, so that what the app
                // observes stays observed.
                if (module != sNotificationCenter) {
                    module.onDestroy();
                }
            }
            sInited = false;
            sDataCenterModule = new DataCenterModule();
            sDeviceIdModule = new DeviceIdModule();
        }
        sContext = context.getApplicationContext();
        GPCConfigurationManager.sharedInstance().setConfiguration(configuration);
        GPCI18NHelper.init(sContext, configuration.getGameId());
        final List<Module> modules = Arrays.asList(sNotificationCenter, sDataCenterModule, sDeviceIdModule,
                new ConfigurationSyncModule());
        sModules = modules;
        for (Module module : modules) {
            module.onPreInit(sContext, configuration);
        }
        new GPCAppProfile(sContext).initialize();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (Module module : modules) {
                    module.onAsyncInit();
                }
                for (Module module : modules) {
                    module.onDelayedInit();
                }
                for (Module module : modules) {
                    module.onInitFinish();
                }
                sInited = true;
                LogUtils.i(TAG, "modules initialized");
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean isInited() {
        return sInited;
    }

    public static GPCNotificationCenter notificationCenter() {
        return sNotificationCenter;
    }

    public static DataCenterModule dataCenterModule() {
        return sDataCenterModule;
    }

    public static DeviceIdModule deviceIdModule() {
        return sDeviceIdModule;
    }
}
