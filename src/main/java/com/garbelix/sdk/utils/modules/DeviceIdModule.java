/*
 * Resolves a device registration id and publishes it through ModulesManager.dataCenterModule().
 * onPreInit must run first because it stores the context and the delay-init flag; onAsyncInit then
 * creates the storage and runs detection, and onDelayedInit fills in an id if none was set.
 * Detection restores a saved id from internal and external storage, keeping the two copies in step
 * and rewriting legacy comma-separated key=value data as JSON. It otherwise builds a new id from
 * the advertising id, falling back to OAID and then UUID, and persists it.
 */
package com.garbelix.sdk.utils.modules;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.GPCIdsManager;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.bean.GPCDeviceIdInfo;
import com.garbelix.sdk.utils.common.GPCDeviceStorage;
import com.garbelix.util.EmulatorDetector;
import com.garbelix.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIdModule implements Module {
    private static final String TAG = "DeviceIdModule";

    /**
     * Null until onAsyncInit builds it, so every storage read or write depends on onAsyncInit
     * having run; setDeviceStorage can swap it, but onAsyncInit replaces it again.
     */
    private GPCDeviceStorage deviceStorage = null;
    private Context context = null;
    /**
     * Copied from the configuration in onPreInit; when true, detection skips its emulator branch
     * with an invalid session, and onDelayedInit creates an id if still none is set.
     */
    private boolean isDelayInit = false;

    @Override
    public void onAsyncInit() {
        // Uses the context saved in onPreInit, so that call has to come first.
        deviceStorage = new GPCDeviceStorage(context);

        GPCDeviceIdInfo deviceRegisterId = detectDeviceRegisterId();

        // Null only when the session is invalid, nothing was restored, and either delay init is on
        // or the device is an emulator with a null UUID.
        if (deviceRegisterId != null) {
            ModulesManager.dataCenterModule().setDeviceRegisterId(deviceRegisterId);
            LogUtils.d(TAG, "SDK.sharedInstance().getDeviceRegisterId():" + deviceRegisterId.toJson());
        } else {
            LogUtils.d(TAG, "SDK.sharedInstance().getDeviceRegisterId() is null");
            LogUtils.d(TAG, "isDelayInit " +isDelayInit);
        }
    }

    @Override
    public void onDelayedInit() {
        if (isDelayInit) {
            LogUtils.i(TAG, "onDelayedInit");
            GPCDeviceIdInfo deviceRegisterId = ModulesManager.dataCenterModule().getDeviceRegisterId();
            // Creates an id only when async init left none in the data center, so a restored or
            // detected id is never replaced here.
            if (deviceRegisterId == null) {
                deviceRegisterId = createDeviceId();
                LogUtils.d(TAG, "SDK.sharedInstance().getDeviceRegisterId():" + deviceRegisterId.toJson());
                ModulesManager.dataCenterModule().setDeviceRegisterId(deviceRegisterId);
            }
        }
    }

    @Override
    public void onSessionIdChange(String newSessionId, String oldSessionId) {

    }

    @Override
    public void onUserIdChange(String oldId, String newId) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPreInit(Context context, GPCConfiguration configuration) {
        this.context = context;
        isDelayInit = configuration.isDelayInit();
    }

    @Override
    public void onGameIdChange(String oldId, String newId) {
    }

    @Override
    public void onInitFinish() {

    }

    /**
     * With a valid session, a restored id wins and a new one is created otherwise. With an invalid
     * session, the restored id is the result only under delay init or on an emulator without a
     * UUID.
     */
    private GPCDeviceIdInfo detectDeviceRegisterId() {
        GPCDeviceIdInfo deviceRegisterDeviceId = null;

        if(GPCSessionManager.sharedInstance().currentSession()!=null&&GPCSessionManager.sharedInstance().currentSession().isValid()) {
            LogUtils.i(TAG, "session is valid");

            GPCDeviceIdInfo deviceIdInfo = retoreDeviceId();
            if (deviceIdInfo != null) {
                return deviceIdInfo;
            } else {
                return createDeviceId();
            }
        } else {
            LogUtils.i(TAG, "session is invalid");

            deviceRegisterDeviceId = retoreDeviceId();

            if (!isDelayInit) {
                EmulatorDetector emulatorDetector =
                        EmulatorDetector.with(context)
                                .addPackageName("com.bluestacks");
                boolean isEmulator = emulatorDetector.detect();
                boolean isKapouEmulator = emulatorDetector.isKapouEmulator();
                LogUtils.i(TAG, "isEmulator:" + isEmulator);
                LogUtils.i(TAG, "isKapouEmulator:" + isKapouEmulator);

                if (!isEmulator) {
                    LogUtils.i(TAG, "not a emulator");
                    // A non-emulator gets a freshly created id here even when restore found one.
                    return createDeviceId();
                } else {
                    LogUtils.i(TAG, "Emulator-uuid as deviceid");
                    String udid = GPCIdsManager.sharedInstance().getUUID();

                    // With a null UUID, the restored value from above, possibly null, is returned
                    // unchanged.
                    if (udid != null) {
                        deviceRegisterDeviceId = new GPCDeviceIdInfo();
                        deviceRegisterDeviceId.isEmulator = true;
                        deviceRegisterDeviceId.uuid = udid;
                        deviceStorage.setDeviceUID(deviceRegisterDeviceId.toJson());
                        LogUtils.i(TAG, "Emulator-uuid=" + udid);
                    }
                }
            }
        }
        return deviceRegisterDeviceId;
    }

    /**
     * generateDeviceId already persists its result; when the guest id it yields is empty, the same
     * ADID, OAID, UUID chain runs again and that result is persisted instead.
     */
    private GPCDeviceIdInfo createDeviceId() {
        GPCDeviceIdInfo deviceIdInfo = generateDeviceId();

        if (TextUtils.isEmpty(deviceIdInfo.toGuestDeviceId())) {
            LogUtils.e(TAG, "revised data!!!!!");

            deviceIdInfo = new GPCDeviceIdInfo();

            deviceIdInfo.gaid = GPCIdsManager.sharedInstance().getADID();

            if (TextUtils.isEmpty(deviceIdInfo.gaid)) {
                deviceIdInfo.oaid = GPCIdsManager.sharedInstance().getOAID();
                LogUtils.d(TAG, "oaid :" + deviceIdInfo.oaid);
            }

            if (TextUtils.isEmpty(deviceIdInfo.toGuestDeviceId())) {
                deviceIdInfo.uuid = GPCIdsManager.sharedInstance().getUUID();
                LogUtils.d(TAG, "Using UUID :" + deviceIdInfo.uuid);
            }

            deviceStorage.setDeviceUID(deviceIdInfo.toJson());
        }
        LogUtils.d(TAG, "getDeviceId:" + deviceIdInfo.toGuestDeviceId());

        return deviceIdInfo;
    }

    /**
     * Returns null for empty input; otherwise pairs the parsed info with true when it came from
     * the legacy key=value format, which tells the caller to rewrite that copy as JSON.
     */
    private Pair<GPCDeviceIdInfo, Boolean> createFromData(String jsonData) {
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        }

        boolean oldData = false;
        GPCDeviceIdInfo deviceIdInfo = null;

        // The helper returns null for any string that parses as JSON, so JSON data always reaches
        // fromJson.
        deviceIdInfo = GPCUpdateDeviceIdHelper.createDeviceIdInfoFromOlderData(jsonData);

        if (deviceIdInfo == null) {
            deviceIdInfo = GPCDeviceIdInfo.fromJson(jsonData);
        } else {
            oldData = true;

        }

        return new Pair<>(deviceIdInfo, oldData);
    }

    /**
     * Try to get data from local storages.
     *
     * @return GPCDeviceIdInfo
     */
    private GPCDeviceIdInfo retoreDeviceId() {
        String externalUdidData = deviceStorage.getExternalStorageUDID();
        String internallUdidData = deviceStorage.getInternallStorageUDID();

        if (TextUtils.isEmpty(externalUdidData) && TextUtils.isEmpty(internallUdidData)) {
            LogUtils.i(TAG, "UDID not exist.");
            return null;
        }

        // Either pair may be null, and so may either info.
        Pair<GPCDeviceIdInfo, Boolean> internalPair = createFromData(internallUdidData);
        Pair<GPCDeviceIdInfo, Boolean> externalPair = createFromData(externalUdidData);

        GPCDeviceIdInfo externalIdInfo = (externalPair == null) ? null : externalPair.first;
        GPCDeviceIdInfo internalIdInfo = (internalPair == null) ? null : internalPair.first;

        if (externalIdInfo == null && internalIdInfo == null) {
            LogUtils.w(TAG, "UDID data not valid.");
            LogUtils.w(TAG, "External data:" + externalUdidData);
            LogUtils.w(TAG, "Internal data:" + internallUdidData);
            return null;
        }

        // Internal data is preferred. The external copy is backfilled only when it is missing or
        // could not be parsed, and a legacy internal copy is rewritten in JSON form.
        if (internalIdInfo != null) {
            LogUtils.d(TAG, "using Internal data");
            if (externalIdInfo == null) {
                deviceStorage.setDeviceUIDAtExternal(internalIdInfo.toJson());
                LogUtils.d(TAG, "External not exist");
            } else {
                LogUtils.d(TAG, "External exist:" + externalIdInfo.toGuestDeviceId());
            }

            if (internalPair.second) {
                LogUtils.d(TAG, "old data handle");
                deviceStorage.setDeviceUIDAtInternal(internalIdInfo.toJson());
            }

            return internalIdInfo;
        } else {
            // Example: internal empty, external "uuid=abc,gaid=xyz" gives gaid xyz and uuid abc
            // with the legacy flag set; that info is written to internal and then back to external
            // as JSON.
            LogUtils.d(TAG, "using External data");
            deviceStorage.setDeviceUIDAtInternal(externalIdInfo.toJson());

            if (externalPair.second) {
                LogUtils.d(TAG, "old data handle");
                deviceStorage.setDeviceUIDAtExternal(externalIdInfo.toJson());
            }

            return externalIdInfo;
        }
    }

    /**
     * The OAID is fetched only when the advertising id is empty, and the UUID only when the guest
     * id is still empty after that; the result is persisted either way.
     */
    private GPCDeviceIdInfo generateDeviceId() {
        LogUtils.d(TAG, "cacheData is null, create a new DeviceIdInfo.");

        GPCDeviceIdInfo cacheData = new GPCDeviceIdInfo();

        cacheData.gaid = GPCIdsManager.sharedInstance().getADID();

        if (TextUtils.isEmpty(cacheData.gaid)) {
            cacheData.oaid = GPCIdsManager.sharedInstance().getOAID();
            LogUtils.d(TAG, "oaid :" + cacheData.oaid);
        }

        if (TextUtils.isEmpty(cacheData.toGuestDeviceId())) {
            cacheData.uuid = GPCIdsManager.sharedInstance().getUUID();
            LogUtils.d(TAG, "Using UUID :" + cacheData.uuid);
        }
        deviceStorage.setDeviceUID(cacheData.toJson());

        return cacheData;
    }

    /**
     * Replaces the id with a new UUID, stored in GPCIdsManager, in storage and in the data center;
     * any exception is logged and leaves the previous id in place.
     */
    public  void resetDeviceRegisterIdWithUUID(){
        LogUtils.i(TAG, "resetDeviceRegisterIdWithUUID");
        GPCDeviceIdInfo deviceRegisterDeviceId = null;
        try{
            String udid = GPCIdsManager.sharedInstance().createUUID();
            GPCIdsManager.sharedInstance().setUUIDstr(udid);

            deviceRegisterDeviceId = new GPCDeviceIdInfo();
            deviceRegisterDeviceId.isEmulator = false;
            deviceRegisterDeviceId.uuid = udid;
            deviceStorage.setDeviceUID(deviceRegisterDeviceId.toJson());
            LogUtils.i(TAG, "uuid=" + udid);
            ModulesManager.dataCenterModule().setDeviceRegisterId(deviceRegisterDeviceId);
            LogUtils.d(TAG, "SDK.sharedInstance().getDeviceRegisterId():" + deviceRegisterDeviceId.toJson());
        } catch(Exception e) {
            LogUtils.e(TAG, "", e);
            return;
        }
    }

    public static  class GPCUpdateDeviceIdHelper {
        /**
         * Returns null when the data parses as JSON. Otherwise, "uuid=abc,gaid=xyz,foo" yields
         * uuid abc and gaid xyz, with foo skipped; a missing key stays "", and a repeated key
         * keeps its last value.
         */
        public static GPCDeviceIdInfo createDeviceIdInfoFromOlderData(String data) {
            try {
                new JSONObject(data);

                return null;
            } catch (JSONException e) {
                String uuid = "";
                String gaid = "";
                String[] arr = data.split(",");
                for (int i = 0; i < arr.length; i++) {
                    String[] kva = arr[i].split("=");
                    // Values containing "=" split into more than two parts, and "uuid=" splits to
                    // one part because trailing empty strings are dropped, so both are skipped.
                    if (kva.length != 2) {
                        // Skip entries that are not a key=value pair
                        continue;
                    }

                    String key = kva[0];
                    String value = kva[1];

                    if ("uuid".equals(key)) {
                        uuid = value;
                    }

                    if ("gaid".equals(key)) {
                        gaid = value;
                    }
                }

                GPCDeviceIdInfo idInfo = new GPCDeviceIdInfo();
                idInfo.gaid = gaid;
                idInfo.uuid = uuid;

                LogUtils.i(TAG, "createNewFormatDeviceId:" + idInfo.toGuestDeviceId());

                return idInfo;
            }
        }
    }

    public  GPCDeviceStorage getDeviceStorage(){
        return  deviceStorage;
    }

    /**
     * onAsyncInit overwrites whatever is set here, so a replacement has to be set after it runs.
     */
    public void setDeviceStorage(GPCDeviceStorage base){
        deviceStorage = base;
    }

}
