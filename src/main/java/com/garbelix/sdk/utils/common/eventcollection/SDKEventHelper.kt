/*
 * Builds the SDK's own internal events. Each function does the same steps: it logs locally, puts
 * its arguments into a GPCEventValue under fixed keys, serializes that value, and hands a
 * GPCInternalEvent with a dotted event name to a new GPCInternalEventCollection. Error notes go
 * out through pushWithPlanB with IMMEDIATE escalation and WARNING importance. Timing and API-check
 * results go through plain push with NORMAL and INFO. No state is held here, so the functions can
 * be called in any order.
 */
package com.garbelix.sdk.utils.common.eventcollection

import com.garbelix.sdk.eventcollection.bean.GPCEventEscalation
import com.garbelix.sdk.eventcollection.bean.GPCEventImportance
import com.garbelix.sdk.eventcollection.bean.GPCEventValue
import com.garbelix.sdk.eventcollection.internal.GPCInternalEventCollection
import com.garbelix.sdk.eventcollection.internal.bean.GPCInternalEvent
import com.garbelix.util.LogUtils

/**
 * The SDK's own events, sent through the internal event collection (dropped while collection is
 * off).
 */
class SDKEventHelper {
    companion object {
        private const val TAG = "SDKEventHelper"

        /**
         * A note of something that went wrong, sent at once; through the game's stream when the
         * SDK has none.
         */
        fun sdkLog(name: String?, message: String?) {
            LogUtils.i(TAG, "sdk.log $name: $message")
            val value = GPCEventValue()
            value.put("name", name)
            value.put("message", message)
            GPCInternalEventCollection().pushWithPlanB(GPCInternalEvent("sdk.log", value.serialize()),
                GPCEventEscalation.IMMEDIATE, GPCEventImportance.WARNING)
        }

        /**
         * used is a duration in milliseconds, as the log line shows. For example, 120 logs
         * "sdk.oaid.generate: 120ms" and sends an event whose "used" is 120.
         */
        fun logGenerateOAIDTimeEvent(used: Long) {
            LogUtils.d(TAG, "sdk.oaid.generate: ${used}ms")
            val value = GPCEventValue()
            value.put("used", used)
            GPCInternalEventCollection().push(GPCInternalEvent("sdk.oaid.generate", value.serialize()),
                GPCEventEscalation.NORMAL, GPCEventImportance.INFO)
        }

        /**
         * code and message are stored as given, nulls included, and the event name matches the log
         * text.
         */
        fun logAgreementsigningConsentmodeCheckApi(code: String?, message: String?) {
            LogUtils.d(TAG, "sdk.agreementsigning.consentmode.check.api: code=$code, message=$message")
            val value = GPCEventValue()
            value.put("code", code)
            value.put("message", message)
            GPCInternalEventCollection().push(GPCInternalEvent("sdk.agreementsigning.consentmode.check.api",
                value.serialize()), GPCEventEscalation.NORMAL, GPCEventImportance.INFO)
        }
    }
}
