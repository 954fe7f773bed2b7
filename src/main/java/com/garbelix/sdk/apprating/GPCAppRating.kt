/*
 * Decides how a review request is answered, based on the rating mode fixed at construction. A
 * Disable mode answers at once through onDisabled. Any other mode first fetches the distributor
 * app store through AppRatingService and then hands the caller a GPCStandardAppRating or a
 * GPCMinimizedAppRating. Each fetch reads the shared SDK configuration and the game id from the
 * current compat proxy. A proxy passed to setCompatProxy therefore only affects requests started
 * after that call.
 */
package com.garbelix.sdk.apprating

import com.garbelix.sdk.GPCConfiguration
import com.garbelix.sdk.GPCConfigurationManager
import com.garbelix.sdk.apprating.bean.GPCAppRatingMode
import com.garbelix.sdk.apprating.bean.GPCAppRatingStatus
import com.garbelix.sdk.apprating.service.AppRatingService
import com.garbelix.sdk.error.GPCException
import com.garbelix.sdk.utils.factory.MiscFactory

class GPCAppRating(private val appRatingStatus: GPCAppRatingStatus) {

    /**
     * callback of request `fetchDistributorAppStore`
     */
    interface GPCAppRatingListener {

        /**
         * request callback
         * @param error requesting error, `isOccurred` tells whether requesting failed.
         * @param distributorAppStore only nonNull if requesting success.
         */
        fun onFinish(error: GPCException, distributorAppStore: GPCDistributorAppStore?)

    }

    /**
     * In the shown code, requestReview reports through exactly one of these methods per call:
     * onDisabled directly, or one of the other three from the fetch callback.
     */
    interface GPCRequestReviewListener {
        fun onError(error: GPCException)

        fun onDisabled(appRatingStatus: GPCAppRatingStatus)

        fun onStandardModeEnabled(standardAppRating: GPCStandardAppRating)

        fun onMinimizedModeEnabled(minimizedAppRating: GPCMinimizedAppRating)
    }

    private val appRatingService: AppRatingService = MiscFactory.getAppRatingService()
    /**
     * Starts as the default proxy and can be replaced by setCompatProxy. It is read at each fetch
     * for the game id, and for standard mode when the result arrives.
     */
    private var compatProxy: GPCAppRatingCompatProxy? = GPCAppRatingDefaultCompatProxy()

    /**
     * @param listener `fetchDistributorAppStore` callback
     */
    fun fetchDistributorAppStore(listener: GPCAppRatingListener) {
        // Delegates to the two-argument overload with an empty appId.
        fetchDistributorAppStore("", listener)
    }

    fun requestReview(listener: GPCRequestReviewListener) {
        // A Disable mode never triggers a network request; the listener gets the status object
        // unchanged.
        if (appRatingStatus.mode == GPCAppRatingMode.Disable) {
            listener.onDisabled(appRatingStatus)
            return
        }

        fetchDistributorAppStore(object : GPCAppRatingListener {

            override fun onFinish(error: GPCException, distributorAppStore: GPCDistributorAppStore?) {
                // A missing store counts as a failure even when the error says nothing occurred,
                // so onError can receive an error whose isOccurred is false.
                if (error.isOccurred || distributorAppStore == null) {
                    listener.onError(error)
                } else {
                    // Disable was already handled above, so every mode other than Standard ends up
                    // in the minimized branch.
                    if (appRatingStatus.mode == GPCAppRatingMode.Standard) {
                        // The proxy captured here is the one set when the response arrives, not
                        // the one set when the request started.
                        listener.onStandardModeEnabled(GPCStandardAppRating(distributorAppStore, compatProxy!!))
                    } else {
                        listener.onMinimizedModeEnabled(GPCMinimizedAppRating(distributorAppStore))
                    }
                }
            }

        })
    }

    fun setCompatProxy(proxy: GPCAppRatingCompatProxy) {
        compatProxy = proxy
    }

    fun fetchDistributorAppStore(appId: String, listener: GPCAppRatingListener) {
        // The configuration is read fresh on every call, so changes made through
        // GPCConfigurationManager apply to the next request.
        val configuration: GPCConfiguration = GPCConfigurationManager.sharedInstance().configuration()
        val gameId = compatProxy!!.gameId
        appRatingService.requestDistributorAppStore(configuration, gameId, appId) { error, distributorAppStore ->
            listener.onFinish(error, distributorAppStore)
        }
    }

}
