package com.garbelix.operations.migrate.utils.common.eventcollection

import com.garbelix.operations.migrate.error.GPCException
import com.garbelix.operations.migrate.utils.Log

/**
 * The operations SDK's own events. It has no event collector: an event is written to the log as
 * its JSON record, with its private values masked.
 */
class SDKEventHelper {
    companion object {
        private const val TAG = "SDKEventHelper"

        /**
         * The SSO token could not be refreshed (a stale token was used instead); the record's code
         * is the exception's readable code and its message the source that asked for the token.
         */
        fun logSSOTokenFailedEvent(exception: GPCException, source: String?) {
            val event = SDKEvent()
            event.setError(exception.readableUniqueCode)
            // msg carries the source that asked for the token, not a readable message.
            event.msg = source
            // Masks before toJson, so the log line carries the masked values.
            event.sensitiveData()
            Log.w(TAG, "ops.ssotoken.failed: " + event.toJson())
        }
    }
}
