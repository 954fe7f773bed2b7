/*
 * Gathers user, game, device, session and lifecycle ids from the proxy, GPCIdsManager,
 * DataCenterModule and ModulesManager into an EventPacketContext. Each id getter catches any
 * Exception, logs it and returns "", so one failing source does not stop packet creation. The two
 * proxy-backed getters return null instead when no proxy was given. The same getters also supply
 * the ids hashed by GeneralGenerativeRule.
 */
package com.garbelix.sdk.eventcollection.internal.packet;

import com.garbelix.sdk.GPCIdsManager;
import com.garbelix.sdk.eventcollection.GPCEventCollectionCompatProxy;
import com.garbelix.sdk.utils.modules.DataCenterModule;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

public final class EventPacketContextProvider {
    private final GPCEventCollectionCompatProxy proxy;

    public EventPacketContextProvider(GPCEventCollectionCompatProxy proxy) {
        this.proxy = proxy;
    }

    public final EventPacketContext createEventPacketContext() {
        try {
            String userId = this.getUserId();
            String gameId = this.getGameId();
            String uiid = this.getUIID();
            String udid = this.getUDID();
            String adid = this.getADID();
            String oaid = this.getOAID();
            String sessionId = this.getSessionId();
            String lifecycleId = this.getLifecycleID();
            // Only the session id is turned from null into ""; the other ids are passed on as
            // returned, and userId and gameId can still be null.
            return new EventPacketContext(userId, gameId, uiid, udid, adid, oaid, sessionId == null ? "" : sessionId, lifecycleId);
        } catch (Exception e) {
            // The getters already catch their own exceptions, so this path mainly covers a failure
            // inside the EventPacketContext constructor.
            LogUtils.e("AWSKinesisStream", "", e);
            // Falls back to the other constructor with empty user, game and device ids, so callers
            // still get a context object.
            return new EventPacketContext("", "", "", "", "", null, null, null, 224, null);
        }
    }

    public final String getADID() {
        try {
            return GPCIdsManager.sharedInstance().getADID();
        } catch (Exception e) {
            LogUtils.e("AWSKinesisStream", "", e);
            return "";
        }
    }

    public final String getGameId() {
        try {
            // A missing proxy yields null, while an exception from the proxy yields "".
            return this.proxy != null ? this.proxy.getGameId() : null;
        } catch (Exception e) {
            LogUtils.e("AWSKinesisStream", "", e);
            return "";
        }
    }

    public final String getLifecycleID() {
        try {
            return GPCIdsManager.sharedInstance().getLifecycleID();
        } catch (Exception e) {
            LogUtils.e("AWSKinesisStream", "", e);
            return "";
        }
    }

    public final String getOAID() {
        try {
            return GPCIdsManager.sharedInstance().getOAID();
        } catch (Exception e) {
            LogUtils.e("AWSKinesisStream", "", e);
            return "";
        }
    }

    public final GPCEventCollectionCompatProxy getProxy() {
        return this.proxy;
    }

    public final String getSessionId() {
        try {
            return DataCenterModule.getSessionId();
        } catch (Exception e) {
            LogUtils.e("AWSKinesisStream", "", e);
            return "";
        }
    }

    public final String getUDID() {
        try {
            return ModulesManager.dataCenterModule().getGuestDeviceId();
        } catch (Exception e) {
            LogUtils.e("AWSKinesisStream", "", e);
            return "";
        }
    }

    public final String getUIID() {
        try {
            return GPCIdsManager.sharedInstance().getUIID();
        } catch (Exception e) {
            LogUtils.e("AWSKinesisStream", "", e);
            return "";
        }
    }

    public final String getUserId() {
        try {
            return this.proxy != null ? this.proxy.getUserID() : null;
        } catch (Exception e) {
            LogUtils.e("AWSKinesisStream", "", e);
            return "";
        }
    }
}
