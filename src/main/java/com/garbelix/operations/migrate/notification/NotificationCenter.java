/*
 * Provides a name-keyed observer registry: observers register under a notification name, and
 * postNotification calls each observer registered under that name in registration order. The
 * nested Notification class only holds name constants. Posted objects are of a separate
 * Notification type from this package, which is why that type is written fully qualified. State
 * lives in one HashMap of lists that getObservers exposes and setObservers replaces, and onDestroy
 * empties it.
 */
package com.garbelix.operations.migrate.notification;

import android.content.Context;

import com.garbelix.operations.migrate.Configuration;
import com.garbelix.operations.migrate.utils.Log;
import com.garbelix.operations.migrate.utils.modules.Module;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationCenter implements Module {
    private static final String TAG = "NotificationCenter";
    /**
     * No list holds two observers that are equal, and a name may map to an empty list after its
     * last observer is removed.
     */
    private HashMap<String, ArrayList<Observer>> observers = new HashMap<>();

    public interface Observer {
        void onNotification(com.garbelix.operations.migrate.notification.Notification notification);
    }

    public static class Notification {
        public static final String ADM_TOKEN_REFRESH = "adm_token_refresh";
        public static final String APP_CONFIG_NOTIFICATION_NAME = "app_config_notification";
        public static final String FCM_TOKEN_REFRESH = "fcm_token_refresh";
        public static final String FIRST_LOGIN = "FIRST_LOGIN";
        public static final String FIRST_START_UP = "FIRST_START_UP";
        public static final String GAME_ID_CHANGED = "game_id_changed";
        public static final String GPC_APIGATEWAY_CONFIGRATION_SYNCHRONIZE_V1 = "GPC_APIGATEWAY_CONFIGRATION_SYNCHRONIZE_V1";
        public static final String LEGACY_TASK_FINISH = "legacy_task_finish";
        public static final String LEGACY_TASK_PROCESS = "legacy_task_process";
        public static final String MAIN_ACTIVITY_SETTED = "main_activity_setted";
        public static final String NEW_USER_LOGIN = "new_user_login";
        public static final String PRIMARY_APP_CONFIG_NOTIFICATION_NAME = "primary_app_config_notification";
        public static final String SERVICE_SESSION_HAS_BEEN_EXPIRED = "service_session_has_been_expired";
        public static final String SESSION_HAS_BEEN_EXPIRED = "session_has_been_expired";
        public static final String SESSION_HAS_BEEN_INVALID = "session_has_been_invalid";
        public static final String UPLOAD_VIP_LOG = "upload_vip_log";
    }

    /**
     * Creates the list on the first registration for a name. Adding an observer that is already
     * present does nothing.
     */
    public void addObserver(String name, Observer observer) {
        Log.d(TAG, observer.toString() + " addObserver:" + name);
        if (!this.observers.containsKey(name)) {
            this.observers.put(name, new ArrayList<>());
        }
        if (!this.observers.get(name).contains(observer)) {
            this.observers.get(name).add(observer);
        }
    }

    public void clearObservers(String name) {
        if (this.observers.containsKey(name)) {
            this.observers.remove(name);
        }
    }

    public HashMap<String, ArrayList<Observer>> getObservers() {
        return this.observers;
    }

    @Override
    public void onAsyncInit() {
    }

    @Override
    public void onDestroy() {
        this.observers.clear();
        // Clearing before reassigning also empties the old map for anyone holding the reference
        // returned by getObservers.
        this.observers = new HashMap<>();
    }

    @Override
    public void onGameIdChange(String oldGameId, String newGameId) {
    }

    @Override
    public void onIGXIdChange(String oldIGXId, String newIGXId) {
    }

    @Override
    public void onInitFinish() {
    }

    @Override
    public void onPreInit(Context context, Configuration configuration) {
    }

    @Override
    public void onSessionIdChange(String oldSessionId, String newSessionId) {
    }

    /**
     * A name with no map entry is logged as unknown, while a name whose list was emptied by
     * removeObserver is silently ignored. An exception from any observer is caught and logged, and
     * the observers after it in the list are not called.
     */
    public void postNotification(com.garbelix.operations.migrate.notification.Notification notification) {
        try {
            String name = notification.getName();
            Log.d(TAG, "postNotification:" + name);
            if (this.observers.containsKey(name)) {
                ArrayList<Observer> list = this.observers.get(notification.getName());
                if (list == null) {
                    Log.w(TAG, "observers list:" + name + " is null.");
                    return;
                }
                for (Observer observer : list) {
                    Log.d(TAG, "notify " + observer.toString() + " :" + name);
                    observer.onNotification(notification);
                }
                return;
            }
            Log.e(TAG, "Unknow notification name:" + name);
        } catch (Exception e) {
            Log.e(TAG, "postNotification Exception!", e);
        }
    }

    /**
     * The entry is kept even when its list becomes empty. clearObservers is what removes the name.
     */
    public void removeObserver(String name, Observer observer) {
        if (this.observers.containsKey(name)) {
            Log.i(TAG, observer.toString() + " removeObserver:" + name);
            if (this.observers.get(name).contains(observer)) {
                this.observers.get(name).remove(observer);
            }
        }
    }

    /**
     * Installs the given map as is, so later registrations change the caller's map.
     */
    public void setObservers(HashMap<String, ArrayList<Observer>> observers) {
        this.observers = observers;
    }
}
