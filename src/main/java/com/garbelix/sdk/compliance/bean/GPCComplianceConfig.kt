/*
 * Turns the compliance config text into nested immutable data classes through parseFromJson, with
 * one private helper per sub-object. Only the root "on" flag and a few keys inside present
 * sections are read with throwing getters; the rest use opt getters that fall back to false, 0,
 * 0.0 or "". Any thrown exception, whether from bad JSON, a missing required key or a non-numeric
 * stage key, is caught once in parseFromJson, which logs it and returns null for the whole config.
 */
package com.garbelix.sdk.compliance.bean

import com.garbelix.util.LogUtils
import org.json.JSONObject

/**
 * The compliance config (app config "compliance_v4"):
 * ```
 * {"on": true,
 *  "realname": {"on": true, "mode": 1},
 *  "verifying": {"as_adult": false},
 *  "guest": {"on": true, "advance_notice": "...", "duration_allowed": {...}, "period_allowed": {...},
 *            "payment_cap": {"cap": {"single": 0, "daily": 0, "monthly": 0}, "text": {"restricted": "..."}}},
 *  "minors": {"on": true, "advance_notice": "...", "duration_allowed": {...}, "period_allowed": {...},
 *             "staged_payment_cap": {"stages": {"<juveniles level>": {"cap": {...}, "text": {"restricted": "..."}}}}}}
 * ```
 * with "duration_allowed" {"general": hours, "legal_holidays": hours (0 no limit), "rotation": minutes,
 * "text": {"staged", "alert", "executed", "restricted"}} and "period_allowed" {"from": "HH:mm", "to": "HH:mm",
 * "text": {"alert", "executed", "restricted"}}. A missing section is null.
 */
data class GPCComplianceConfig(
    val on: Boolean,
    val realNameConfig: RealNameConfig?,
    val verifyingConfig: VerifyingConfig?,
    val guestComplianceConfig: GuestComplianceConfig?,
    val minorsComplianceConfig: MinorsComplianceConfig?
) {
    data class RealNameConfig(val on: Boolean, val mode: Int)

    data class VerifyingConfig(val asAdult: Boolean)

    data class GuestComplianceConfig(
        val on: Boolean,
        val advanceNotice: String?,
        val durationAllowed: DurationAllowed?,
        val periodAllowed: PeriodAllowed?,
        val paymentCap: PaymentCap?
    )

    data class MinorsComplianceConfig(
        val on: Boolean,
        val advanceNotice: String?,
        val durationAllowed: DurationAllowed?,
        val periodAllowed: PeriodAllowed?,
        val stagedPaymentCap: StagedPaymentCap?
    )

    /** Amounts; 0 allows nothing, -1 has no cap. */
    data class Cap(val single: Double, val daily: Double, val monthly: Double)

    /**
     * cap is null when the "cap" object is absent, while the "text" object stays required.
     */
    data class PaymentCap(val cap: Cap?, val text: PaymentCapText)

    data class PaymentCapText(val restricted: String)

    /**
     * The keys are the JSON stage names converted to Int, e.g. "16" becomes 16.
     */
    data class StagedPaymentCap(val stages: Map<Int, PaymentCap>)

    /**
     * A missing "general" or "legal_holidays" reads as 0.0 and a missing "rotation" as 0; the
     * constructor order differs from the JSON's.
     */
    data class DurationAllowed(
        val text: DurationText,
        val rotation: Int,
        val legalHolidays: Double,
        val general: Double
    )

    data class DurationText(val staged: String, val alert: String, val executed: String, val restricted: String)

    data class PeriodAllowed(val from: String, val to: String, val text: PeriodText)

    data class PeriodText(val alert: String, val executed: String, val restricted: String)

    companion object {
        private const val TAG = "GPCComplianceConfig"

        /**
         * Null when the text is not such a config.
         */
        fun parseFromJson(json: String): GPCComplianceConfig? {
            return try {
                val root = JSONObject(json)
                GPCComplianceConfig(
                    root.getBoolean("on"),
                    root.optJSONObject("realname")?.let { RealNameConfig(it.optBoolean("on"), it.optInt("mode")) },
                    root.optJSONObject("verifying")?.let { VerifyingConfig(it.optBoolean("as_adult")) },
                    root.optJSONObject("guest")?.let {
                        GuestComplianceConfig(
                            it.optBoolean("on"), optString(it, "advance_notice"),
                            durationAllowed(it.optJSONObject("duration_allowed")),
                            periodAllowed(it.optJSONObject("period_allowed")),
                            paymentCap(it.optJSONObject("payment_cap"))
                        )
                    },
                    root.optJSONObject("minors")?.let {
                        MinorsComplianceConfig(
                            it.optBoolean("on"), optString(it, "advance_notice"),
                            durationAllowed(it.optJSONObject("duration_allowed")),
                            periodAllowed(it.optJSONObject("period_allowed")),
                            it.optJSONObject("staged_payment_cap")?.let { staged -> stagedPaymentCap(staged) }
                        )
                    }
                )
            } catch (e: Exception) {
                LogUtils.e(TAG, "not a compliance config", e)
                null
            }
        }

        /**
         * isNull is true both for a missing key and for JSON null, so either gives null rather
         * than optString's empty string.
         */
        private fun optString(json: JSONObject, name: String): String? {
            return if (json.isNull(name)) null else json.getString(name)
        }

        private fun durationAllowed(json: JSONObject?): DurationAllowed? {
            json ?: return null
            // A duration_allowed object without "text" throws and fails the whole config; missing
            // texts inside it read as "".
            val text = json.getJSONObject("text")
            return DurationAllowed(
                DurationText(
                    text.optString("staged"), text.optString("alert"),
                    text.optString("executed"), text.optString("restricted")
                ),
                json.optInt("rotation"),
                json.optDouble("legal_holidays", 0.0),
                json.optDouble("general", 0.0)
            )
        }

        private fun periodAllowed(json: JSONObject?): PeriodAllowed? {
            json ?: return null
            val text = json.getJSONObject("text")
            return PeriodAllowed(
                json.getString("from"), json.getString("to"),
                PeriodText(text.optString("alert"), text.optString("executed"), text.optString("restricted"))
            )
        }

        private fun paymentCap(json: JSONObject?): PaymentCap? {
            json ?: return null
            // All three amounts are required once "cap" exists, so {"single": 0} alone throws.
            val cap = json.optJSONObject("cap")?.let {
                Cap(it.getDouble("single"), it.getDouble("daily"), it.getDouble("monthly"))
            }
            // A payment_cap without "text" throws, which fails the whole config.
            return PaymentCap(cap, PaymentCapText(json.getJSONObject("text").optString("restricted")))
        }

        private fun stagedPaymentCap(json: JSONObject): StagedPaymentCap {
            val stages = HashMap<Int, PaymentCap>()
            json.optJSONObject("stages")?.let { all ->
                val levels = all.keys()
                while (levels.hasNext()) {
                    val level = levels.next()
                    // getJSONObject never yields null, so each level is stored; a key such as
                    // "adult" throws NumberFormatException in toInt, and keys "7" and "07" both
                    // land on 7, with the one iterated later winning.
                    paymentCap(all.getJSONObject(level))?.let { stages[level.toInt()] = it }
                }
            }
            return StagedPaymentCap(stages)
        }
    }
}
