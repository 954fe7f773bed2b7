/*
 * Forwards internal SDK events to EventHubClient instances taken from ModulesManager's event hub,
 * looked up again on every call. push uses only the internal client, while pushWithPlanB falls
 * back to the default client when there is no internal one. Both drop events whose name is null or
 * empty, and both log instead of throwing any exception from sending.
 */
package com.garbelix.sdk.eventcollection.internal

import android.text.TextUtils
import com.garbelix.sdk.eventcollection.bean.GPCEventEscalation
import com.garbelix.sdk.eventcollection.bean.GPCEventImportance
import com.garbelix.sdk.eventcollection.internal.bean.GPCInternalEvent
import com.garbelix.sdk.eventcollection.internal.client.EventHubClient
import com.garbelix.sdk.utils.modules.ModulesManager
import com.garbelix.util.LogUtils

/**
 * GPC SDK内部イベント送信クラス.
 */
class GPCInternalEventCollection {

    private fun getClient(): EventHubClient? {
        return ModulesManager.eventHub().getInternalClient()
    }

    private fun getPlanBClient(): EventHubClient? {
        return ModulesManager.eventHub().getDefaultClient()
    }

    /**
     * Only the internal client's buffer is purged; the default client used by pushWithPlanB is
     * left as is.
     */
    fun purgeBuffer() {
        getClient()?.purgeBuffer()
    }

    /**
     * SDK内部クライアントでイベントを送信する.
     */
    fun push(event: GPCInternalEvent, eventEscalation: GPCEventEscalation,importance: GPCEventImportance) {
        try {
            if (TextUtils.isEmpty(event.name)) {
                LogUtils.e(TAG, "event name is null.")
                return
            }

            // When there is no internal client the event is dropped without a log entry.
            getClient()?.send(event, eventEscalation, importance)

        } catch (e: Exception) {
            LogUtils.e(TAG, "", e)
        }
    }

    /**
     * SDK内部クライアントでイベントを送信する.
     * SDK内部クライアントが無い場合はPlan B(デフォルト)のクライアントで送信する.
     */
    fun pushWithPlanB(event: GPCInternalEvent, eventEscalation: GPCEventEscalation,importance:GPCEventImportance) {

        try {
            if (TextUtils.isEmpty(event.name)) {
                LogUtils.e(TAG, "event name is null.")
                return
            }

            // The client is fetched again at the send below, so the choice depends on the hub's
            // state at each call.
            if (getClient() == null) {
                LogUtils.d(TAG, "sdk client is null.")

                // Only logs; the safe call that follows then sends nothing, so the event is lost.
                if (getPlanBClient() == null) {
                    LogUtils.e(TAG, "Plan B client is null!!!")
                }

                getPlanBClient()?.send(event, eventEscalation, importance)
            } else {
                getClient()?.send(event, eventEscalation, importance)
            }

        } catch (e: Exception) {
            LogUtils.e(TAG, "", e)
        }

    }

    companion object {

        const val TAG = "InternalEventCollection"
    }

}
