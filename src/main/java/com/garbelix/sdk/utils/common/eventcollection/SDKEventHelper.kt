package com.garbelix.sdk.utils.common.eventcollection

import com.garbelix.util.LogUtils

/**
 * The SDK's own events. The event-collection engine does not send them yet: they are logged.
 */
class SDKEventHelper {
    companion object {
        private const val TAG = "SDKEventHelper"

        fun sdkLog(name: String?, message: String?) {
            LogUtils.i(TAG, "sdk.log $name: $message")
        }

        fun logGenerateOAIDTimeEvent(used: Long) {
            LogUtils.i(TAG, "sdk.oaid.generate: ${used}ms")
        }

        fun logAgreementsigningConsentmodeCheckApi(code: String?, message: String?) {
            LogUtils.i(TAG, "sdk.agreementsigning.consentmode.check.api: code=$code, message=$message")
        }
    }
}
