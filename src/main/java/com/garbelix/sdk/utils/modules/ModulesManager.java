package com.garbelix.sdk.utils.modules;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.eventcollection.internal.EventHub;
import com.garbelix.sdk.i18n.GPCI18NHelper;
import com.garbelix.sdk.notification.GPCNotificationCenter;
import com.garbelix.sdk.service.helper.prefixengine.ServiceURLBuilderManager;
import com.garbelix.sdk.utils.common.GPCAppProfile;
import com.garbelix.sdk.utils.factory.ServiceFactory;
import com.garbelix.sdk.utils.modules.familyurl.LocalConfigManager;
import com.garbelix.sdk.utils.modules.legacytask.LegacyTaskPersistence;
import com.garbelix.sdk.utils.modules.share.InternalShareModule;
import com.garbelix.sdk.utils.modules.urlsph.URLGeneratorModule;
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

    /**
     * The application context, so no Activity is held for the life of the process.
     */
    private static Context sContext;
    /**
     * Set by the init thread and read from any thread.
     */
    private static volatile boolean sInited = false;
    private static GPCNotificationCenter sNotificationCenter = new GPCNotificationCenter();
    /**
     * These two are not final because each restart replaces them. Fetch them through the getters
     * instead of keeping them.
     */
    private static DataCenterModule sDataCenterModule = new DataCenterModule();
    private static DeviceIdModule sDeviceIdModule = new DeviceIdModule();
    /**
     * These live for the whole process. A restart calls onDestroy on those in the list but makes
     * no new ones.
     */
    private static final InternalShareModule sShareModule = new InternalShareModule();
    private static final URLGeneratorModule sURLGeneratorModule = new URLGeneratorModule();
    private static final EventHub sEventHub = new EventHub();
    private static final ServiceFactory sServiceFactory = new ServiceFactory();
    private static final PathModule sPathModule = new PathModule();
    private static final CacheModule sCacheModule = new CacheModule();
    private static LocalConfigManager sLocalConfigManager;
    private static ServiceURLBuilderManager sServiceURLBuilderManager;
    /**
     * The init thread compares against this to tell whether a later start has replaced its list.
     */
    private static volatile List<Module> sModules;

    /**
     * Synchronized, so two inits never interleave. A background thread from an earlier init may
     * still be running, though.
     */
    public static synchronized void init(Context context, GPCConfiguration configuration) {
        if (sModules != null) {
            for (Module module : sModules) {
                // The notification center lives as long as the process, so that what the app
                // observes stays observed.
                if (module != sNotificationCenter) {
                    module.onDestroy();
                }
            }
            // Reset before the new modules are made, so isInited stays false for the whole
            // restart.
            sInited = false;
            sDataCenterModule = new DataCenterModule();
            sDeviceIdModule = new DeviceIdModule();
        }
        sContext = context.getApplicationContext();
        // The configuration is set before any onPreInit, and before anything reads the game id
        // from it.
        GPCConfigurationManager.sharedInstance().setConfiguration(configuration);
        GPCI18NHelper.init(sContext, configuration.getGameId());
        sLocalConfigManager = new LocalConfigManager(sContext);
        // It reads the context as it is made, so it is made after the context is set.
        sServiceURLBuilderManager = new ServiceURLBuilderManager();
        // This list order is the order of every phase. ServerTimeModule is a shared instance and
        // the same on every start.
        final List<Module> modules = Arrays.asList(sNotificationCenter, sDataCenterModule, sDeviceIdModule,
                new ConfigurationSyncModule(), sShareModule, sURLGeneratorModule, ServerTimeModule.sharedInstance(),
                sServiceURLBuilderManager, sEventHub, new MiscModule(), new DynamicModule());
        sModules = modules;
        for (Module module : modules) {
            module.onPreInit(sContext, configuration);
        }
        // Runs after every onPreInit and before any background phase.
        new GPCAppProfile(sContext).initialize();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A later start destroys these modules: from then on this thread leaves them alone.
                for (Module module : modules) {
                    // The check comes before each call, so a call already running is not stopped.
                    if (sModules == modules) {
                        module.onAsyncInit();
                    }
                }
                for (Module module : modules) {
                    if (sModules == modules) {
                        module.onDelayedInit();
                    }
                }
                for (Module module : modules) {
                    if (sModules == modules) {
                        module.onInitFinish();
                    }
                }
                // The check and the set share init's lock, so a new start cannot come between them
                // and be marked up by this old thread.
                synchronized (ModulesManager.class) {
                    // Only the thread of the latest start marks the SDK up.
                    if (sModules != modules) {
                        return;
                    }
                    sInited = true;
                }
                LogUtils.i(TAG, "modules initialized");
                // The tasks saved while the SDK was not up go to the modules now, on the main thread
                // where the notification center is used.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        new LegacyTaskPersistence(sContext).process(sNotificationCenter);
                    }
                });
            }
        }, TAG);
        // Daemon, so this thread does not hold off the VM's exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The started module of this class, or null.
     */
    public static <T> T module(Class<T> moduleClass) {
        // Read once, so a concurrent init cannot mix two lists. Null before the first init.
        List<Module> modules = sModules;
        if (modules != null) {
            for (Module module : modules) {
                if (moduleClass.isInstance(module)) {
                    return moduleClass.cast(module);
                }
            }
        }
        return null;
    }

    /**
     * Null before the first init.
     */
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

    /**
     * Tells the started modules that the logged-in user changed (the session manager calls it).
     */
    public static void dispatchUserIdChange(String oldId, String newId) {
        // This reaches the modules before isInited is true, as soon as init has set the list.
        List<Module> modules = sModules;
        if (modules != null) {
            for (Module module : modules) {
                module.onUserIdChange(oldId, newId);
            }
        }
    }

    /**
     * Tells the started modules that the session changed (the session manager calls it).
     */
    public static void dispatchSessionIdChange(String oldId, String newId) {
        List<Module> modules = sModules;
        if (modules != null) {
            for (Module module : modules) {
                // DataCenterModule records the new session id from this call.
                module.onSessionIdChange(oldId, newId);
            }
        }
    }

    public static ServiceFactory serviceFactory() {
        return sServiceFactory;
    }

    /**
     * The family's servers as the app's settings name them.
     */
    public static LocalConfigManager getLocalConfigManager() {
        // Null before the first init.
        return sLocalConfigManager;
    }

    /**
     * The server lists (prefixes) of the services, as the primary app config gives them.
     */
    public static ServiceURLBuilderManager serviceURLBuilderManager() {
        // Null before the first init; each restart makes a new one.
        return sServiceURLBuilderManager;
    }

    public static InternalShareModule shareModule() {
        return sShareModule;
    }

    public static URLGeneratorModule urlGeneratorModule() {
        return sURLGeneratorModule;
    }

    public static PathModule pathModule() {
        return sPathModule;
    }

    public static CacheModule cacheModule() {
        return sCacheModule;
    }

    /**
     * The event collection's clients, as the last primary app config made them.
     */
    public static EventHub eventHub() {
        return sEventHub;
    }
}
