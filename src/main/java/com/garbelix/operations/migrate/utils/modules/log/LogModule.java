/*
 * Keeps the current Profiling settings for logging and replaces them when the primary app config
 * is loaded. onPreInit marks logging as initialised and subscribes an observer to
 * primary_app_config_notification; onDestroy unsubscribes it. While subscribed, the observer
 * parses the config's metadata into a new Profiling. On an IGX id change, the module posts an
 * upload_vip_log notification carrying the flow log's vip list, but only when the flow log is open
 * and that list is non-empty.
 */
package com.garbelix.operations.migrate.utils.modules.log;

import android.content.Context;

import com.garbelix.operations.migrate.Configuration;
import com.garbelix.operations.migrate.notification.Notification;
import com.garbelix.operations.migrate.notification.NotificationCenter;
import com.garbelix.operations.migrate.notification.bean.LoadedPrimaryAppConfigEvent;
import com.garbelix.operations.migrate.utils.Log;
import com.garbelix.operations.migrate.utils.modules.Module;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.operations.migrate.utils.modules.log.bean.FlowLog;
import com.garbelix.operations.migrate.utils.modules.log.bean.Profiling;
import com.garbelix.operations.migrate.utils.modules.log.bean.RemoteApi;

public class LogModule implements Module {

    public static final String TAG = "LogModule";

    /**
     * Static, so every LogModule instance shares it; once set, only setIsLogInit resets it.
     */
    protected static boolean isLogInit = false;
    protected static boolean sIsAddLogbackAdapter = true;
    protected Profiling profiling;

    /**
     * Starts with default settings in which the flow log and remote API are both open, so
     * onIGXIdChange can read them before any config arrives.
     */
    public LogModule() {
        profiling = new Profiling();
        FlowLog flowLog = new FlowLog();
        RemoteApi remoteApi = new RemoteApi();
        profiling.setFlowLog(flowLog);
        profiling.setRemoteApi(remoteApi);
    }

    public static void setIsLogInit(boolean isLogInit) {
        LogModule.isLogInit = isLogInit;
    }

    public static void setShadowIsAddLogbackAdapter(boolean isAddLogbackAdapter) {
        LogModule.sIsAddLogbackAdapter = isAddLogbackAdapter;
    }

    public synchronized Profiling getProfiling() {
        return profiling;
    }

    @Override
    public void onAsyncInit() {

    }

    @Override
    public void onDestroy() {
        ModulesManager.notificationCenter().removeObserver("primary_app_config_notification", observer);
    }

    @Override
    public void onGameIdChange(String oldGameId, String newGameId) {

    }

    @Override
    public void onIGXIdChange(String oldIGXId, String newIgxId) {
        // Example: metadata with flow_log off 0 and vips ["a"] posts a notification, while off 1,
        // a missing vips key or an empty list only logs.
        if (profiling.getFlowLog().isOpen()
                && profiling.getFlowLog().getVips() != null
                && profiling.getFlowLog().getVips().size() != 0) {
            Notification notification = new Notification("upload_vip_log", profiling.getFlowLog().getVips());
            ModulesManager.notificationCenter().postNotification(notification);
        } else {
            Log.d(TAG, "should not notify vip log");
        }
    }

    @Override
    public void onInitFinish() {

    }

    @Override
    public void onPreInit(Context context, Configuration configuration) {
        if (!isLogInit) {
            isLogInit = true;
        }

        ModulesManager.notificationCenter().addObserver("primary_app_config_notification", observer);
    }

    @Override
    public void onSessionIdChange(String oldSessionId, String newSessionId) {

    }

    /**
     * Assigns the outer profiling field, so later getProfiling calls see the parsed settings.
     * Profiling.parseFromJson never returns null, so the flow log stays readable in onIGXIdChange.
     */
    protected NotificationCenter.Observer observer = new NotificationCenter.Observer() {
        @Override
        public void onNotification(Notification notification) {
            if (notification != null && notification.getObject() != null) {
                if (notification.getObject() instanceof LoadedPrimaryAppConfigEvent) {
                    Log.d(TAG, "rec Primary AppConfig notify.");

                    LoadedPrimaryAppConfigEvent event = (LoadedPrimaryAppConfigEvent) notification.getObject();
                    String json = event.getPrimaryAppConfig().getMetaData();
                    profiling = Profiling.parseFromJson(json);
                }
            }
        }
    };

    public void setProfiling(Profiling profiling) {
        this.profiling = profiling;
    }
}
