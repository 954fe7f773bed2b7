/*
 * Stores HTTP responses on disk, one file per request. Each file is named by the MD5 of the
 * request string and placed under cachePath. The file holds a JSON object with the ETag, the body,
 * the body's MD5 and a response type, and each key carries that same hash as a suffix.
 * readETagFromCache returns the ETag only while the stored body still matches its stored MD5; the
 * two other readers return their field without that check. Errors inside the write and read
 * methods are logged and become an empty string or a skipped write rather than an exception.
 */
package com.garbelix.sdk.service.helper;

import android.text.TextUtils;

import com.garbelix.util.FileHelper;
import com.garbelix.util.LogUtils;
import com.garbelix.util.MD5;

import java.io.File;

import org.json.JSONObject;

public class HttpReponseCacher {
    private static final String TAG = "HttpReponseCacher";

    /**
     * These are key prefixes inside the file, each followed by the request hash, so the keys read
     * "etag_" + hash, "response_type" + hash and so on.
     */
    private static final String PRE_RESPONSE = "response_";
    private static final String PRE_RESPONSE_MD5 = "md5_";
    private static final String PRE_RESPONSE_ETAG = "etag_";
    private static final String PRE_RESPONSE_TYPE = "response_type";

    private String cachePath;

    public HttpReponseCacher(String cachePath) {
        // The path is normalised to end with a separator, so file paths can be built by plain
        // concatenation with the hash.
        if (cachePath.endsWith(File.separator)) {
            this.cachePath = cachePath;
        } else {
            this.cachePath = cachePath + File.separator;
        }
        LogUtils.d(TAG, "HttpReponseCacher cachePath:" + this.cachePath);
    }

    public void cacheHttpResponse(String request, String eTag, String rawResponse,String rawResponseType) {
        try {
            MD5 md5 = new MD5();

            // The hash of the request names the file and suffixes every key, so the same request
            // string always maps to the same file.
            String keySuffix = md5.getMD5ofStr(request);
            // The body's hash is stored beside the body so that readETagFromCache can later tell
            // whether the body was altered.
            String rawResponseMD5 = md5.getMD5ofStr(rawResponse);
            String cacheString = formatCache(keySuffix, eTag, rawResponse, rawResponseMD5,rawResponseType);

            // formatCache returns an empty string when it fails, and in that case nothing is
            // written.
            if (!TextUtils.isEmpty(cacheString)) {
                LogUtils.d(TAG, "cacheHttpResponse cachePath-" + cachePath);
                LogUtils.d(TAG, "cacheHttpResponse requestId-" + keySuffix);
                String filePath = cachePath + keySuffix;
                LogUtils.d(TAG, "cacheHttpResponse filePath:" + filePath);
                // The string is written only when the file already exists or could be created.
                if (FileHelper.createFileIfNotExist(filePath)) {
                    FileHelper.writeStringToFile(filePath, cacheString);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "cacheHttpResponse Exception", e);
        }
    }

    public String readETagFromCache(String request) {
        String eTag = "";
        try {
            MD5 md5 = new MD5();
            String keySuffix = md5.getMD5ofStr(request.toString());

            String filePath = cachePath + keySuffix;
            LogUtils.d(TAG, "readETagFromCache filePath:" + filePath);

            String settings = FileHelper.readStringFromFile(filePath);
            // A missing or empty file means there is no ETag.
            if (TextUtils.isEmpty(settings)) {
                return "";
            }

            JSONObject jSetting = new JSONObject(settings);
            eTag = jSetting.getString(PRE_RESPONSE_ETAG + keySuffix);

            String rawResponse = jSetting.getString(PRE_RESPONSE + keySuffix);
            String rawResponseMD5 = jSetting.getString(PRE_RESPONSE_MD5 + keySuffix);
            // The body is hashed again and compared with the stored hash. On a mismatch the ETag
            // is dropped, so an altered body is never paired with its old ETag.
            String rawResponseMD5Tmp = md5.getMD5ofStr(rawResponse);
            if (!TextUtils.equals(rawResponseMD5, rawResponseMD5Tmp)) {
                LogUtils.d(TAG, "md5 changed:" + rawResponseMD5 + ",current:" + rawResponseMD5Tmp);
                eTag = "";
            }

            if (TextUtils.isEmpty(eTag)) {
                LogUtils.d(TAG, "XXXXXX:" + jSetting.toString());
                LogUtils.d(TAG, "XXXXXXxxxxxx:" + PRE_RESPONSE_ETAG + keySuffix);
            }

            LogUtils.d(TAG, "interceptRequest-keySuffix:" + keySuffix);
            LogUtils.d(TAG, "interceptRequest-eTag:" + eTag);
            LogUtils.d(TAG, "interceptRequest-rawResponse:" + rawResponse);
            LogUtils.d(TAG, "interceptRequest-rawResponseMD5:" + rawResponseMD5);

        } catch (Exception e) {
            LogUtils.e(TAG, "readETagFromCache Exception", e);
        }

        return eTag;
    }

    public String readResponseFromCache(String request) {
        try {
            MD5 md5 = new MD5();
            String keySuffix = md5.getMD5ofStr(request.toString());

            String filePath = cachePath + keySuffix;
            LogUtils.d(TAG, "readResponseFromCache filePath:" + filePath);

            String settings = FileHelper.readStringFromFile(filePath);
            // A missing file, malformed JSON or a missing key makes the parse or getString throw,
            // and the catch turns that into "".
            JSONObject jSetting = new JSONObject(settings);
            return jSetting.getString(PRE_RESPONSE + keySuffix);
        } catch (Exception e) {
            LogUtils.e(TAG, "readResponseFromCache Exception", e);
        }

        return "";
    }

    public String readResponseTypeFromCache(String request) {
        try {
            MD5 md5 = new MD5();
            String keySuffix = md5.getMD5ofStr(request.toString());

            String filePath = cachePath + keySuffix;
            LogUtils.d(TAG, "readResponseFromCache filePath:" + filePath);

            String settings = FileHelper.readStringFromFile(filePath);
            JSONObject jSetting = new JSONObject(settings);
            // Reads the same file as readResponseFromCache, only a different key; a failure also
            // gives "".
            return jSetting.getString(PRE_RESPONSE_TYPE + keySuffix);
        } catch (Exception e) {
            LogUtils.e(TAG, "readResponseFromCache Exception", e);
        }

        return "";
    }

    /**
     * Builds the JSON text that is written to the file. On an error it returns "", which tells
     * cacheHttpResponse to skip the write.
     */
    private String formatCache(String keySuffix, String eTag, String rawResponse, String rawResponseMD5, String rawResponseType) {
        String cacheInfoString = "";
        try {
            JSONObject jSetting = new JSONObject();
            jSetting.put(PRE_RESPONSE_ETAG + keySuffix, eTag);
            jSetting.put(PRE_RESPONSE_MD5 + keySuffix, rawResponseMD5);
            jSetting.put(PRE_RESPONSE + keySuffix, rawResponse);
            jSetting.put(PRE_RESPONSE_TYPE + keySuffix, rawResponseType);

            cacheInfoString = jSetting.toString();
        } catch (Exception e) {
            LogUtils.e(TAG, "formatCache Exception", e);
        }
        return cacheInfoString;
    }
}
