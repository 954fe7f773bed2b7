package com.garbelix.sdk.compliance.bean

/**
 * The texts of the play-time restriction: the reminder while playing, the alert before the time is
 * up, the notice when it is up, and the text while it stays restricted.
 */
class GPCComplianceDurationRestrictionText(
    val staged: String,
    val alert: String,
    val executed: String,
    val restricted: String
)
