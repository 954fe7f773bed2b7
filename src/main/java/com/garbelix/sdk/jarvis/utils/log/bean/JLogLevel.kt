/*
 * Maps Android log priorities onto three levels: error, assert and any unknown priority become
 * CRUCIAL, verbose and debug become BASIC, and info and warn become IMPORTANT.
 */
package com.garbelix.sdk.jarvis.utils.log.bean

import android.util.Log

enum class JLogLevel(val levelName: String) {
    BASIC("BASIC"),
    IMPORTANT("IMPORTANT"),
    CRUCIAL("CRUCIAL");


    companion object {
        fun createFromLogType(logType: Int) = when(logType) {
            Log.ERROR -> CRUCIAL
            Log.ASSERT -> CRUCIAL

            Log.VERBOSE -> BASIC
            Log.DEBUG -> BASIC

            Log.INFO -> IMPORTANT
            Log.WARN -> IMPORTANT
            else -> CRUCIAL
        }
    }
}
