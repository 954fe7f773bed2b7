/*
 * Builds an error event record from an exception, an HTTP status or error text plus a URL, masks
 * its fields through SensitiveUtils, and serializes it to a JSONObject. Each code setter
 * overwrites the previous code.
 */
package com.garbelix.operations.migrate.utils.common.eventcollection

import android.text.TextUtils

import com.garbelix.operations.migrate.utils.SensitiveUtils

import java.net.URL

import org.json.JSONException
import org.json.JSONObject

class SDKEvent {
    var code: String? = null
    var host: String? = null
    var path: String? = null
    var msg: String? = null

    fun sensitiveData() {
        code = SensitiveUtils.process(code)
        host = SensitiveUtils.process(host)
        path = SensitiveUtils.process(path)
        msg = SensitiveUtils.process(msg)
    }


    fun setException(exception: Throwable) {
        code = "e_" + exception::class.java.name
    }

    fun setHTTPCode(httpCode: Int) {
        code = "http_$httpCode"
    }

    fun setURL(url: URL) {
        val host: String = url.host
        if (TextUtils.isEmpty(host)) {
            this.host = url.toString()
        } else {
            this.host = host
            val urlStr = url.toString()
            path = urlStr.substring(urlStr.indexOf(host) + host.length)
        }
    }

    fun setURL(urlStr: String) {
        try {
            setURL(URL(urlStr))
        } catch (e: Exception) {
            // A string the URL parser rejects is kept whole as host, and path is left unchanged.
            host = urlStr
        }

    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        // JSONObject.put with a null value removes the key, so unset fields are left out of the
        // JSON.
        jsonObject.put("code", code)
        jsonObject.put("host", host)
        jsonObject.put("path", path)
        jsonObject.put("msg", msg)
        return jsonObject
    }

    fun setError(error: String) {
        code = "e_$error"
    }
}
