/*
 * Decides whether to ask the server for agreements awaiting signature. Within 24 hours of the last
 * completed signing it instead answers locally with status value 3, popup 0 and the remembered
 * user region. The setters must supply serviceV2 before any request outside that window, because
 * it is dereferenced with !!. Each server response is processed before it goes to the caller's
 * listener: it may refresh the stored signing timestamp, it updates the remembered region, and it
 * gets guardianVerification attached. The inform methods query only when the requested type equals
 * informType; otherwise they answer status value 4 at once.
 */
package com.garbelix.sdk.agreementsigning

import android.text.TextUtils
import com.garbelix.sdk.account.GPCSessionManager
import com.garbelix.sdk.agreementsigning.auth.GuardianVerification
import com.garbelix.sdk.agreementsigning.bean.GPCAgreementSigningStatus
import com.garbelix.sdk.agreementsigning.listener.GPCStatusRequestListener
import com.garbelix.sdk.agreementsigning.service.AgreementSigningService
import com.garbelix.sdk.agreementsigning.service.AgreementSigningServiceV2
import com.garbelix.sdk.error.GPCException
import com.garbelix.sdk.misc.AgreementSigningStateRecord
import com.garbelix.sdk.utils.common.eventcollection.SDKEventHelper
import com.garbelix.sdk.utils.modules.ModulesManager
import com.garbelix.util.LocalStorage
import com.garbelix.util.LogUtils
import org.json.JSONObject

class GPCAgreementSigningController(val informType: String) {
    /**
     * compatProxy is passed to lastSigningTimestampKey, so it selects which stored timestamp the
     * 24-hour check reads and writes.
     */
    private var compatProxy: GPCAgreementSigningCompatProxy? = null
    private var service: AgreementSigningService? = null
    private var serviceV2: AgreementSigningServiceV2? = null

    private val storage = LocalStorage(ModulesManager.getContext(), GPCAgreementSigningImpl.SIGNING_STATUS_PROFILE)

    /**
     * Holds the region from the latest non-null server status. Cached answers return this value.
     */
    private var regionHelper = AgreementSigningStateRecord()

    private var guardianVerification : GuardianVerification? = null

    /**
     * TextUtils.equals handles null. Because informType is non-null, a null type returns false.
     */
    fun isInformType(type: String?): Boolean {
        return TextUtils.equals(type, informType)
    }

    /**
     * Unlike the inform methods, this never short-circuits to status value 4; the query map is
     * forwarded as JSON.
     */
    fun checkAgreementsPendingSigning(query: Map<String, String>?, listener: GPCStatusRequestListener) {
        requestAgreementStatus(query, listener)
    }

    fun informAsap(listener: GPCStatusRequestListener) {
        informWithType(GPCAgreementSigningImpl.INFORM_TYPE_ASAP, listener)
    }

    fun informKindly(listener: GPCStatusRequestListener) {
        informWithType(GPCAgreementSigningImpl.INFORM_TYPE_KINDLY, listener)
    }

    fun informMatches(inform: String, listener: GPCStatusRequestListener) {
        informWithType(inform, listener)
    }

    fun setAgreementSigningCompatProxy(compatProxy: GPCAgreementSigningCompatProxy?) {
        this.compatProxy = compatProxy
    }

    fun setAgreementSigningService(service: AgreementSigningService) {
        this.service = service
    }

    fun setAgreementSigningServiceV2(serviceV2: AgreementSigningServiceV2) {
        this.serviceV2 = serviceV2
    }

    fun setGuardianVerification(guardianVerification: GuardianVerification?) {
        LogUtils.d(TAG, "setGuardianVerification")
        this.guardianVerification = guardianVerification
    }

    // Private Methods

    /// common implemention
    private fun informWithType(inform: String, listener: GPCStatusRequestListener) {
        var response: GPCAgreementSigningStatus
        if (isInformType(inform)) {
            requestAgreementStatus(null, listener)
        } else {
            // A non-matching type gets status value 4 with a no-error exception, without
            // consulting the timestamp cache or the server.
            response = GPCAgreementSigningStatus()
            response.setAgreementSigningStatusValue(4)
            listener.onResponse(GPCException.noneException(), response)
        }
    }

    private fun requestAgreementStatus(query: Map<String, String>?, listener: GPCStatusRequestListener) {
        val currTimeStamp = System.currentTimeMillis()
        val lastTimeStamp = storage.readLong(GPCAgreementSigningImpl.lastSigningTimestampKey(compatProxy))
        // The window is 86,400,000 ms. A signing 10 hours ago gives 36,000,000, so the cached
        // answer is returned; 25 hours ago gives 90,000,000, so the server is asked. A stored time
        // in the future gives a negative difference and is also answered from cache.
        if (currTimeStamp - lastTimeStamp <= (1000 * 60 * 60 * 24)) {
            // one day(24 hour) limit
            val cachedStatus = GPCAgreementSigningStatus()
            cachedStatus.setPopUp(0)
            cachedStatus.setAgreementSigningStatusValue(3)
            cachedStatus.setUserRegion(regionHelper.getUserRegion())
            listener.onResponse(GPCException.noneException(), cachedStatus)
        } else {
            // The session SSO token and the comma-joined dps list are sent; for example, ["a","b"]
            // becomes "a,b".
            val sessionToken = GPCSessionManager.sharedInstance()
                .currentSession().getWebSSOToken()
            val dps: List<String> = ModulesManager.getLocalConfigManager().getDps()
            val joinedDps: String = dps.joinToString(",")
            serviceV2!!.checkAgreementsPendingSigning(
                sessionToken,
                joinedDps,
                mapToJsonString(query),
                object : GPCStatusRequestListener {
                    override fun onResponse(e: GPCException, status: GPCAgreementSigningStatus?) {
                        // Error code "320104" is only logged as an event; the response still goes
                        // to the listener unchanged.
                        if (e.isOccurred() && TextUtils.equals(
                                e.getCode(),
                                "320104"
                            )
                        ) {
                            SDKEventHelper.logAgreementsigningConsentmodeCheckApi(
                                e.getBaseErrorCode(),
                                e.getSuggestion()
                            )
                        }
                        // Only status value 1 writes the current time, which starts a new 24-hour
                        // cache window.
                        if ((status != null) && (status.getAgreementSigningStatusValue() == 1)) {
                            //Signing complete, update last timestamp
                            LogUtils.i(TAG, "[CMP] requestStatus update lastsigining time.")
                            storage.writeLong(
                                GPCAgreementSigningImpl.lastSigningTimestampKey(compatProxy),
                                System.currentTimeMillis()
                            )
                        }
                        if (status != null) {
                            regionHelper.setUserRegion(status.getUserRegion())

                        }

                        // The safe-call chain skips attaching the verification when any part of
                        // the response is missing.
                        status?.getGuardianVerification()?.getChildhood()?.setGuardianVerification(guardianVerification)

                        // The caller always receives the server's original exception and status,
                        // including errors and null status.
                        listener.onResponse(e, status)
                    }
                }
            )
        }
    }

    /**
     * A null map or a JSON error gives "". Otherwise each entry becomes a string field, for
     * example {"k":"v"}.
     */
    private fun mapToJsonString(`object`: Map<String, String>?): String {
        var json = ""
        if (`object` != null) {
            try {
                val jsonObject = JSONObject()
                for ((key, value) in `object`) {
                    jsonObject.put(key, value)
                }
                json = jsonObject.toString()
            } catch (e: Exception) {
                LogUtils.e(TAG, "map2JsonString error")
            }
        }
        return json
    }

    companion object {
        val TAG: String = "GPCAgreementSigningController"
    }
}
