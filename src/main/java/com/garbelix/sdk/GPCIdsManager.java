package com.garbelix.sdk;

import android.text.TextUtils;

import com.garbelix.sdk.utils.common.MSAOAIDGenerator;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.DeviceUtil;
import com.garbelix.util.LocalStorage;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The ids that identify this install and device: the install id (UIID), the advertising id, the
 * OAID, the device UUID and the id of this run of the app (lifecycle id).
 */
public class GPCIdsManager {
    private static final String TAG = "GPCIdsManager";
    private static final GPCIdsManager sInstance = new GPCIdsManager();
    /**
     * A new value each time the process starts, so it marks one run of the app.
     */
    private final String lifecycleID = UUID.randomUUID().toString();
    private String oaid;
    private boolean oaidAsked;

    public static GPCIdsManager sharedInstance() {
        return sInstance;
    }

    private LocalStorage storage() {
        // A new handle on each call; every id lives in the "gpc_ids" storage.
        return new LocalStorage(ModulesManager.getContext(), "gpc_ids");
    }

    /**
     * Made once per install and kept.
     */
    public synchronized String getUIID() {
        LocalStorage storage = storage();
        String uiid = storage.readString("uiid");
        if (TextUtils.isEmpty(uiid)) {
            uiid = createUUID();
            storage.writeString("uiid", uiid);
        }
        return uiid;
    }

    /**
     * Blocking: asks Play services; null when they give no id.
     */
    public String getADID() {
        return DeviceUtil.getAdvertisingId(ModulesManager.getContext());
    }

    /**
     * Blocking, for at most two seconds: asks the OAID vendor service once per run (each asking is
     * reported as an event); null when it gives no id.
     */
    public synchronized String getOAID() {
        // A null answer is remembered too, so a failed ask is not retried during this run.
        if (!oaidAsked) {
            oaid = new MSAOAIDGenerator(GPCSDKFundamental.isDebugMode(), 2, TimeUnit.SECONDS)
                    .generate(ModulesManager.getContext());
            oaidAsked = true;
        }
        return oaid;
    }

    /**
     * The device UUID, made on first use and kept until setUUIDstr replaces it.
     */
    public synchronized String getUUID() {
        LocalStorage storage = storage();
        String uuid = storage.readString("uuid");
        if (TextUtils.isEmpty(uuid)) {
            uuid = createUUID();
            storage.writeString("uuid", uuid);
        }
        return uuid;
    }

    /**
     * An empty value makes the next getUUID create and store a fresh one.
     */
    public synchronized void setUUIDstr(String uuid) {
        storage().writeString("uuid", uuid);
    }

    public String createUUID() {
        return UUID.randomUUID().toString();
    }

    public String getLifecycleID() {
        return lifecycleID;
    }
}
