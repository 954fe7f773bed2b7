package com.garbelix.operations.utils

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Named events between the operations SDK's parts (a panel asked to close, a notification for a
 * web app, an unread count...). Every listener registered for the event is told, on the posting
 * thread, in the order they registered.
 */
class EventHub {

    interface OnEventListener {
        /**
         * True when the listener handled the event.
         */
        fun onReceive(event: String, info: String?): Boolean
    }

    companion object {
        private const val TAG = "EventHub"
        /**
         * Shared by the whole process. CopyOnWriteArrayList lets a listener unregister while an
         * event is being delivered.
         */
        private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<OnEventListener>>()

        /**
         * A listener registered twice for an event is told once.
         */
        fun register(event: String, listener: OnEventListener) {
            listeners.getOrPut(event) { CopyOnWriteArrayList() }.addIfAbsent(listener)
        }

        fun unRegister(event: String, listener: OnEventListener) {
            listeners[event]?.remove(listener)
        }

        fun postEvent(event: String, info: String?) {
            val list = listeners[event]
            if (list.isNullOrEmpty()) {
                LogUtils.d(TAG, "no listener for:$event")
                return
            }
            // Iterates a snapshot: a listener added or removed during delivery counts from the
            // next post.
            for (listener in list) {
                // The handled flag is only logged. Every listener is told, even after one handles
                // the event.
                val handled = listener.onReceive(event, info)
                LogUtils.d(TAG, "$event handled:$handled")
            }
        }
    }
}
