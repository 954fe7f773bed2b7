/*
 * Holds one point in time as seconds, Date and text, with the text always rendered in a fixed
 * GMT-5 offset. Instances are filled by one of three initializers, which parse a string in either
 * of two default patterns, parse with a caller-supplied pattern, or take epoch seconds. Both
 * shared formatters live in the companion and get their zone in its init block, so every stored
 * string uses the seconds pattern in GMT-5. A failed parse logs and leaves all three fields as
 * they were.
 */
package com.garbelix.sdk.bean

import com.garbelix.util.LogUtils
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class GPCEasternStandardTime: Serializable{

    companion object {

        val TAG = "GPCEasternStandardTime"
        val FORMAT_WITH_SECOND: String = "yyyy-MM-dd HH:mm:ss"
        val FORMAT_WITHOUT_SECOND: String = "yyyy-MM-dd HH:mm"

        /**
         * GMT-5:00 is a fixed offset, so no daylight-saving shift is ever applied.
         */
        val DATE_FORMAT_WITH_SECOND: SimpleDateFormat = SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            Locale.US
        )
        val DATE_FORMAT_WITHOUT_SECOND: SimpleDateFormat = SimpleDateFormat(
            "yyyy-MM-dd HH:mm",
            Locale.US
        )

        init {
            DATE_FORMAT_WITH_SECOND.timeZone = TimeZone.getTimeZone("GMT-5:00")
            DATE_FORMAT_WITHOUT_SECOND.timeZone = TimeZone.getTimeZone("GMT-5:00")
        }
    }

    /**
     * All three fields are set together by the initializers and stay null until one succeeds.
     */
    var timestamp: Long? = null
        private set
    var dateValue: Date? = null
        private set
    var stringValue: String? = null
        private set

    override fun toString(): String {
        return "GPCEasternStandardTime(timestamp=$timestamp, dateValue=$dateValue, stringValue=$stringValue)"
    }

    /**
     * Input without seconds is stored with ":00" seconds, because stringValue is always
     * re-formatted with the seconds pattern.
     */
    fun initFromString(dateStr: String) {
        val dateT = generatorDate(dateStr)
        if (dateT != null) {
            timestamp = getTimestampOfSecond(dateT)
            dateValue = dateT
            stringValue = DATE_FORMAT_WITH_SECOND.format(dateT)
        }
    }

    fun initFromString(dateStr: String, dateFormatStr: String) {
        try {
            // This formatter has no zone set, so it parses in the JVM default zone, while
            // stringValue below is rendered in GMT-5. An invalid pattern throws
            // IllegalArgumentException, which the generic catch handles.
            val dateT: Date? = SimpleDateFormat(dateFormatStr, Locale.US).parse(dateStr)
            if (dateT != null) {
                timestamp = getTimestampOfSecond(dateT)
                dateValue = dateT
                stringValue = DATE_FORMAT_WITH_SECOND.format(dateT)
            } else {
                LogUtils.e(TAG, "Please checking date format is $dateFormatStr.format is valid.")
            }
        } catch (e: ParseException) {
            LogUtils.e(TAG, "Please checking date format is $dateFormatStr.", e)
        } catch (e: Exception) {
            LogUtils.e(TAG, "Please checking $dateFormatStr is valid.", e)
        }
        return
    }

    fun initWithTimestampOfSecond(timestampOfSecond: Long) {
        timestamp = timestampOfSecond
        // Seconds become milliseconds here; for example, 90 becomes Date(90000).
        val dateT = Date(timestampOfSecond * 1000)
        dateValue = dateT
        stringValue = DATE_FORMAT_WITH_SECOND.format(dateValue)
    }

    /**
     * Tries the seconds pattern first, then the minutes-only pattern, and returns null only when
     * both parsers reject the string.
     */
    private fun generatorDate(dateStr: String): Date? {
        try {
            return DATE_FORMAT_WITH_SECOND.parse(dateStr)
        } catch (e: ParseException) {
            try {
                return DATE_FORMAT_WITHOUT_SECOND.parse(dateStr)
            } catch (e: ParseException) {
                LogUtils.e(
                    TAG,
                    "Please checking date format is $FORMAT_WITH_SECOND or $FORMAT_WITHOUT_SECOND.",
                    e
                )
            }
        }
        return null
    }

    private fun getTimestampOfSecond(dateT: Date): Long {
        // Integer division truncates: 1999 ms becomes 1 second, so sub-second precision is
        // dropped.
        return dateT.time / 1000
    }
}
