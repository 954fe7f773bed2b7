package com.garbelix.sdk.misc

import com.garbelix.sdk.compliance.bean.GPCComplianceRestrictions
import com.garbelix.sdk.compliance.bean.GPCComplianceStatus
import com.garbelix.sdk.realname.bean.GPCRealNameVerificationResult
import com.garbelix.sdk.utils.modules.ModulesManager

/**
 * What a compliance check that failed reports: the player's last known real-name state (the data
 * center's "RealnameVerificationState"), no rule known to be on, and no restrictions.
 */
object ErrorManager {

    /**
     * The state comes from the data center, so it is whatever was stored last, not checked again
     * here.
     */
    fun currentStatus(): GPCComplianceStatus {
        return GPCComplianceStatus().apply {
            // A missing data center module or a stored value of another type leaves the result
            // null instead of throwing.
            realNameVerificationResult =
                ModulesManager.dataCenterModule()?.get("RealnameVerificationState") as? GPCRealNameVerificationResult
            timestamp = System.currentTimeMillis()
        }
    }

    fun currentRestrictions(): GPCComplianceRestrictions {
        return GPCComplianceRestrictions("")
    }
}
