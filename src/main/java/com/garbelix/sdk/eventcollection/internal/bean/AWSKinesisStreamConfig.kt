/*
 * Holds the credentials, regions and stream names for two Kinesis streams, one for SDK events and
 * one for game events, read from an "ec" then "v1" JSON configuration. create reads the "streams"
 * array by position: index 0 is the access key, 1 the secret key, and 2 and 3 are
 * "region;streamName" pairs for the SDK and the game. verifyEventCollection checks the shape of
 * the same kind of JSON separately and returns false rather than throwing. The generate methods
 * copy the parsed fields into a StreamConfig and need those fields to be non-null.
 */
package com.garbelix.sdk.eventcollection.internal.bean

import android.text.TextUtils
import com.garbelix.util.DataInterchangeFormatUtils
import com.garbelix.util.LogUtils
import com.garbelix.util.VersionUtil
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * AWS Kinesis Streamの設定モデルクラス.
 */
class AWSKinesisStreamConfig : Serializable {

    var accessKeyId: String? = null
    var secretKey: String? = null
    var sdkRegion: String? = null
    var sdkStreamName: String? = null
    var gameRegion: String? = null
    var gameStreamName: String? = null

    fun generateGameStreamConfig(): StreamConfig {
        return StreamConfig().apply {
            // Each !! throws NullPointerException if create left that field null, for example when
            // entry 3 was missing or had no semicolon.
            this.accessKeyId = this@AWSKinesisStreamConfig.accessKeyId!!
            this.secretKey = this@AWSKinesisStreamConfig.secretKey!!
            this.region = this@AWSKinesisStreamConfig.gameRegion!!
            this.streamName = this@AWSKinesisStreamConfig.gameStreamName!!
        }
    }

    fun generateSdkStreamConfig(): StreamConfig {
        return StreamConfig().apply {
            this.accessKeyId = this@AWSKinesisStreamConfig.accessKeyId!!
            this.secretKey = this@AWSKinesisStreamConfig.secretKey!!
            this.region = this@AWSKinesisStreamConfig.sdkRegion!!
            this.streamName = this@AWSKinesisStreamConfig.sdkStreamName!!
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("accessKeyId:").append(accessKeyId).append("\n")
        sb.append("secretKey:").append(secretKey).append("\n")
        sb.append("sdkRegion:").append(sdkRegion).append("\n")
        sb.append("sdkStreamName:").append(sdkStreamName).append("\n")
        sb.append("gameRegion:").append(gameRegion).append("\n")
        sb.append("gameStreamName:").append(gameStreamName).append("\n")
        return sb.toString()
    }

    companion object {

        private const val TAG = "AWSKinesisStreamConfig"

        @Throws(JSONException::class)
        fun create(json: String?): AWSKinesisStreamConfig {
            // JSONObject below throws JSONException on text that is not a JSON object; that
            // exception reaches the caller, and so does the one for a missing "streams" array.
            val ec = DataInterchangeFormatUtils.getValueByKeyFromJson(json, "ec")
            val v1 = DataInterchangeFormatUtils.getValueByKeyFromJson(ec, "v1")
            val ecJSON = JSONObject(v1)
            val ss = ecJSON.getJSONArray("streams")
            val config = AWSKinesisStreamConfig()
            // Missing entries become empty strings through getStringFromJSONArray instead of
            // failing.
            config.accessKeyId = getStringFromJSONArray(ss, 0)
            config.secretKey = getStringFromJSONArray(ss, 1)
            try {
                // Example: "ap-northeast-1;events" gives region "ap-northeast-1" and stream
                // "events". A value with no semicolon gives a one-element list, so sdk[1] throws;
                // the catch logs it, leaving the region set and the stream name null.
                val sdk = getStringFromJSONArray(ss, 2).split(";")
                config.sdkRegion = sdk[0]
                config.sdkStreamName = sdk[1]
            } catch (e: Exception) {
                LogUtils.e(TAG, "", e)
            }

            try {
                val game = getStringFromJSONArray(ss, 3).split(";")
                config.gameRegion = game[0]
                config.gameStreamName = game[1]
            } catch (e: Exception) {
                LogUtils.e(TAG, "", e)
            }

            return config
        }

        private fun verifyCurrentVersionGame(metaData: JSONObject, version: String) {
            // Example: version "1.2" looks up the key "game-1.2"; if it is absent nothing is
            // checked.
            val gameversion = "game-$version"
            if (metaData.has(gameversion)) {
                val gameVersionObject = metaData.getJSONObject(gameversion)
                verifyConfigure(gameVersionObject)
            }
        }

        private fun verifyCurrentVersionSDK(metaData: JSONObject) {
            val sdkversion = "sdk-" + VersionUtil.getSDKVersion()
            if (metaData.has(sdkversion)) {
                val sdkVersionObject = metaData.getJSONObject(sdkversion)
                verifyConfigure(sdkVersionObject)
            }
        }

        private fun verifyDiscarded(metaData: JSONObject) {
            if (metaData.has("discarded")) {
                val discarded = metaData.getJSONArray("discarded")
                val length = discarded.length()
                // Each element is read only so that one the library cannot return as a string
                // throws and fails validation.
                for (i in 0..length - 1) {
                    discarded.getString(i)
                }
            }
        }

        private fun verifyEdges(metaData: JSONObject) {
            if (metaData.has("edges")) {
                val edges = metaData.getJSONArray("edges")
                val length = edges.length()
                // An "edges" array with fewer than three elements fails, but a missing one passes.
                if (length < 3) {
                    throw RuntimeException("edges.length() < 3")
                }
                for (i in 0..length - 1) {
                    // Every element must be readable as an int.
                    edges.getInt(i)
                }
            }
        }

        private fun verifyGame(metaData: JSONObject) {
            if (metaData.has("game")) {
                val gameObject = metaData.getJSONObject("game")
                verifyConfigure(gameObject)
            }
        }

        private fun verifyGlobal(metaData: JSONObject) {
            // "global" and its "edges" array are required, unlike the optional "sdk", "game" and
            // "user" sections.
            val global = metaData.getJSONObject("global")
            global.getJSONArray("edges")
            verifyConfigure(global)
        }

        /**
         * Any failure, including an index past the end, is logged and turns into an empty string.
         */
        private fun getStringFromJSONArray(array: JSONArray, i: Int): String {
            try {
                return array.getString(i)
            } catch (e: Exception) {
                LogUtils.e(TAG, "", e)
                return ""
            }

        }

        private fun verifyLevels(metaData: JSONObject) {
            if (metaData.has("levels")) {
                val leveles = metaData.getInt("levels")
                // Accepts 0 to 511 inclusive; -1 or 512 throws.
                if (!(leveles >= 0 && leveles <= 511)) {
                    throw RuntimeException("!(levels >= 0 && levels <= 511)")
                }
            }
        }

        private fun verifySDK(metaData: JSONObject) {
            if (metaData.has("sdk")) {
                val sdkObject = metaData.getJSONObject("sdk")
                verifyConfigure(sdkObject)
            }
        }

        private fun verifyStreams(metaData: JSONObject) {
            val streams = metaData.getJSONArray("streams")
            val length = streams.length()
            // At least four entries are needed, matching the four positions create reads.
            if (length < 4) {
                throw RuntimeException("streams.length() < 4")
            }
            for (i in 0..length - 1) {
                streams.getString(i)
            }
        }

        private fun verifyUser(metaData: JSONObject) {
            if (metaData.has("user")) {
                val user = metaData.getJSONObject("user")
                verifyConfigure(user)
            }
        }

        private fun verifyVIPs(metaData: JSONObject) {
            if (metaData.has("vips")) {
                val vips = metaData.getJSONArray("vips")
                // No minimum length is enforced here, so an empty "vips" array passes.
                val length = vips.length()


                for (i in 0..length - 1) {
                    vips.getString(i)
                }
            }
        }

        /**
         * Every configuration section gets the same edges, discarded and levels checks.
         */
        private fun verifyConfigure(configure: JSONObject) {
            verifyEdges(configure)
            verifyDiscarded(configure)
            verifyLevels(configure)
        }

        /**
         * Returns false for empty metadata or at the first failed check, since JSON errors and the
         * RuntimeExceptions thrown by the checks are both caught below. The checks run in a fixed
         * order, and only those before the first failure are logged through that exception.
         */
        fun verifyEventCollection(metaData: String, gameVersion: String): Boolean {

            if (TextUtils.isEmpty(metaData)) {
                return false
            }

            try {
                val applicationObject = JSONObject(metaData).getJSONObject("ec")

                val eventCollection = applicationObject.getJSONObject("v1")

                verifyStreams(eventCollection)
                verifyGlobal(eventCollection)
                verifySDK(eventCollection)
                verifyCurrentVersionSDK(eventCollection)
                verifyGame(eventCollection)
                verifyCurrentVersionGame(eventCollection, gameVersion)
                verifyUser(eventCollection)
                verifyVIPs(eventCollection)

            } catch (e: Exception) {
                LogUtils.e("GPCEventCollection", "validate eventcollectionAppconfigSchema error.", e)
                return false
            }

            LogUtils.i("GPCEventCollection", "validate eventcollectionAppconfigSchema ok.")
            return true
        }
    }
}
