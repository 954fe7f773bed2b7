/*
 * Base class for push providers that obtains a device token and registers it with the device
 * service. initialize stores the user id and, on its first call only, subscribes to the
 * session-invalid notification and asks the subclass for a token through requestPushToken. The
 * token callback passes non-empty tokens to register, which reads the game id from configuration
 * and lets the registration guard decide whether the device service is called. A session-invalid
 * notification resets that guard. uninitialize undoes the subscription, unregisters the profile's
 * stored id and calls onUninitialized, while onDestroy releases every receiver added through
 * registerReceiver.
 */
package com.garbelix.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.GPCIdsManager;
import com.garbelix.sdk.misc.PushDeviceManager;
import com.garbelix.sdk.misc.PushRegistrationGuard;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.notification.GPCNotificationCenter;
import com.garbelix.sdk.utils.factory.MiscFactory;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BasePushNotification implements IGPCPushNotification, GPCNotificationCenter.Observer {
    public static final String TAG = "BasePushNotification";
    public static final String PUSH_SERVICE_STATE_ACTION = "com.garbelix.sdk.push.PUSH_SERVICE_STATE_ACTION";
    public static final String PUSH_SERVICE_STATE_EXTRA_KEY = "com.garbelix.sdk.push.PUSH_SERVICE_STATE";

    /**
     * Receivers added through registerReceiver, kept so unregisterReceivers can release them
     * together.
     */
    public ArrayList<BroadcastReceiver> receivers;
    public Context context;

    public PushRegistrationGuard registrationGuard;

    /**
     * Gates register and unRegister; set by the first initialize call and cleared by uninitialize.
     */
    public AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Last token from the callback or from register; this is not the value getRegistrationId
     * returns.
     */
    public String registrationId;

    public GPCPushNotificationProfile profile;

    public PushDeviceManager mobileDeviceService;

    public String userId;

    public String gameId = "";

    public BasePushNotification(Context context) {
        this.context = context;
        this.mobileDeviceService = MiscFactory.getMobileDeviceService(context);
        this.profile = new GPCPushNotificationProfile(context);

        registrationGuard = new PushRegistrationGuard(context);
        receivers = new ArrayList<>();
    }

    public static class GPC_PUSH_SERVICE_STATE {
        public static final int PUSH_SERVICE_INIT_SUCCESS = 1;
        public static final int PUSH_SERVICE_INIT_FAIL = -1;
    }

    /**
     * 各实现端用于注册设备
     */
    public abstract void registerDevice();

    /**
     * get method used to return current Push type
     *
     * @return String representing the push type
     */
    public abstract String getPushType();

    /**
     * get process current push token
     *
     * @param callback process Finished callback listener
     */
    public abstract void requestPushToken(IGetPushTokenCallback callback);

    /**
     * Called when the push notification is uninitialized
     */
    public abstract void onUninitialized();

    /**
     * Reads the id held by the profile rather than the registrationId field, and uninitialize
     * unregisters this value.
     */
    public final String getRegistrationId() {
        return profile.currentRegId();
    }

    public final void fetchPushToken() {
        requestPushToken(new IGetPushTokenCallback() {
            @Override
            public void onGot(String registrationId) {
                // The field is overwritten before the emptiness check, so a null or empty token
                // still replaces the previous one here.
                BasePushNotification.this.registrationId = registrationId;
                LogUtils.d(TAG, "registrationId :" + registrationId);
                LogUtils.d(TAG, "userId:" + userId);
                LogUtils.d(TAG, "ADID:" + GPCIdsManager.sharedInstance().getADID());
                // A null or empty token stops here, so nothing is sent to the device service.
                if (!TextUtils.isEmpty(BasePushNotification.this.registrationId)) {
                    register(BasePushNotification.this.registrationId, GPCIdsManager.sharedInstance().getADID());
                }
            }
        });
    }

    @Override
    public void initialize(String userid) {
        // userId is overwritten on every call, including repeated calls that skip the rest of the
        // setup.
        this.userId = userid;
        // compareAndSet runs before isSupported, so the flag becomes true even for an unsupported
        // provider, and any later initialize call skips the subscription and token request.
        if (this.initialized.compareAndSet(false, true) && this.isSupported()) {
            ModulesManager.notificationCenter().addObserver("session_has_been_invalid", this);
            this.fetchPushToken();
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceivers();
    }

    @Override
    public void onNotification(final GPCNotification notification) {
        String event = notification.getName();
        if ("session_has_been_invalid".equals(event)) {
            LogUtils.d(TAG, "rec session invalid");
            // Only the guard's state is reset; the current token is kept and nothing is
            // re-registered here.
            this.registrationGuard.reset();
        }
    }

    public void register(String registrationId, String ADID) {
        this.registrationId = registrationId;
        // The game id is re-read from configuration on each call rather than cached at initialize.
        this.gameId = GPCConfigurationManager.sharedInstance().configuration().getGameId();
        LogUtils.d(TAG, "registrationId:" + registrationId);
        LogUtils.d(TAG, "gameId:" + gameId);
        // Blocked when the provider is not initialized or when the guard rejects this game id,
        // user id and token combination.
        if (isRegisterBlocked(this.gameId, userId, registrationId)) {
            LogUtils.i(TAG, "canRegister: false");
            return;
        }
        mobileDeviceService.registerPushDevice(getPushType(), registrationId, ADID, userId, gameId);
    }

    public void registerReceiver(BroadcastReceiver receiver) {
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps cannot
        // send it this action; older versions take no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 注册广播接收器 (API 33+)
            context.registerReceiver(receiver, new IntentFilter(PUSH_SERVICE_STATE_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // 注册广播接收器 (pre API 33)
            context.registerReceiver(receiver, new IntentFilter(PUSH_SERVICE_STATE_ACTION));
        }
        // The receiver is tracked only after registration returns, so a registration that throws
        // leaves nothing in the list.
        this.receivers.add(receiver);
    }

    public void unRegister(String registrationId) {
        // Skipped when the provider is not initialized or the id is null or empty.
        if (this.initialized.get() && !TextUtils.isEmpty(registrationId)) {
            mobileDeviceService.unregisterPushDevice(registrationId);
        }
    }

    @Override
    public void uninitialize() {
        // Runs only while initialized, so repeated calls tear down once. The flag is cleared after
        // the teardown, because unRegister sends nothing once it is false.
        if (this.initialized.get()) {
            ModulesManager.notificationCenter().removeObserver("session_has_been_invalid", this);
            unregisterAndUninitialize(true);
            this.initialized.set(false);
        }
    }

    /**
     * 是否阻塞推送token
     */
    public final boolean isRegisterBlocked(String gameId, String userId, String deviceToken) {
        // Short-circuits, so the guard is consulted only while the provider is initialized.
        return !this.initialized.get() ||
                !this.registrationGuard.canRegister(gameId, userId, deviceToken);
    }

    public final void unregisterAndUninitialize(boolean uninitialize) {
        if (uninitialize) {
            // Passing false skips unregistering from the device service and only runs the subclass
            // teardown.
            unRegister(this.getRegistrationId());
        }
        // onUninitialized is called only for supported providers, matching initialize, which
        // starts token requests only when supported.
        if (this.isSupported()) {
            this.onUninitialized();
        }
    }

    public final void unregisterReceivers() {
        for (BroadcastReceiver receiver : this.receivers) {
            // Null entries are skipped rather than passed to the context.
            if (receiver == null) {
                continue;
            }
            // A failure for one receiver, such as one already unregistered, is logged and the loop
            // carries on with the rest.
            try {
                this.context.unregisterReceiver(receiver);
            } catch (Exception e) {
                LogUtils.e(TAG, "", e);
            }
        }
        // The list is cleared even when some unregistrations failed, so those receivers are no
        // longer tracked.
        this.receivers.clear();
    }
}
