/*
 * Keeps a registry from notification-name strings to ordered observer lists and delivers posted
 * notifications to them synchronously on the caller's thread. addObserver and removeObserver
 * change single lists, clearObservers drops a name entirely, and postNotification looks up the
 * list for the notification's name. The map is the only state and is handed out live by
 * getObservers. onDestroy is the only module lifecycle hook that acts; it empties and replaces the
 * map.
 */
package com.garbelix.sdk.notification;

import android.content.Context;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.utils.modules.Module;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;

public class GPCNotificationCenter implements Module {
    private static final String TAG = "GPCNotificationCenter";
    /**
     * Keys are compared exactly, so names differing only in case are separate entries; lists keep
     * registration order, which is also delivery order.
     */
    private HashMap<String, ArrayList<Observer>> observers = new HashMap();

    public GPCNotificationCenter() {
    }

    /**
     * Uniqueness is checked with contains (equals), so registering the same observer twice under
     * one name stores it once. The same observer may still sit under several names.
     */
    public void addObserver(String name, Observer observer) {
        LogUtils.d("GPCNotificationCenter", observer.toString() + " addObserver:" + name);
        if (!this.observers.containsKey(name)) {
            this.observers.put(name, new ArrayList());
        }

        if (!this.observers.get(name).contains(observer)) {
            this.observers.get(name).add(observer);
        }

    }

    /**
     * Removing the key means a later post of this name is logged as unknown, unlike
     * removeObserver, which leaves an empty list behind.
     */
    public void clearObservers(String name) {
        if (this.observers.containsKey(name)) {
            this.observers.remove(name);
        }

    }

    /**
     * Returns the live map, not a copy, so caller edits change which observers later posts reach.
     */
    public HashMap<String, ArrayList<Observer>> getObservers() {
        return this.observers;
    }

    public void onAsyncInit() {
    }

    public void onDelayedInit() {
    }

    public void onDestroy() {
        // Clearing before replacing also empties the old map for anyone still holding it from
        // getObservers.
        this.observers.clear();
        this.observers = new HashMap();
    }

    public void onGameIdChange(String oldGameId, String newGameId) {
    }

    public void onInitFinish() {
    }

    public void onPreInit(Context context, GPCConfiguration config) {
    }

    public void onSessionIdChange(String oldId, String newId) {
    }

    public void onUserIdChange(String oldId, String newId) {
    }

    /**
     * Any exception from an observer, including the declared JSONException, ends delivery for the
     * rest of the list and is only logged, never rethrown. For example, with observers A, B and C,
     * a throw in B means C is not notified.
     */
    public void postNotification(GPCNotification notification) {
        try {
            String name = notification.getName();
            LogUtils.d("GPCNotificationCenter", "postNotification:" + name);
            if (this.observers.containsKey(name)) {
                ArrayList<Observer> observers = this.observers.get(notification.getName());
                // addObserver never stores null, so a null list can only come from a map supplied
                // through setObservers or edited via getObservers.
                if (observers == null) {
                    LogUtils.w("GPCNotificationCenter", "observers list:" + name + " is null.");
                } else {
                    Iterator iterator = observers.iterator();

                    while(iterator.hasNext()) {
                        GPCNotificationCenter.Observer observer = (GPCNotificationCenter.Observer)iterator.next();
                        LogUtils.d("GPCNotificationCenter", "notify " + observer.toString() + " :" + name);
                        observer.onNotification(notification);
                    }
                }
            } else {
                // A name whose observers were all removed still has an empty list, so it gets no
                // error log and simply notifies nobody.
                LogUtils.e("GPCNotificationCenter", "Unknow notification name:" + name);
            }
        } catch (Exception e) {
            LogUtils.e("GPCNotificationCenter", "postNotification Exception!", e);
        }

    }

    public void removeObserver(String name, Observer observer) {
        if (this.observers.containsKey(name)) {
            LogUtils.i("GPCNotificationCenter", observer.toString() + " removeObserver:" + name);
            if (this.observers.get(name).contains(observer)) {
                this.observers.get(name).remove(observer);
            }
        }

    }

    public void setObservers(HashMap<String, ArrayList<Observer>> observers) {
        this.observers = observers;
    }

    /**
     * Implementations are called inside postNotification's try block, so what they throw is logged
     * there and does not reach the poster.
     */
    public interface Observer {
        void onNotification(GPCNotification notification) throws JSONException;
    }

    public static class Notification {
        public static final String GAME_ID_CHANGED = "game_id_changed";
        public static final String NEW_USER_LOGIN = "new_user_login";
        public static final String ADM_TOKEN_REFRESH = "adm_token_refresh";
        public static final String FCM_TOKEN_REFRESH = "fcm_token_refresh";
        public static final String SESSION_HAS_BEEN_EXPIRED = "session_has_been_expired";
        public static final String SERVICE_SESSION_HAS_BEEN_EXPIRED = "service_session_has_been_expired";
        public static final String SESSION_HAS_BEEN_INVALID = "session_has_been_invalid";
        public static final String TIME_SYNC = "time_sync";
        public static final String UPLOAD_VIP_LOG = "upload_vip_log";
        public static final String MAIN_ACTIVITY_SETTED = "main_activity_setted";
        /**
         * These two values are upper case while the others are lower case; posts must use the
         * exact same string.
         */
        public static final String FIRST_LOGIN = "FIRST_LOGIN";
        public static final String FIRST_START_UP = "FIRST_START_UP";
        public static final String LEGACY_TASK_FINISH = "legacy_task_finish";
        public static final String LEGACY_TASK_PROCESS = "legacy_task_process";
        public static final String PRIMARY_APP_CONFIG_NOTIFICATION_NAME = "primary_app_config_notification";
        public static final String PRIMARY_APP_CONFIG_LOAD_FAILED_NOTIFICATION_NAME = "primary_app_config_load_failed_notification";
        public static final String APP_CONFIG_NOTIFICATION_NAME = "app_config_notification";

        public Notification() {
        }
    }
}
