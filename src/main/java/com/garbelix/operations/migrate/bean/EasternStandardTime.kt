/*
 * Represents one moment in three forms: whole seconds since the epoch, a Date, and text in
 * yyyy-MM-dd HH:mm:ss at a fixed GMT-5 offset. Each init method first obtains a Date and then sets
 * all three fields from it together. When parsing fails, it logs and leaves the earlier values as
 * they were. Every instance shares the two companion formatters, whose zone is set once at class
 * load.
 */
package com.garbelix.operations.migrate.bean

import com.garbelix.operations.migrate.utils.Log

import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class EasternStandardTime : Serializable {
    /**
     * These stay null until an init method succeeds, and the private setters mean only those
     * methods change them.
     */
    var timestamp: Long? = null
        private set
    var dateValue: Date? = null
        private set
    var stringValue: String? = null
        private set

    fun initFromString(dateStr: String) {
        val date = generatorDate(dateStr)
        if (date != null) {
            timestamp = getTimestampOfSecond(date)
            dateValue = date
            stringValue = DATE_FORMAT_WITH_SECOND.format(date)
        }
    }

    /**
     * The caller's pattern is parsed in the JVM's default time zone, not GMT-5, yet stringValue is
     * still written in GMT-5.
     */
    fun initFromString(dateStr: String, dateFormatStr: String) {
        try {
            val dateFormat = SimpleDateFormat(dateFormatStr, Locale.US)
            val date = dateFormat.parse(dateStr)
            if (date != null) {
                timestamp = getTimestampOfSecond(date)
                dateValue = date
                stringValue = DATE_FORMAT_WITH_SECOND.format(date)
            } else {
                Log.e(TAG, "Please checking date format is $dateFormatStr.format is valid.")
            }
        } catch (p: ParseException) {
            Log.e(TAG, "Please checking date format is $dateFormatStr.", p)
        } catch (e: Exception) {
            // An invalid pattern makes the SimpleDateFormat constructor throw
            // IllegalArgumentException, which is caught here.
            Log.e(TAG, "Please checking $dateFormatStr is valid.", e)
        }

    }


    fun initWithTimestampOfSecond(timestamp: Long) {
        this.timestamp = timestamp
        // Seconds become milliseconds for Date, so initWithTimestampOfSecond(0) gives stringValue
        // 1969-12-31 19:00:00.
        dateValue = Date(timestamp * 1000)
        stringValue = DATE_FORMAT_WITH_SECOND.format(dateValue!!)
    }


    /**
     * Tries the pattern with seconds first, then the one without, so 2020-01-02 03:04 fails the
     * first and parses as 03:04:00. It returns null after logging if both fail.
     */
    private fun generatorDate(dateString: String): Date? {
        try {
            return DATE_FORMAT_WITH_SECOND.parse(dateString)
        } catch (e: ParseException) {
            try {
                return DATE_FORMAT_WITHOUT_SECOND.parse(dateString)
            } catch (p: ParseException) {
                Log.e(TAG,
                        "Please checking date format is $FORMAT_WITH_SECOND or $FORMAT_WITHOUT_SECOND.",
                        p)
            }

        }

        return null
    }

    private fun getTimestampOfSecond(date: Date): Long {
        // Integer division drops the milliseconds, so 1999 ms gives 1.
        return date.time / 1000
    }

    override fun toString(): String {
        return "EasternStandardTime(timestamp=$timestamp, dateValue=$dateValue, stringValue=$stringValue)"
    }

    companion object {
        val TAG = EasternStandardTime::class.java.simpleName
        val FORMAT_WITH_SECOND = "yyyy-MM-dd HH:mm:ss"
        val FORMAT_WITHOUT_SECOND = "yyyy-MM-dd HH:mm"
        val DATE_FORMAT_WITH_SECOND = SimpleDateFormat(FORMAT_WITH_SECOND, Locale.US)
        val DATE_FORMAT_WITHOUT_SECOND = SimpleDateFormat(FORMAT_WITHOUT_SECOND, Locale.US)

        init {
            DATE_FORMAT_WITH_SECOND.timeZone = TimeZone.getTimeZone("GMT-5:00")
            DATE_FORMAT_WITHOUT_SECOND.timeZone = TimeZone.getTimeZone("GMT-5:00")
        }
    }
}
