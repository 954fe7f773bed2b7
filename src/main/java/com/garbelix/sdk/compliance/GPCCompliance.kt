/*
 * Decides a player's compliance outcome by chaining two asynchronous requests: check asks the
 * real-name verifier for the player's verification state, CheckStateCallback then fetches the
 * named compliance app config, and ConfigLoadListener hands the loaded or backup config to
 * dispatchResult. dispatchResult parses that config into switch flags on a GPCComplianceStatus,
 * picks postponing, adult, minor, verifying or guest from the verification state, and builds
 * duration, time-of-day and purchase restrictions from the matching config section. Each check
 * call owns its own ResultDispatcher and FailbackRecorder, which travel through both callbacks so
 * that a fallback to backup config is reported after the outcome callback.
 */
package com.garbelix.sdk.compliance

import android.content.Context
import com.garbelix.sdk.bean.GPCAppConfig
import com.garbelix.sdk.bean.GPCAppConfigBackup
import com.garbelix.sdk.bean.GPCEasternStandardTime
import com.garbelix.sdk.compliance.bean.GPCComplianceConfig
import com.garbelix.sdk.compliance.bean.GPCComplianceDurationRestriction
import com.garbelix.sdk.compliance.bean.GPCComplianceDurationRestrictionText
import com.garbelix.sdk.compliance.bean.GPCComplianceRestrictions
import com.garbelix.sdk.compliance.bean.GPCComplianceStatus
import com.garbelix.sdk.compliance.bean.GPCComplianceTimeRestriction
import com.garbelix.sdk.compliance.bean.GPCComplianceTimeRestrictionText
import com.garbelix.sdk.error.GPCException
import com.garbelix.sdk.misc.ErrorManager
import com.garbelix.sdk.payment.bean.GPCPurchaseRestriction
import com.garbelix.sdk.payment.bean.GPCPurchaseRestrictionText
import com.garbelix.sdk.realname.GPCVerificationPanelListener
import com.garbelix.sdk.realname.bean.GPCRealNameVerificationAppearance
import com.garbelix.sdk.realname.bean.GPCRealNameVerificationResult
import com.garbelix.sdk.realname.bean.GPCRealNameVerificationState
import com.garbelix.sdk.realname.helper.RealNameVerification
import com.garbelix.sdk.service.GPCAppConfigService
import com.garbelix.sdk.utils.factory.MiscFactory
import com.garbelix.util.LogUtils
import org.json.JSONObject

/**
 * Panel display, appearance and closing are passed straight to the shared verifier, while check
 * runs the full state-plus-config flow.
 */
class GPCCompliance {

    /**
     * Obtained once per instance from MiscFactory and used by both the check flow and the panel
     * methods.
     */
    private val realNameVerification: RealNameVerification = MiscFactory.getRealNameVerification()

    /**
     * Read only when the real-name state callback fires, so a setConfigName call made after check
     * but before that callback still changes which config that check loads.
     */
    private var configName: String = CONFIG_NAME

    companion object {
        /**
         * LATEST is the failback entry value written when fresh config loads, and CONFIG_NAME is
         * the default config key.
         */
        const val TAG = "GPCCompliance"
        const val LATEST = "latest"
        const val CONFIG_NAME = "compliance_v4"
    }


    /**
     * fetch all verification info and clear.
     */
    fun check(listener: GPCComplianceClearListener?) {
        // Built fresh on every call so that concurrent checks never share listeners or failback
        // entries.
        val dispatcher = ResultDispatcher(listener)
        val failbackLogger = FailbackRecorder()
        // Only the real-name state request starts here; the config request waits for its result,
        // so a state error reaches the listener without any config being loaded.
        realNameVerification.requestState(CheckStateCallback(dispatcher, failbackLogger, this));
    }


    /**
     * detect real name verification flow
     */
    fun showRealNameVerificationPanel(context: Context, listener: GPCVerificationPanelListener) {
        realNameVerification.showPanel(context, listener)
    }

    fun setAppearance(appearance: GPCRealNameVerificationAppearance) {
        realNameVerification.setAppearance(appearance)
    }

    /**
     * Overrides the config key used by later state callbacks; nothing checks that the name exists.
     */
    fun setConfigName(configName: String) {
        this.configName = configName
    }

    fun closeRealNameVerificationPanel() {
        realNameVerification.closePanel()
    }


    /**
     * Collects the source of the config as JSON, and it is reported only when logged is true,
     * which only the backup-config path sets.
     */
    private class FailbackRecorder() {
        val failbackLog = JSONObject()
        var logged = false

        /**
         * Returns false instead of throwing when JSONObject.put fails, and the error is logged;
         * callers use the result to decide whether to mark the log as reported.
         */
        fun putLogEntry(name: String, value: String?): Boolean {
            return try {
                failbackLog.put(name, value)
                true
            } catch (ex: Exception) {
                LogUtils.e(TAG, "", ex)
                false
            }
        }
    }

    /**
     * Each outcome method calls the listener if it is present and then reports the failback log,
     * so didFailback always comes after the outcome and even fires when the listener is null check
     * passes later.
     */
    private class ResultDispatcher(val listener: GPCComplianceClearListener?) {
        /**
         * Errors carry ErrorManager's current status and restrictions rather than anything
         * computed by this check, and they never trigger a failback report.
         */
        fun notifyError(ex: GPCException) {
            listener?.let {
                val errorInfo = ErrorManager
                it.onError(ex, errorInfo.currentStatus(), errorInfo.currentRestrictions())
            }
        }

        fun notifyPostponing(statues: GPCComplianceStatus, failbackLogger: FailbackRecorder) {
            listener?.let {
                it.onPostponing(statues)
            }
            notifyFailback(failbackLogger)
        }

        fun notifyGuest(status: GPCComplianceStatus, restrictions: GPCComplianceRestrictions?, failbackLogger: FailbackRecorder) {
            listener?.let {
                it.onGuest(status, restrictions)
            }
            notifyFailback(failbackLogger)
        }

        fun notifyVerifying(status: GPCComplianceStatus, restrictions: GPCComplianceRestrictions?, failbackLogger: FailbackRecorder) {
            listener?.let {
                it.onVerifying(status, restrictions)
            }
            notifyFailback(failbackLogger)
        }

        fun notifyAdult(status: GPCComplianceStatus, failbackLogger: FailbackRecorder) {
            listener?.let {
                //Report statues
                it.onAdult(status)
            }
            notifyFailback(failbackLogger)
        }

        fun notifyMinor(status: GPCComplianceStatus, restrictions: GPCComplianceRestrictions?, failbackLogger: FailbackRecorder) {
            listener?.let {
                it.onMinor(status, restrictions)
            }
            notifyFailback(failbackLogger)
        }

        /**
         * With only the "latest" entry written, logged stays false and nothing is reported; after
         * a backup load the JSON holds the backup time under "config".
         */
        private fun notifyFailback(failbackLogger: FailbackRecorder) {
            if (failbackLogger.logged) {
                val failbackContent = failbackLogger.failbackLog.toString()
                LogUtils.w(TAG, "failback log:$failbackContent")
                listener?.let {
                    //Report failback message
                    it.didFailback(failbackContent)
                }
            }
        }
    }


    /**
     * Runs once per check on the config service callback thread, turning the parsed config and the
     * verification result into exactly one listener outcome.
     */
    private fun dispatchResult(
        appConf: GPCAppConfig?,
        serverTime: GPCEasternStandardTime, result: GPCRealNameVerificationResult,
        failbackLogger: FailbackRecorder,
        dispatcher: ResultDispatcher?
    ) {
        // When the app config is null, an empty string is parsed instead; any null parse result
        // ends the flow with error code 330103 and no failback report.
        val config = GPCComplianceConfig.parseFromJson(appConf?.rawString ?: "")
        if (config == null) {

            dispatcher?.let {
                val ex = GPCException.exception("330103", "20")
                it.notifyError(ex)
            }
            return
        }

        LogUtils.d(TAG, config.toString())
        val isOpenCompliance = config.on
        val state = GPCComplianceStatus()
        state.realNameVerificationResult = result
        // With compliance switched off, all three feature flags are cleared and postponing is
        // reported no matter what the verification state is.
        if (!isOpenCompliance) {

            //Mode MODE_GRACEFULLY-> invalid state
            state.isRealNameVerficationEnable = false
            state.realNameVerficationMode = GPCComplianceStatus.RealnameMode.MODE_GRACEFULLY
            //hide guest compliance
            state.isGuestRestrictEnable = false
            //minor compliance is disable.
            state.isMinorsRestrictEnable = false

            dispatcher?.let {
                it.notifyPostponing(state, failbackLogger)
            }
            return
        } else {
            //Compliance is open

            //** real name status **
            if (config.realNameConfig == null) {
                //Invalid
                state.isRealNameVerficationEnable = false
                // A missing real-name section is treated as disabled in graceful mode, the same as
                // compliance being off.
                state.realNameVerficationMode = GPCComplianceStatus.RealnameMode.MODE_GRACEFULLY
            } else {
                state.isRealNameVerficationEnable = config.realNameConfig!!.on
                // The numeric mode from config is mapped through RealnameMode.getMode.
                state.realNameVerficationMode = GPCComplianceStatus.RealnameMode.getMode(config.realNameConfig!!.mode)
            }

            //** guest **
            if (config.guestComplianceConfig == null) {
                //Compliance status is off
                state.isGuestRestrictEnable = false
            } else {
                //Status follows the config
                state.isGuestRestrictEnable = config.guestComplianceConfig!!.on
            }

            //** minors **
            if (config.minorsComplianceConfig == null) {
                //Compliance status is off
                state.isMinorsRestrictEnable = false
            } else {
                //Status follows the config
                state.isMinorsRestrictEnable = config.minorsComplianceConfig!!.on
            }
        }

        // Authorized players split on isMinor, Submitted players are treated as verifying, and
        // every other state is treated as a guest.
        when (result.state) {

            GPCRealNameVerificationState.GPCRealNameVerificationAuthorized -> {

                if (!result.isMinor) {
                    LogUtils.d(TAG, "player is adult.")
                    dispatcher?.let {
                        //Report result
                        it.notifyAdult(state, failbackLogger)
                    }
                } else {
                    // Minor restrictions and the timestamp are only set when minor restrictions
                    // are enabled; otherwise onMinor gets null restrictions and the status keeps
                    // its default timestamp.
                    var holes: GPCComplianceRestrictions? = null
                    if (state.isMinorsRestrictEnable) {
                        holes = getMinorsRestrictions(result, config)
                        state.timestamp = resolveTimestamp(appConf, serverTime)
                    }
                    LogUtils.d(TAG, "player is minor.")
                    dispatcher?.let {
                        //Report result
                        it.notifyMinor(state, holes, failbackLogger)
                    }
                }
            }

            // Guest restrictions are computed whenever guest restrictions are enabled, but they
            // are only passed on when the verifying section exists and asAdult is false.
            GPCRealNameVerificationState.GPCRealNameVerificationSumbitted -> {
                var holes: GPCComplianceRestrictions? = null
                if (state.isGuestRestrictEnable) {
                    holes = getGuestRestrictions(result, config)
                }
                // Unlike the minor branch, the timestamp is set here whether or not guest
                // restrictions are enabled.
                state.timestamp = resolveTimestamp(appConf, serverTime)
                LogUtils.d(TAG, "player is guest, in verifying.")

                //If verifying, read the verfiying config to judge player status
                if (config.verifyingConfig == null || config.verifyingConfig!!.asAdult) {
                    //as adult
                    LogUtils.d(TAG, "asAdult")

                    dispatcher?.let {
                        //Report result
                        it.notifyVerifying(state, null, failbackLogger)
                    }

                } else {
                    LogUtils.d(TAG, "asGuest")

                    dispatcher?.let {
                        //Report result
                        it.notifyVerifying(state, holes, failbackLogger)
                    }
                }
            }

            else -> {
                // Covers every state not matched above, so any new verification state also falls
                // through to guest handling.
                var holes: GPCComplianceRestrictions? = null
                //guest
                if (state.isGuestRestrictEnable) {
                    holes = getGuestRestrictions(result, config)
                }
                state.timestamp = resolveTimestamp(appConf, serverTime)
                LogUtils.d(TAG, "player is guest.")

                dispatcher?.let {
                    //Report result
                    it.notifyGuest(state, holes, failbackLogger)
                }
            }
        }
    }

    /**
     * Bridges the real-name state request to the config request, forwarding only errors directly
     * to the dispatcher.
     */
    private class CheckStateCallback(
        val dispatcher: ResultDispatcher,
        val failbackLogger: FailbackRecorder,
        val compliance: GPCCompliance
    ) : com.garbelix.sdk.realname.GPCCheckRealNameStateCallback {
        override fun onError(ex: GPCException) {
            dispatcher.notifyError(ex)
        }

        /**
         * The serverTime given here is not forwarded; the time that reaches dispatchResult comes
         * from the config service callback instead.
         */
        override fun onResult(result: GPCRealNameVerificationResult, serverTime: GPCEasternStandardTime) {
            GPCAppConfigService.instance().requestAppConfig(
                compliance.configName,
                ConfigLoadListener(failbackLogger, compliance, result, dispatcher)
            )
        }
    }

    /**
     * Handles both config outcomes and writes the config source into the failback log before
     * running dispatchResult.
     */
    private class ConfigLoadListener(
        val failbackLogger: FailbackRecorder,
        val compliance: GPCCompliance,
        val result: GPCRealNameVerificationResult,
        val dispatcher: ResultDispatcher
    ) : GPCAppConfigService.AppConfigListener {

        override fun onAppConfigLoadFailed(
            backup: GPCAppConfigBackup?, currentTime: GPCEasternStandardTime,
            ex: GPCException
        ) {
            // With no backup, the listener is told of error 330102 only when ex.isOccurred is
            // true; otherwise the check ends with no callback at all.
            if (backup == null) {
                LogUtils.e(TAG, "load AppConf Error.")
                if (ex.isOccurred) {
                    //Throw error
                    dispatcher.notifyError(GPCException.exception("330102", null, "20", ex))
                }
                return
            } else {
                //process compliance logic with backup appConf
                LogUtils.d(TAG, "load from backup.")
                val timestampInBackup = GPCEasternStandardTime()
                // The backup time is stored in milliseconds and converted to whole seconds by
                // integer division, for example 1,234,567 becomes 1234.
                timestampInBackup.initWithTimestampOfSecond(backup.backupsTimeStamp / 1000)
                // logged is set only when the entry was stored, so a failed put suppresses the
                // later didFailback call.
                if (failbackLogger.putLogEntry("config", timestampInBackup.stringValue)) {
                    failbackLogger.logged = true
                }
                //Implement compliance logic
                compliance.dispatchResult(backup.appConf, currentTime, result, failbackLogger, dispatcher)
            }
        }

        /**
         * Fresh config writes "latest" but leaves logged false, so no failback is reported on this
         * path.
         */
        override fun onAppConfigLoadFinished(appConfig: GPCAppConfig?, serverEasternTime: GPCEasternStandardTime) {
            //Using the latest appConf
            failbackLogger.putLogEntry("config", LATEST)
            //Implement compliance logic
            compliance.dispatchResult(appConfig, serverEasternTime, result, failbackLogger, dispatcher)
        }
    }


    /**
     * Returns epoch milliseconds, using server time only when a config from the server is present
     * and the server supplied a timestamp; a null or local config always uses the device clock.
     */
    private fun resolveTimestamp(appConf: GPCAppConfig?, serverEasternTime: GPCEasternStandardTime): Long {
        //Only if using the server time, judge timestampIsMs
        var timestampIsMs = appConf == null || appConf.isLocalConfig
        //If there is no server time value, use the local time to make up
        LogUtils.d(TAG, "using server time judge? $timestampIsMs")
        val localTimeMilliSeconds = System.currentTimeMillis()
        //Set timestamp accordance to the result that if using the server time
        if ((!timestampIsMs) && (null != serverEasternTime.timestamp)) {
            // The cast binds before the multiplication, so a server value of 1,700,000 seconds
            // becomes 1,700,000,000 milliseconds.
            return (serverEasternTime.timestamp as Long * 1000)
        } else {
            return localTimeMilliSeconds
        }
    }

    /**
     * Builds guest restrictions from the guest section, taking the advance notice text, duration,
     * allowed period and a single flat payment cap.
     */
    private fun getGuestRestrictions(result: GPCRealNameVerificationResult, config: GPCComplianceConfig): GPCComplianceRestrictions {

        //** guest config **
        val guestComplianceConfig = config.guestComplianceConfig
        // With no guest section, an empty-notice restriction set with no duration, time or
        // purchase rules is returned instead of null.
        if (guestComplianceConfig == null) {
            LogUtils.d(TAG, "Do not find guest compliance config.")
            return GPCComplianceRestrictions("").apply {
                duration = null
                time = null
                purchase = null
            }
        }
        val results = GPCComplianceRestrictions(guestComplianceConfig.advanceNotice ?: "")

        results.apply {
            duration = toDurationRestriction(result, guestComplianceConfig.durationAllowed)
            time = toTimeRestriction(guestComplianceConfig.periodAllowed)
            // Without a payment cap, purchase stays null, meaning no purchase limit is passed on.
            if (guestComplianceConfig.paymentCap == null) {
                purchase = null
            } else {
                guestComplianceConfig.paymentCap?.let {
                    purchase = it.cap.toPurchaseRestriction()
                    // The cap text replaces any text set while the cap was converted, and the safe
                    // call skips it when the conversion returned null.
                    purchase?.text = GPCPurchaseRestrictionText(it.text.restricted)
                }
            }
        }

        return results
    }

    /**
     * Like the guest version, except purchase caps are staged and picked by the player's
     * juvenilesLevel.
     */
    private fun getMinorsRestrictions(result: GPCRealNameVerificationResult, config: GPCComplianceConfig): GPCComplianceRestrictions {
        val ticketConfig = config.minorsComplianceConfig

        if (ticketConfig == null) {
            LogUtils.d(TAG, "Do not find minors compliance config.")
            return GPCComplianceRestrictions("").apply {
                duration = null
                time = null
                purchase = null
            }
        }

        val results = GPCComplianceRestrictions(ticketConfig.advanceNotice ?: "").apply {
            duration = toDurationRestriction(result, ticketConfig.durationAllowed)
            time = toTimeRestriction(ticketConfig.periodAllowed)
            if (ticketConfig.stagedPaymentCap == null) {
                purchase = null
            } else {
                ticketConfig.stagedPaymentCap?.let {
                    // A level missing from the stages map leaves purchase null and logs an error,
                    // so that minor gets no purchase rule while duration and time rules still
                    // apply.
                    if (!it.stages.containsKey(result.juvenilesLevel)) {
                        LogUtils.e(TAG, "Do not find stage in config." + result.juvenilesLevel)
                        purchase = null
                    } else {
                        it.stages[result.juvenilesLevel]?.let {
                            purchase = it.cap.toPurchaseRestriction()
                            purchase?.text = GPCPurchaseRestrictionText(it.text.restricted)
                        }
                    }
                }
            }
        }
        return results
    }

    /**
     * Copies the single, daily and monthly caps into a new GPCPurchaseRestriction and returns null
     * for a null cap.
     */
    private fun GPCComplianceConfig.Cap?.toPurchaseRestriction(): GPCPurchaseRestriction? {
        if (this == null) return null

        return GPCPurchaseRestriction().also {
            // Each branch assigns the value it matched, so 0.0, -1.0 and any other amount are all
            // copied unchanged.
            when (this?.single) {
                0.0 -> it.single = 0.0
                -1.0 -> it.single = -1.0
                else -> it.single = this.single
            }

            when (this?.daily) {
                0.0 -> it.daily = 0.0
                -1.0 -> it.daily = -1.0
                else -> it.daily = this.daily
            }

            when (this?.monthly) {
                0.0 -> it.monthly = 0.0
                -1.0 -> it.monthly = -1.0
                else -> it.monthly = this.monthly
            }
        }
    }

    /**
     * Picks the holiday or general allowance from result.isHoliday and turns an allowance of 0.0
     * into UNLIMITED; for example, a non-holiday general of 1.5 gives 1.5, while 0.0 gives
     * UNLIMITED.
     */
    private fun toDurationRestriction(
        result: GPCRealNameVerificationResult,
        durationAllowed: GPCComplianceConfig.DurationAllowed?
    ): GPCComplianceDurationRestriction? {
        // A missing duration section yields null, meaning no duration rule, rather than an
        // unlimited one.
        durationAllowed ?: return null

        return GPCComplianceDurationRestriction().also {
            it.text = GPCComplianceDurationRestrictionText(
                durationAllowed.text.staged, durationAllowed.text.alert,
                durationAllowed.text.executed, durationAllowed.text.restricted
            )
            // Rotation is copied as is, whichever allowance is chosen.
            it.rotation = durationAllowed.rotation
            if (result.isHoliday) {
                if (0.0 == durationAllowed.legalHolidays) {
                    it.duration = GPCComplianceDurationRestriction.UNLIMITED
                } else {
                    it.duration = durationAllowed.legalHolidays
                }
            } else {
                if (0.0 == durationAllowed.general) {
                    it.duration = GPCComplianceDurationRestriction.UNLIMITED
                } else {
                    it.duration = durationAllowed.general
                }
            }
        }
    }

    /**
     * Copies the allowed from and to bounds and their alert, executed and restricted texts, or
     * returns null when no period section exists.
     */
    private fun toTimeRestriction(periodAllowed: GPCComplianceConfig.PeriodAllowed?): GPCComplianceTimeRestriction? {
        periodAllowed ?: return null

        return GPCComplianceTimeRestriction().also {
            it.start = periodAllowed.from
            it.end = periodAllowed.to
            it.text = GPCComplianceTimeRestrictionText(periodAllowed.text.alert, periodAllowed.text.executed, periodAllowed.text.restricted)
        }
    }

    /**
     * For each check call, exactly one outcome or error callback is made, except when a config
     * load without a backup fails with isOccurred false; didFailback may follow any outcome but
     * never an error.
     */
    interface GPCComplianceClearListener {
        /**
         * On error occurred.
         *
         * @param ex           On error callback
         * @param status       The current state of compliance
         * @param restrictions The current compliance restrictions
         */
        fun onError(ex: GPCException, status: GPCComplianceStatus, restrictions: GPCComplianceRestrictions)

        /**
         * When the compliance is off, the player enters the postponing status
         *
         * @param statues The current state of compliance
         */
        fun onPostponing(statues: GPCComplianceStatus)

        /**
         * If player is in guest mode and appear hole when in verifying
         *
         * @param statues      The current state of compliance
         * @param restrictions The specific rules for the guest compliance hole
         */
        fun onVerifying(statues: GPCComplianceStatus, restrictions: GPCComplianceRestrictions?)

        /**
         * If player is in guest mode and appear hole
         *
         * @param statues      The current state of compliance
         * @param restrictions The specific rules for the guest compliance hole
         */
        fun onGuest(statues: GPCComplianceStatus, restrictions: GPCComplianceRestrictions?)

        /**
         * If player is in adult mode
         *
         * @param statuses The current state of compliance
         */
        fun onAdult(statuses: GPCComplianceStatus)

        /**
         * If player is in minor mode
         *
         * @param statues      The current state of compliance.
         * @param restrictions The specific rules for the minor compliance hole
         */
        fun onMinor(statues: GPCComplianceStatus, restrictions: GPCComplianceRestrictions?)

        /**
         * If trigger compliance logic failback log.
         */
        fun didFailback(failbackTrace: String)
    }
}
