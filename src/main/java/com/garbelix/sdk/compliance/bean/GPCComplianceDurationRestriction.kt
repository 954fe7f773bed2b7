package com.garbelix.sdk.compliance.bean

/**
 * The play time allowed today (hours, or UNLIMITED), and how often (minutes) to remind of it.
 */
class GPCComplianceDurationRestriction {
    /**
     * Defaults to UNLIMITED, so a restriction left unset allows any amount of play time.
     */
    var duration: Double = UNLIMITED
    var rotation: Int = 0
    var text: GPCComplianceDurationRestrictionText? = null

    companion object {
        const val UNLIMITED: Double = -1.0
    }
}
