package com.garbelix.sdk.compliance.bean

/**
 * The texts of the time-of-day restriction: the alert before it starts, the notice when it does,
 * and the text while it lasts.
 */
class GPCComplianceTimeRestrictionText(val alert: String, val executed: String, val restricted: String)
