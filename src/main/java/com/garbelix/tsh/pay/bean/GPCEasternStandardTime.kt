/*
 * Holds one instant in three synced forms: seconds since the epoch, a Date, and a "yyyy-MM-dd
 * HH:mm:ss" string rendered at a fixed UTC-5 offset. Callers fill it with one of the init methods,
 * then read it through the getters. All three stay null until an init succeeds. Parsing failures
 * are logged and leave any earlier values unchanged. The companion formatters are shared by every
 * instance.
 */
package com.garbelix.tsh.pay.bean

import android.annotation.SuppressLint
import com.garbelix.operations.utils.LogUtils
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal class GPCEasternStandardTime: Serializable {
    private var timestamp: Long? = null
    private var dateValue: Date? = null
    private var stringValue: String? = null

    companion object{
        val TAG = "GPCEasternStandardTime"

        val FORMAT_WITH_SECOND = "yyyy-MM-dd HH:mm:ss"
        val FORMAT_WITHOUT_SECOND = "yyyy-MM-dd HH:mm"

        // Fixed UTC-5 offset, without daylight saving
        @SuppressLint("SimpleDateFormat")
        val DATE_FORMAT_WITH_SECOND = SimpleDateFormat(FORMAT_WITH_SECOND, Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT-5:00") }

        @SuppressLint("SimpleDateFormat")
        val DATE_FORMAT_WITHOUT_SECOND = SimpleDateFormat(FORMAT_WITHOUT_SECOND, Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT-5:00") }
    }

    fun getTimestamp() = timestamp

    fun getDateValue() = dateValue

    fun getStringValue() = stringValue

    /**
     * The full pattern must go first, because the minutes-only pattern also accepts a string that
     * has seconds and silently drops them. Input matching neither pattern returns null after
     * logging.
     */
    private fun generatorDate(dateStr: String): Date? {
        return try {
            DATE_FORMAT_WITH_SECOND.parse(dateStr)
        }catch (e: ParseException){
            try {
                DATE_FORMAT_WITHOUT_SECOND.parse(dateStr)
            }catch (e: ParseException){
                LogUtils.e(TAG, "Please checking date format is ${FORMAT_WITH_SECOND} or ${FORMAT_WITHOUT_SECOND}.", e)
                null
            }
        }
    }

    /**
     * Integer division truncates, so 1500 ms gives 1 s.
     */
    private fun getTimestampOfSecond(date: Date) = date.time/1000

    fun initFromString(dateStr: String){
        generatorDate(dateStr)?.let date@{ date ->
            this.timestamp = getTimestampOfSecond(date)
            this.dateValue = date
            // Always rendered with seconds, so minutes-only input gains ":00".
            this.stringValue = DATE_FORMAT_WITH_SECOND.format(date)
        }
    }

    /**
     * The caller's pattern is parsed in the device's default time zone, not UTC-5. An invalid
     * pattern throws from the constructor and lands in the generic catch.
     */
    fun initFromString(dateStr: String, dateFormatStr: String){
        try {
            SimpleDateFormat(dateFormatStr, Locale.US)
                .parse(dateStr)?.let date@{ date ->
                    this.timestamp = getTimestampOfSecond(date)
                    this.dateValue = date
                    this.stringValue = DATE_FORMAT_WITH_SECOND.format(date)
                } ?: kotlin.run {
                    LogUtils.e(TAG, "Please checking date format is ${dateFormatStr}.format is valid.")
                }
        }catch (e: ParseException){
            LogUtils.e(TAG, "Please checking date format is ${dateFormatStr}.", e)
        }catch (e: Exception){
            LogUtils.e(TAG, "Please checking ${dateFormatStr} is valid.", e)
        }
    }

    fun initWithTimestampOfSecond(timestamp: Long){
        this.timestamp = timestamp

        // Converts back to milliseconds, so the Date always has a zero sub-second part.
        this.dateValue = Date(timestamp * 1000)
        DATE_FORMAT_WITH_SECOND.format(dateValue!!)
            .let { this.stringValue = it }
    }

    override fun toString(): String {
        return "GPCEasternStandardTime(timestamp=$timestamp, dateValue=$dateValue, stringValue=$stringValue)"
    }
}
