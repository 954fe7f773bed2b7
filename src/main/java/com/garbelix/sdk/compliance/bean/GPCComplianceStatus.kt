package com.garbelix.sdk.compliance.bean

import com.garbelix.sdk.realname.bean.GPCRealNameVerificationResult

/**
 * Where the player stands with the compliance rules: the real-name state, which rules are on, and
 * the time (epoch ms) the restrictions count from.
 */
class GPCComplianceStatus {
    var realNameVerificationResult: GPCRealNameVerificationResult? = null
    var isRealNameVerficationEnable: Boolean = false
    /**
     * Defaults to gracefully, as getMode does for unknown values.
     */
    var realNameVerficationMode: RealnameMode = RealnameMode.MODE_GRACEFULLY
    var isGuestRestrictEnable: Boolean = false
    var isMinorsRestrictEnable: Boolean = false
    /**
     * 0 until a status is filled in.
     */
    var timestamp: Long = 0

    /**
     * Gracefully: the player may put the verification off; strictly: the player must verify to
     * play on.
     */
    enum class RealnameMode(val mode: Int) {
        MODE_GRACEFULLY(1),
        MODE_STRICTLY(2);

        companion object {
            /**
             * The config's mode; an unknown one is taken as gracefully.
             */
            fun getMode(mode: Int): RealnameMode {
                // For example, 2 gives MODE_STRICTLY, while 0 (a config without "mode") or 3 gives
                // MODE_GRACEFULLY.
                return values().firstOrNull { it.mode == mode } ?: MODE_GRACEFULLY
            }
        }
    }

    override fun toString(): String {
        return "GPCComplianceStatus(realNameVerificationResult=$realNameVerificationResult, " +
                "isRealNameVerficationEnable=$isRealNameVerficationEnable, realNameVerficationMode=$realNameVerficationMode, " +
                "isGuestRestrictEnable=$isGuestRestrictEnable, isMinorsRestrictEnable=$isMinorsRestrictEnable, timestamp=$timestamp)"
    }
}
