/*
 * Sends app-rating feedback and looks up a distributor's app-store entry, turning each server
 * reply into a GPCException result for the caller's listener. feedback signs its form parameters
 * and posts them through the client taken from the module service factory.
 * requestDistributorAppStore sends a GET through a new LegacyServiceClient to a URL made from the
 * matcher's base URL and buildAppDistPath. Each request gets a header lambda from the companion
 * and passes its finished call to a private lambda property that parses the JSON reply. Transport
 * errors and non-zero server codes go through toFeedbackException or toAppStoreException, which
 * keep the raw code as the underlying exception.
 */
package com.garbelix.sdk.misc

import android.text.TextUtils

import com.garbelix.sdk.GPCConfiguration
import com.garbelix.sdk.GPCIdsManager
import com.garbelix.sdk.apprating.GPCDistributorAppStore
import com.garbelix.sdk.apprating.GPCFeedbackResultListener
import com.garbelix.sdk.apprating.service.AppRatingService
import com.garbelix.sdk.apprating.service.GPCAppRatingServiceListener
import com.garbelix.sdk.error.GPCException
import com.garbelix.sdk.service.request.general.ILegacyServiceClient
import com.garbelix.sdk.service.request.general.LegacyServiceClient
import com.garbelix.sdk.utils.modules.ModulesManager
import com.garbelix.sdk.utils.modules.matcher.IURLMatcher
import com.garbelix.util.HttpParamsSigner
import com.garbelix.util.LogUtils

import java.util.HashMap
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Both properties are public vars, so callers can swap the matcher or the feedback client after
 * construction.
 */
class AppRatingServiceImpl(
        matcher: IURLMatcher
): AppRatingService {

    /**
     * Gives the base URL that the buildAppDistPath result is appended to; only
     * requestDistributorAppStore reads it.
     */
    var urlMatcher : IURLMatcher =  matcher
    /**
     * Resolved once, at construction, from the module service factory; only feedback posts through
     * it.
     */
    var serviceClient: ILegacyServiceClient =
            ModulesManager.serviceFactory().getService()

    override fun feedback(
            gid: String,
            userId: String,
            star: Int,
            type: String,
            content: String,
            listener: GPCFeedbackResultListener
    ) {
        // Uses the non-short-circuit or, so all four strings are checked; any empty one throws in
        // the caller's thread and the listener is never called.
        if (
                TextUtils.isEmpty(gid) or
                TextUtils.isEmpty(userId) or
                TextUtils.isEmpty(type) or
                TextUtils.isEmpty(content)
        ) {
            throw RuntimeException("Necessary parameters cannot be empty!")
        }

        // Unix timestamp in seconds
        val timestamp =
                System
                    .currentTimeMillis()
                    .toString()
                    .substring(0, 10)

        // Every value is put in as a string; the timestamp keeps the first ten characters of the
        // millisecond clock, which equals whole seconds while that reading has thirteen digits.
        val params =
                HashMap(mapOf(
                        "game_id" to "$gid",
                        "user_id" to "$userId",
                        "content" to "$content",
                        "star" to "$star",
                        "timestamp" to "$timestamp",
                        "type_id" to type
                ))

        // The signature is computed over the six fields above before sign itself is added, so any
        // parameter added later must be put in before this line to be covered.
        params["sign"] = HttpParamsSigner().signByOrderAsc(params)

        // Passes a path with no host, whereas requestDistributorAppStore prefixes
        // urlMatcher.URL().
        serviceClient.postRequest(
                "/report_center/report_info/score/do",
                params,
                {
                    // Headers are supplied as a lambda, so the uiid and device id are read only
                    // when the client invokes it.
                    createHeaders()
                },
                object : ILegacyServiceClient.GeneralRequestListener{
                    override fun onGeneralRequestFinished(
                            error: GPCException,
                            statusCode: Int?,
                            responses: String?
                    ) {
                        // Passes the transport outcome and raw body to onFeedbackResult, which
                        // alone decides what the listener receives.
                        onFeedbackResult(listener, error,statusCode,responses)
                    }
                }
        )
    }

    override fun requestDistributorAppStore(
            configuration: GPCConfiguration,
            gameId: String,
            distributor: String,
            listener: GPCAppRatingServiceListener,
    ) {
        // Stays empty; gameId and distributor travel in the path.
        val params = HashMap<String, String>()

        LegacyServiceClient().getRequest(urlMatcher.URL()+buildAppDistPath(gameId, distributor),
                params,
                {
                    createDefaultHeaders()
                },
                object : ILegacyServiceClient.GeneralRequestListener {
                    override fun onGeneralRequestFinished(
                            error: GPCException,
                            statusCode: Int?,
                            responses: String?,
                    ) {

                        // Store parsing and error mapping happen in onAppStoreResponse.
                        onAppStoreResponse(listener,error,statusCode,responses)
                    }
                }
        )

    }

    /**
     * A transport error skips parsing and is mapped from its own code; otherwise the body must be
     * JSON with error.code, where 0 means success.
     */
    private var onFeedbackResult = { listener: GPCFeedbackResultListener,error: GPCException,statusCode:Int?,responseString:String? ->
        if (error.isOccurred) {
            listener.onComplete(
                    toFeedbackException(error.code.toInt())
            )
        } else {
            try {
                LogUtils.i(
                        TAG,
                        "responseString:$responseString"
                )
                // A null body becomes an empty string, which org.json rejects, so it ends in the
                // JSONException branch below.
                val jsonRoot = JSONObject(responseString ?: "")
                val jsonError = jsonRoot.getJSONObject("error")
                val code = jsonError.getInt("code")
                if (code == 0) {
                    listener.onComplete(
                            GPCException.noneException()
                    )
                } else {
                    // Non-zero server code: for example 6000 gives 310202/32 with "6000" kept as
                    // the underlying exception.
                    listener.onComplete(
                            toFeedbackException(jsonError.getInt("code"))
                    )
                }
            } catch (e: JSONException) {
                LogUtils.e(TAG, "", e)
                // Malformed JSON, or a missing error object or code, reports the same pair that
                // server codes 5000 and 5001 map to.
                listener.onComplete(
                        GPCException.exception(
                                "310203",
                                "20"
                        )
                )
            }
        }
    }

    /**
     * Parses like onFeedbackResult, but success also needs data.store with name, bundle_id and
     * web_url; every failure path hands the listener a null store.
     */
    private var onAppStoreResponse = { listener: GPCAppRatingServiceListener,error: GPCException,statusCode:Int?,responseString:String? ->
        if (error.isOccurred) {
            listener.onResponse(
                    toAppStoreException(error.code.toInt()),
                    null
            )
        } else {
            try {
                LogUtils.i(
                        TAG,
                        "responseString:$responseString"
                )
                val jsonRoot = JSONObject(responseString)
                val jsonError = jsonRoot.getJSONObject("error")
                val code = jsonError.getInt("code")
                if (code == 0) {
                    val jsonData = jsonRoot.getJSONObject("data")
                    val jsonStore = jsonData.getJSONObject("store")
                    // A missing field among the three throws JSONException, so a partly filled
                    // store is never delivered.
                    val store =
                            GPCDistributorAppStore(
                                    jsonStore.getString("name"),
                                    jsonStore.getString("bundle_id"),
                                    jsonStore.getString("web_url")
                            )
                    listener.onResponse(GPCException.noneException(), store)
                } else {
                    listener.onResponse(
                            toAppStoreException(jsonError.getInt("code")),
                            null
                    )
                }
            } catch (e: JSONException) {
                LogUtils.e(TAG, "", e)
                // Parse failures share the result that toAppStoreException gives for server codes
                // 5000 and 5001.
                listener.onResponse(
                        GPCException.exception(
                                "310103",
                                "20"
                        ),
                        null
                )
            }
        }
    }

    /**
     * A segment is appended only if the one before it was: "g1" and "d1" give "/appdist/g1/d1",
     * while an empty gameId yields "/appdist" even when a distributor is given.
     */
    fun buildAppDistPath(gameId: String?, distributor: String?): String {
        val builder = StringBuilder("/appdist")
        if (!TextUtils.isEmpty(gameId)) {
            builder.append("/").append(gameId)
            if (!TextUtils.isEmpty(distributor)) {
                builder.append("/").append(distributor)
            }
        }
        return builder.toString()
    }

    /**
     * Sorts server codes into three buckets and always chains the raw code as the underlying
     * exception; for example 5001 gives 310103/20 wrapping "5001", and an unlisted code such as
     * 404 falls to 310101/10.
     */
    fun toAppStoreException(code: Int): GPCException {
        val raw = GPCException.exception("" + code)
        return when (code) {
            4000, 6000 -> GPCException.exception(
                    "310102",
                    "32"
            ).underlyingException(raw)
            5000, 5001 -> GPCException.exception("310103", "20")
                    .underlyingException(raw)
            else -> GPCException.exception(
                    "310101",
                    "10"
            ).underlyingException(raw)
        }
    }

    /**
     * Same bucketing as toAppStoreException but with the 3102xx codes, so 4000 gives 310202/32.
     */
    fun toFeedbackException(code: Int): GPCException {
        val raw = GPCException.exception("" + code)
        return when (code) {
            4000, 6000 -> GPCException.exception(
                    "310202",
                    "32"
            ).underlyingException(raw)
            5000, 5001 -> GPCException.exception("310203", "20")
                    .underlyingException(raw)
            else -> GPCException.exception(
                    "310201",
                    "10"
            ).underlyingException(raw)
        }
    }

    /**
     * TAG and the header builders are shared by every instance.
     */
    companion object AppRatingServiceCompanion {

        val TAG = "AppRatingServiceAGImpl"

        /**
         * Used by feedback; it builds the same three headers as createDefaultHeaders.
         */
        private fun createHeaders(): MutableMap<String, String> {
            val header = mutableMapOf<String, String>()

            // Only the language code is sent, not the country.
            header["Accept-Language"] = Locale.getDefault().language

            header["x-gpc-uiid"] =
                    GPCIdsManager.sharedInstance().uiid

            header["x-gpc-udid"] = ModulesManager.dataCenterModule().guestDeviceId

            return header
        }

        private fun createDefaultHeaders() = mutableMapOf<String, String>().apply {
            put("Accept-Language", Locale.getDefault().language)
            put("x-gpc-uiid", GPCIdsManager.sharedInstance().uiid)
            put("x-gpc-udid", ModulesManager.dataCenterModule().guestDeviceId)
        }
    }
}
