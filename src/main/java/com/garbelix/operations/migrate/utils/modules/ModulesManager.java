package com.garbelix.operations.migrate.utils.modules;

import android.content.Context;

import com.garbelix.operations.helper.GPCSyncConfigrationReceiver;
import com.garbelix.operations.migrate.Configuration;
import com.garbelix.operations.migrate.familyurl.FamilyUrlManager;
import com.garbelix.operations.migrate.notification.NotificationCenter;
import com.garbelix.operations.migrate.preenv.PreDebugConfigManager;
import com.garbelix.operations.migrate.service.helper.prefixengine.ServiceURLBuilderManager;
import com.garbelix.operations.migrate.utils.factory.Factory;
import com.garbelix.operations.migrate.utils.factory.ServiceFactory;
import com.garbelix.operations.migrate.utils.modules.log.LogModule;
import com.garbelix.operations.migrate.utils.share.InternalShareModule;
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
    private static Configuration sConfiguration;
    private static NotificationCenter sNotificationCenter = new NotificationCenter();
    private static PathModule sPathModule = new PathModule();
    private static FamilyUrlManager sFamilyUrlManager = new FamilyUrlManager();
    private static ServiceURLBuilderManager sServiceURLBuilderManager = new ServiceURLBuilderManager();
    private static LogModule sLogModule = new LogModule();
    private static PreDebugConfigManager sPreDebugConfigManager = new PreDebugConfigManager();
    private static InternalShareModule sInternalShareModule;
    private static List<Module> sModules;
    private static final GPCSyncConfigrationReceiver sSyncReceiver = new GPCSyncConfigrationReceiver();

    /**
     * Synchronized so two starts cannot destroy and rebuild the modules at the same time. The
     * getters read without the lock.
     */
    public static synchronized void init(Context context, Configuration configuration) {
        // Non-null only after an earlier start, whose modules are torn down first.
        if (sModules != null) {
            for (Module module : sModules) {
                // The notification center lives as long as the process, so that what the app
                // observes stays observed.
                if (module != sNotificationCenter) {
                    module.onDestroy();
                }
            }
            try {
                // sContext is set whenever sModules is, so it is not null here.
                sContext.unregisterReceiver(sSyncReceiver);
            } catch (IllegalArgumentException e) {
                // The context no longer holds the receiver (e.g. it was torn down): nothing to stop.
                LogUtils.w(TAG, "sync receiver was not registered.");
            }
            // Fresh modules replace the destroyed ones. The notification center and the sync
            // receiver carry over.
            sPathModule = new PathModule();
            sFamilyUrlManager = new FamilyUrlManager();
            sServiceURLBuilderManager = new ServiceURLBuilderManager();
            sLogModule = new LogModule();
            sPreDebugConfigManager = new PreDebugConfigManager();
        }
        // The application context, so these statics hold no Activity.
        sContext = context.getApplicationContext();
        sConfiguration = configuration;
        // The share module's downloader takes its client from the service factory when it is
        // made, so it is made once the context is known.
        sInternalShareModule = new InternalShareModule();
        // Order matters: within each phase a module may rely on the ones before it having finished
        // that phase.
        sModules = Arrays.asList(sNotificationCenter, sPathModule, sFamilyUrlManager, sServiceURLBuilderManager,
                sLogModule, sPreDebugConfigManager, sInternalShareModule);
        for (Module module : sModules) {
            module.onPreInit(sContext, configuration);
        }
        // Despite its name, this runs on the caller's thread, after every module's onPreInit.
        for (Module module : sModules) {
            module.onAsyncInit();
        }
        for (Module module : sModules) {
            module.onInitFinish();
        }
        // Registered after the modules are up, so a relayed configuration finds them started.
        GPCSyncConfigrationReceiver.register(sContext, sSyncReceiver);
        LogUtils.i(TAG, "modules initialized");
    }

    /**
     * Null until the first start.
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * The configuration of the last start; its secret key is filled from the family
     * configuration when it had none.
     */
    public static Configuration configuration() {
        return sConfiguration;
    }

    public static NotificationCenter notificationCenter() {
        return sNotificationCenter;
    }

    public static PathModule pathModule() {
        return sPathModule;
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

    public static ServiceFactory serviceFactory() {
        return Factory.serviceFactory();
    }

    /**
     * The profiling settings of the primary app config.
     */
    public static LogModule logModule() {
        return sLogModule;
    }

    /**
     * The pre-debug settings a tester put on the device, if any.
     */
    public static PreDebugConfigManager preDebugConfigManager() {
        return sPreDebugConfigManager;
    }

    public static InternalShareModule internalShareModule() {
        return sInternalShareModule;
    }
}
