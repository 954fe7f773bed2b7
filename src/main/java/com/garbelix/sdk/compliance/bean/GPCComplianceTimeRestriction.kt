package com.garbelix.sdk.compliance.bean

/**
 * The time of day ("HH:mm" to "HH:mm") the player may play in.
 */
class GPCComplianceTimeRestriction {
    /**
     * Empty until set; the "HH:mm" form is not checked here.
     */
    var start: String = ""
    var end: String = ""
    var text: GPCComplianceTimeRestrictionText? = null
}
