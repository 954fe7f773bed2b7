package com.garbelix.sdk.compliance.bean

import com.garbelix.sdk.payment.bean.GPCPurchaseRestriction

/**
 * What the compliance rules restrict for the player: play time per day, the time of day, and
 * purchases (null: no such restriction), with the notice shown ahead of them.
 */
class GPCComplianceRestrictions(val advanceNotice: String) {
    /**
     * Each starts null and is set only for the restrictions that apply; advanceNotice is fixed at
     * construction.
     */
    var duration: GPCComplianceDurationRestriction? = null
    var time: GPCComplianceTimeRestriction? = null
    var purchase: GPCPurchaseRestriction? = null
}
