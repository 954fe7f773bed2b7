/*
 * Registers this device's push token with the mobile device service and reports the result to the
 * app. initialize runs once per initialized period, guarded by a compare-and-set on isInitialized.
 * It adds this object as an SDK value observer, reads the subclass token and the advertising id,
 * and calls registerDevice with itself as the listener. The registration callbacks broadcast an
 * IGG_PUSH_SERVICE_STATE code on IGG_PUSH_SERVICE_STATE_ACTION. On success they store the IGGID,
 * token, game id and app version in the profile, or store empty values after an unregistration.
 */
package com.syvitia.sdk.push_fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.syvitia.sdk.IGGNotification;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKObservior;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.push_fcm.strategy.IGGSwitcherOfDeviceRegister;
import com.syvitia.sdk.service.IGGMobileDeviceService;
import com.syvitia.util.DeviceUtil;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class IGGBasePushNotification implements IIGGPushNotification,IGGSDKObservior, IGGMobileDeviceService.DeviceRegistrationListener {	
	private static final String TAG = "IGGBasePushNotification";
	
	public static final String IGG_PUSH_SERVICE_STATE_ACTION = "com.syvitia.sdk.push.PUSH_SERVICE_STATE_ACTION";
	public static final String IGG_PUSH_SERVICE_STATE_EXTRA_KEY = "com.syvitia.sdk.push.PUSH_SERVICE_STATE";

	/**
	 * Values sent under IGG_PUSH_SERVICE_STATE_EXTRA_KEY; the negative codes mean the matching
	 * register or unregister call failed.
	 */
	public static class IGG_PUSH_SERVICE_STATE{
		public static final int PUSH_SERVICE_INIT_FAIL = -1;
		public static final int PUSH_SERVICE_UNINIT_FAIL = -2;
		public static final int PUSH_SERVICE_INIT_SUCCESS = 1;
		public static final int PUSH_SERVICE_UNINIT_SUCCESS = 2;
	}

	/**
	 * Set by initialize and cleared only by uninitialize; while it is false, both register methods
	 * return early and unRegister does nothing.
	 */
	protected AtomicBoolean isInitialized = new AtomicBoolean(false);

	/**
	 * 存储当前游戏标识
	 */
	private String gameId="";
	
	protected abstract String getPushToken();
	protected abstract void onUninitialized();
	protected abstract String getPushType();

	protected abstract void onNeedReregister();

	protected Context context;

	private IGGMobileDeviceService mobileDeviceService = new IGGMobileDeviceService();
	private IGGPushNotificationProfile pushNotificationProfile;
	private IGGSwitcherOfDeviceRegister switcherOfDeviceRegister;


	/**
	 * Needs IGGSDK to already hold the application, because context, the profile and the switcher
	 * are all built from it here.
	 */
	public IGGBasePushNotification() {
		this.context = IGGSDK.sharedInstance().getApplication();
		pushNotificationProfile = new IGGPushNotificationProfile(context);
		switcherOfDeviceRegister = new IGGSwitcherOfDeviceRegister(context);


	}

	/**
	 * Any SDK value change tears down locally without unregistering the stored token on the
	 * server, then calls the subclass re-register hook.
	 */
	@Override
	public void SDKValueChanged(String key, String value) {
	
		this.uninitializePushService(false);
		//重新注册
	
		this.onNeedReregister();
	}
	
    /**
     * Ignores the notification's content and only calls the switcher.
     */
    public void onNotification(IGGNotification notification) {
       switcherOfDeviceRegister.registerForciblyNextTime();
    }

	private String IGGID;
	private String registrationId;
	/**
	 * A second call before uninitialize only updates IGGID. The observer is added and the token
	 * read only when isSupported is true, so on an unsupported device isInitialized is still set
	 * but nothing is registered.
	 */
	@Override
	public void initialize(String IGGID) {
		this.IGGID = IGGID;
		if(this.isInitialized.compareAndSet(false, true)){
				if (this.isSupported()) {
					IGGSDK.sharedInstance().addValueObservor(this);
					register();
				}
		}
	}

	/**
	 * A null or empty token stops here without any callback, so no state broadcast is sent. A
	 * missing advertising id is sent as an empty string.
	 */
	private void register() {
		AdvertisingIdClient.Info adInfo =  DeviceUtil.getAdvertisingIdInfo(IGGSDK.sharedInstance().getApplication());
		String adid="";
		if (adInfo!= null) {
			adid=adInfo.getId();
		}

		registrationId = this.getPushToken();
		Log.i(TAG, "registrationId :"+registrationId);
		Log.d(TAG,"IGGID:"+IGGID);
		Log.d(TAG,"ADID:"+adid);

		if(!TextUtils.isEmpty(registrationId)){
			register(registrationId,adid);
		}
	}

	/**
	 * Returns true when the caller must skip registration: either the object is not initialized,
	 * or the switcher rejects this game id, IGGID and token combination.
	 */
	private boolean canRegister(String gameId, String IGGID , String RegistrationId) {
		return !isInitialized.get() || !switcherOfDeviceRegister.canRegister(gameId, IGGID, RegistrationId);
	}

	/**
	 * Records the token and current game id before the check, so they are kept even when
	 * registration is skipped; the result arrives in onDeviceRegistrationFinished.
	 */
	public void register(String registrationId ,String adid){
		this.registrationId=registrationId;
		this.gameId=IGGSDK.sharedInstance().getGameId();
		Log.i(TAG, "retry  register:"+this.registrationId);
		boolean canRegister = canRegister(gameId, IGGID, this.registrationId);
		if (canRegister) {
			return ;
		}

		mobileDeviceService.registerDevice(this.getPushType(), registrationId, IGGID,adid, this);
	}

	public void register(Context context ,String registrationId ,String IGGID ,String gameid,String adid) {
		// The check runs before the fields are set, so it compares against the registrationId
		// passed in.
		boolean canRegisterDevice = canRegister(gameid, IGGID, registrationId);
		if (canRegisterDevice) {
			return ;
		}
		this.context = context;
		pushNotificationProfile = new IGGPushNotificationProfile(context);
		this.registrationId = registrationId;
		this.IGGID=IGGID;
		this.gameId=gameid;
		Log.i(TAG, "retry  register:"+this.registrationId);

		mobileDeviceService.registerDevice(this.context, gameId, this.getPushType(), this.registrationId, this.IGGID,adid,this);
	}

	/**
	 * Returns an empty string when both ids match, including when both are null; otherwise returns
	 * the old id, with null mapped to empty. For example, ("b", "a") gives "a" and ("a", "a")
	 * gives "".
	 */
	private String getCommitOldRegId(String registrationId, String oldRegistrationId) {
		if (TextUtils.equals(registrationId, oldRegistrationId)) {
			return "";
		}
		return oldRegistrationId != null ? oldRegistrationId : "";
	}

	/**
	 * On success this stores whatever fields the most recent register call set, so a later
	 * register call made before this callback changes what is saved.
	 */
	@Override
	public void onDeviceRegistrationFinished(IGGError error) {
		if(error.isNone()) {
			notifyState(IGG_PUSH_SERVICE_STATE.PUSH_SERVICE_INIT_SUCCESS);

			this.storePushNotificationInfos(this.IGGID, this.registrationId, gameId, DeviceUtil.getAppVersionCode(this.context));
		}else {
			notifyState(IGG_PUSH_SERVICE_STATE.PUSH_SERVICE_INIT_FAIL);

		}
	}
	
	/**
	 * Unregisters on the server while the object is still initialized, then clears the flag so
	 * that initialize can run again.
	 */
	@Override
	public void uninitialize() {
		if(this.isInitialized.get()) {
			this.uninitializePushService(true);
			this.isInitialized.set(false);
		}
	}
	
	/**
	 * true unregisters the stored token on the server first; false only lets the subclass clean
	 * up. unRegister still checks isInitialized, so uninitialize clears it only after this call.
	 */
	private void uninitializePushService(boolean forceDestroyRegisterIdCache) {
	
		if(forceDestroyRegisterIdCache)
			this.unRegister(this.getRegistrationId());
		if (this.isSupported())
		this.onUninitialized();
	}
	
	@Override
    public void onDestroy() {
	   unregisterMessageReceivers();
    }
	
	private String getRegistrationId() {
		return this.pushNotificationProfile.currentRegId();
	}
	/**
	 * Empty ids are skipped, so when no token is stored the unregistration callback never fires.
	 */
	public void unRegister(String registrationId) {

		if(!this.isInitialized.get()) return;
		if(!TextUtils.isEmpty(registrationId)){
			mobileDeviceService.unregisterDevice(registrationId,this);
		}
	}

	/**
	 * Success stores empty values and version 0 in the profile.
	 */
	public void onDeviceUnregistrationFinished(IGGError error) {
		if(error.isNone()) {
			notifyState(IGG_PUSH_SERVICE_STATE.PUSH_SERVICE_UNINIT_SUCCESS);
			this.storePushNotificationInfos("", "","",0);
		}else {

			notifyState(IGG_PUSH_SERVICE_STATE.PUSH_SERVICE_UNINIT_FAIL);
		}
	}

	public void storePushNotificationInfos(String IGGID , String registrationId, String GameID, int appVersionCode){
		if(this.pushNotificationProfile==null){
			Log.w(TAG, "storePushNotificationInfos:pushNotificationProfile == null");
			return;
		}
		this.pushNotificationProfile.storePushNotificationInfos(IGGID, registrationId, GameID, appVersionCode);
	}

	/**
	 * With no context the state is only logged and no broadcast is sent.
	 */
	private void notifyState(int pushServiceState){
		Log.i(TAG, "notifyState:" + pushServiceState);
		if(context == null){
			Log.w(TAG, "notifyState:context == null");
			return;
		}
		Intent intent = new Intent(IGG_PUSH_SERVICE_STATE_ACTION);
		intent.putExtra(IGG_PUSH_SERVICE_STATE_EXTRA_KEY, pushServiceState);
		context.sendBroadcast(intent);
	}

	/**
	 * Holds the receivers added through registerReceiver so that onDestroy can remove them
	 * together.
	 */
	private ArrayList<BroadcastReceiver> registeredMessageReceivers = new ArrayList<BroadcastReceiver>();

	/**
	 * Each receiver is unregistered on its own, so a failure is logged and the rest are still
	 * removed; the list is emptied afterwards.
	 */
	private void unregisterMessageReceivers() {
		for (BroadcastReceiver receiver : registeredMessageReceivers) {
			try {
				if (receiver != null) {
					context.unregisterReceiver(receiver);
				}

			}catch (Exception e){
				Log.e(TAG, "", e);
			}
		}
		registeredMessageReceivers.clear();
	}

	/**
	 * Subscribes the receiver to the state broadcasts that notifyState sends.
	 */
	public void registerReceiver(BroadcastReceiver messageReceiver){
		context.registerReceiver(messageReceiver, new IntentFilter(IGG_PUSH_SERVICE_STATE_ACTION));
		registeredMessageReceivers.add(messageReceiver);
	}
}
