/*
 * Uploads a file as a multipart post through the legacy service client and reports start,
 * progress, success and failure to an UploadListener through FileUploadCallback. The two upload
 * overloads first get a web SSO token from the current session, then post to the protracted CDN
 * push path with that token. The two uploadWithTimeValidity overloads post at once to the plain
 * push path with a "day" field and no token. Every request carries version, format, game id, an
 * optional timestamp in seconds and a sign, which is either the caller's or an MD5 computed from
 * game id and name.
 */
package com.garbelix.sdk.misc;

import android.text.TextUtils;

import com.garbelix.sdk.account.GPCSession;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.account.ssotoken.GPCSSOTokenException;
import com.garbelix.sdk.bean.GPCGeneralResponse;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.network.http.response.HTTPResponse;
import com.garbelix.sdk.service.request.general.GPCDefaultRequestHeaders;
import com.garbelix.sdk.service.request.general.ILegacyServiceClient;
import com.garbelix.sdk.storage.service.StorageService;
import com.garbelix.sdk.storage.service.UploadListener;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;
import com.garbelix.util.MD5;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

public class StorageServiceAGImpl implements StorageService {

    public static final String TAG = "StorageServiceAGImpl";
    public ILegacyServiceClient serviceClient;
    /**
     * FILE_TYPE is the file type argument to postFile; VERSION and FORMAT are sent as the "v" and
     * "fo" form fields on every upload.
     */
    public static final String FILE_TYPE = "video", VERSION = "3", FORMAT = "standard";

    public StorageServiceAGImpl() {
        serviceClient = ModulesManager.serviceFactory().getService();
    }

    /**
     * Adapts the client's file post events to UploadListener; each event is logged first, and
     * failures also print the exception's readable code before being forwarded.
     */
    public static class FileUploadCallback implements ILegacyServiceClient.FilePostListener {

        public final UploadListener listener;

        public FileUploadCallback(UploadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onConnectionError(GPCException exception) {
            LogUtils.e(TAG, "onConnectionError request failed.");
            exception.printReadableUniqueCode();
            listener.onFailure(exception);
        }

        @Override
        public void onProgress(long progress, long total) {
            LogUtils.d(TAG, "upload file:" + progress + "/" + total);
            listener.onProgress(progress, total);
        }

        @Override
        public void onRemoteServiceFailure(GPCException exception, HTTPResponse response) {
            // An HTTP-level failure is forwarded the same way as a connection error; the response
            // itself is not inspected.
            LogUtils.e(TAG, "onRemoteServiceFailure request failed.");
            exception.printReadableUniqueCode();
            listener.onFailure(exception);
        }

        @Override
        public void onStart() {
            LogUtils.d(TAG, "onStart");
            listener.onStart();
        }

        @Override
        public void onSuccess(HTTPResponse response) {
            try {
                GPCGeneralResponse generalResponse = GPCGeneralResponse.generator(response.getBody().getString());
                if (generalResponse.isSuccess()) {
                    LogUtils.d(TAG, "upload file success.");
                    listener.onSuceess(generalResponse.getData());
                    return;
                }
                LogUtils.d(TAG, "upload file failure.");
                GPCException exception = generalResponse.createException();
                exception.printReadableUniqueCode();
                listener.onFailure(GPCException.exception("8000").underlyingException(exception));
            } catch (JSONException e) {
                LogUtils.e(TAG, "", e);
                listener.onFailure(GPCException.exception("5001"));
            }
        }
    }

    /**
     * Lowercase hex MD5 of id, value and a fixed suffix, joined in that order; in this class id is
     * always the game id and value the file name. Java concatenation turns a null argument into
     * the text null rather than failing. Locale.US keeps the lowercasing independent of the device
     * locale.
     */
    public String computeSign(String id, String value) {
        return (new MD5().getMD5ofStr(id + value + "<SIGN_SALT>")).toLowerCase(Locale.US);
    }

    @Override
    public void upload(String filePath, final String name, String sign, String gameID, long timestamp, final UploadListener listener) {
        // The form is built and posted only inside the token callback, so nothing is sent until
        // the session answers; a token error reports the wrapped exception and stops there.
        GPCSessionManager.sharedInstance().currentSession().requestSSOTokenForWeb("TAG_STORAGE", new GPCSession.GPCRequestSSOTokenForWebExceptionListener() {

            @Override
            public void onComplete(GPCSSOTokenException exception, String ssoToken) {
                if (exception.isOccurred()) {
                    LogUtils.e(TAG, "request web sso token error.errorcode.");
                    exception.printReadableUniqueCode();
                    listener.onFailure(exception.getException());
                    return;
                }
                HashMap<String, String> fileMap = new HashMap<>();
                HashMap<String, String> valuesMap = new HashMap<>();
                valuesMap.put("v", VERSION);
                valuesMap.put("fo", FORMAT);
                valuesMap.put("g_id", gameID);
                // The timestamp is divided by 1000 with truncation, e.g. 12345678 is sent as
                // "12345"; zero or a negative value leaves the field out.
                if (timestamp > 0) {
                    valuesMap.put("timestamp", (timestamp / 1000) + "");
                }
                // TextUtils.isEmpty is true for null or "", so a missing caller sign falls back to
                // computeSign(gameID, name).
                if (TextUtils.isEmpty(sign)) {
                    valuesMap.put("sign", computeSign(gameID, name));
                } else {
                    valuesMap.put("sign", sign);
                }
                valuesMap.put("sso_token", ssoToken);
                // Each request gets its own FileUploadCallback wrapping this call's listener; the
                // file map is passed with no entries.
                serviceClient.postFile("/storage/game_storage/protracted/cdn/push", filePath, name, FILE_TYPE,fileMap, valuesMap, new GPCDefaultRequestHeaders(), new FileUploadCallback(listener));
            }
        });
    }

    @Override
    public void uploadWithTimeValidity(String filePath, String name, String sign, String gameID, int days, long timestamp, UploadListener listener) {
        HashMap<String, String> fileMap = new HashMap<>();
        HashMap<String, String> valuesMap = new HashMap<>();
        valuesMap.put("v", VERSION);
        valuesMap.put("fo", FORMAT);
        valuesMap.put("g_id", gameID);
        valuesMap.put("day", days + "");
        if (timestamp > 0) {
            valuesMap.put("timestamp", (timestamp / 1000) + "");
        }
        if (TextUtils.isEmpty(sign)) {
            // The parameter is reassigned, so the computed value is the one put into the form.
            sign = computeSign(gameID, name);
        }
        valuesMap.put("sign", sign);
        serviceClient.postFile("/storage/game_storage/push", filePath, name, FILE_TYPE,fileMap, valuesMap, new GPCDefaultRequestHeaders(), new FileUploadCallback(listener));
    }

    @Override
    @Deprecated
    public void upload(String filePath, final String name, String gameID, long timestamp, final UploadListener listener) {
        GPCSessionManager.sharedInstance().currentSession().requestSSOTokenForWeb("TAG_STORAGE", new GPCSession.GPCRequestSSOTokenForWebExceptionListener() {

            @Override
            public void onComplete(GPCSSOTokenException exception, String ssoToken) {
                if (exception.isOccurred()) {
                    LogUtils.e(TAG, "request web sso token error.errorcode.");
                    exception.printReadableUniqueCode();
                    listener.onFailure(exception.getException());
                    return;
                }
                HashMap<String, String> fileMap = new HashMap<>();
                HashMap<String, String> valuesMap = new HashMap<>();
                valuesMap.put("v", VERSION);
                valuesMap.put("fo", FORMAT);
                valuesMap.put("g_id", gameID);
                if (timestamp > 0) {
                    valuesMap.put("timestamp", (timestamp / 1000) + "");
                }
                valuesMap.put("sign", computeSign(gameID, name));
                valuesMap.put("sso_token", ssoToken);
                serviceClient.postFile("/storage/game_storage/protracted/cdn/push", filePath, name, FILE_TYPE,fileMap, valuesMap, new GPCDefaultRequestHeaders(), new FileUploadCallback(listener));
            }
        });
    }

    @Override
    @Deprecated
    public void uploadWithTimeValidity(String filePath, String name, String gameID, int days, long timestamp, UploadListener listener) {
        HashMap<String, String> fileMap = new HashMap<>();
        HashMap<String, String> valuesMap = new HashMap<>();
        valuesMap.put("v", VERSION);
        valuesMap.put("fo", FORMAT);
        valuesMap.put("g_id", gameID);
        valuesMap.put("day", days + "");
        if (timestamp > 0) {
            valuesMap.put("timestamp", (timestamp / 1000) + "");
        }
        valuesMap.put("sign", computeSign(gameID, name));
        serviceClient.postFile("/storage/game_storage/push", filePath, name, FILE_TYPE,fileMap, valuesMap, new GPCDefaultRequestHeaders(), new FileUploadCallback(listener));
    }
}
