/*
 * Uploads a local file to the game storage service and reports the resulting static URL through
 * listener callbacks. Each entry point first obtains a storage token through getToken, which
 * returns a cached per-user token while its expiry is more than an hour away and otherwise asks
 * the get_token endpoint, caching the reply and falling back to any cached token when that request
 * fails. upload then goes straight to uploadFile, while prepareAndUpload first posts to
 * prepare_upload and reports the derived URL before uploading. uploadFile checks the file exists,
 * fetches an SSO token, then sends a multipart put whose response UploadFileListener turns into a
 * result or a wrapped error.
 */
package com.garbelix.sdk.storage.service;

import android.text.TextUtils;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.account.GPCSession;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.bean.GPCGeneralResponse;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.error.utils.GPCExceptionUtils;
import com.garbelix.sdk.service.network.http.response.HTTPResponse;
import com.garbelix.sdk.service.request.cgi.GPCServiceRequest;
import com.garbelix.sdk.service.request.cgi.builder.GPCServiceRequestAGBuilder;
import com.garbelix.sdk.service.request.general.GPCDefaultRequestHeaders;
import com.garbelix.sdk.service.request.general.ILegacyServiceClient;
import com.garbelix.sdk.service.request.general.LegacyServiceClient;
import com.garbelix.sdk.storage.bean.GPCCDNUploaderResultV2;
import com.garbelix.sdk.storage.bean.GPCCNDPrepareResultV2;
import com.garbelix.sdk.storage.bean.GPCStorageFileV2;
import com.garbelix.sdk.storage.bean.GPCStorageShelfTimeV2;
import com.garbelix.sdk.storage.error.GPCStorageErrorCode;
import com.garbelix.sdk.storage.listener.GPCCDNPrepareAndUploaderListenerV2;
import com.garbelix.sdk.storage.listener.GPCCDNUploaderListenerV2;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LocalStorage;
import com.garbelix.util.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageServiceAGImplV2 implements StorageServiceV2 {
    public static final String TAG = "StorageServiceAGImplV2";

    /**
     * Callback for getToken. Every call made in this class passes a non-null error, either
     * noneException or a real failure, so receivers test isOccurred; on failure the token is an
     * empty string.
     */
    public interface OnGetTokenListener {
        void onCompleted(GPCException error, String token);
    }

    public final String gameUrl;
    public final String staticsUrl;
    /**
     * Backed by the "storage_v2_status" store; it holds the cached token JSON under a key built by
     * buildUserCacheKey.
     */
    public final LocalStorage storage;
    public final String tokenCacheKey = "storage_v2_token_info";
    /**
     * Safety margin of 3600 seconds: a cached token counts as valid only if it still has more than
     * an hour left, so it does not expire mid-upload.
     */
    public final int refreshWindowSeconds = 60 * 60;

    public StorageServiceAGImplV2() {
        storage = new LocalStorage(ModulesManager.getContext(), "storage_v2_status");
        gameUrl = ModulesManager.getLocalConfigManager().getGeneralUrl("game-storage").URL();
        staticsUrl = ModulesManager.getLocalConfigManager().getStaticsUrl("statics-global").URL();
    }

    /**
     * Three asynchronous hops, each started from the previous callback: token, then
     * prepare_upload, then the file upload. listener.onStart carries the prepare result; progress,
     * success and failure then come from the upload.
     */
    @Override
    public void prepareAndUpload(final GPCStorageFileV2 file,
            final GPCStorageShelfTimeV2 shelfTime,
            final GPCCDNPrepareAndUploaderListenerV2 listener) {

        getToken(new OnGetTokenListener() {
            @Override
            public void onCompleted(GPCException error, final String token) {
                // A token failure ends the chain here, so prepare_upload is never sent without a
                // token.
                if (error.isOccurred()) {
                    LogUtils.e(TAG, "get token error.");
                    error.printReadableUniqueCode();
                    listener.onFailure(error);
                    return;
                }
                HashMap<String, String> parameters = new HashMap<>();

                parameters.put("storage_name", file.getStorageName());
                parameters.put("payload", file.getPayload());

                GPCServiceRequest request = new GPCServiceRequestAGBuilder(
                        "/storage/c/prepare_upload")
                        .method(GPCServiceRequest.RequestMethod.POST)
                        .parameters(parameters)
                        .baseURL(gameUrl)
                        .requestFinishListener(
                                new GPCServiceRequest.GPCServiceRequestFinishListener() {

                                    @Override
                                    public void onFinished(GPCException error, String response, GPCServiceRequest.ResponseExtraData extraData) {

                                        if (error.isOccurred()) {
                                            LogUtils.d(TAG, "request is error.");

                                            // Transport failures are wrapped in the storage error
                                            // code, keeping the request error as the underlying
                                            // cause.
                                            error = GPCStorageErrorCode.STORAGE_V2_EXPECT.generate(error);
                                            listener.onFailure(error);
                                        } else {
                                            try {
                                                GPCGeneralResponse generalResponse = GPCGeneralResponse
                                                        .generator(response);
                                                if (generalResponse.isSuccess()) {
                                                    JSONObject jsonObject = new JSONObject(
                                                            generalResponse.getData());
                                                    String key = jsonObject.optString("key");
                                                    String payload = jsonObject.optString("payload");
                                                    // The server key may start with a slash; stripping
                                                    // it avoids a double separator when it is joined to
                                                    // staticsUrl. For example, "/a/b.png" becomes
                                                    // "a/b.png" and the URL becomes staticsUrl + "/" +
                                                    // "a/b.png".
                                                    if (key.startsWith("/")) {
                                                        key = key.substring(1);
                                                    }

                                                    String result = staticsUrl + File.separator + key;
                                                    GPCCNDPrepareResultV2 resultV2 = new GPCCNDPrepareResultV2(
                                                            key, payload, result);
                                                    // The caller learns the final key and URL before the
                                                    // bytes are sent. The inner listener's onStart below
                                                    // is left empty so the caller does not get a second
                                                    // start notice.
                                                    listener.onStart(resultV2);

                                                    // The upload reuses the token fetched above, so no
                                                    // second token lookup is made.
                                                    uploadFile(token, file, shelfTime, new GPCCDNUploaderListenerV2() {
                                                        @Override
                                                        public void onStart() {
                                                        }

                                                        @Override
                                                        public void onProgress(long bytesWritten, long totalSize) {
                                                            listener.onProgress(bytesWritten, totalSize);
                                                        }

                                                        @Override
                                                        public void onSuccess(GPCCDNUploaderResultV2 result) {
                                                            listener.onSuccess(result);
                                                        }

                                                        @Override
                                                        public void onFailure(GPCException error) {
                                                            listener.onFailure(error);
                                                        }
                                                    });

                                                } else {

                                                    // A server-side rejection is nested twice: the
                                                    // server's own exception goes under code 8000, which
                                                    // goes under 400404/20, so the outermost code shows
                                                    // where in the chain it failed.
                                                    error = GPCException.exception("8000")
                                                            .underlyingException(generalResponse.createException());
                                                    error = GPCExceptionUtils
                                                            .instantiatedException("400404", "20")
                                                            .underlyingException(error);

                                                    listener.onFailure(error);
                                                }

                                            } catch (JSONException e) {
                                                LogUtils.e(TAG, "", e);
                                                // Malformed prepare data, such as a data field that
                                                // is not a JSON object, is reported as 5001 wrapped
                                                // in 400405/10.
                                                error = GPCException.exception("5001");
                                                error = GPCException.exception("400405", "10")
                                                        .underlyingException(error);

                                                listener.onFailure(error);
                                            }
                                        }
                                    }
                                }).build();
                // The request is only built above; nothing is sent until this call.
                ModulesManager.serviceFactory().getServiceCall().call(request);
            }
        });
    }

    /**
     * Same token step as prepareAndUpload but with no prepare request, so the listener gets
     * onStart from the upload client itself.
     */
    @Override
    public void upload(final GPCStorageFileV2 file, final GPCStorageShelfTimeV2 shelfTime,
            final GPCCDNUploaderListenerV2 listener) {

        getToken(new OnGetTokenListener() {
            @Override
            public void onCompleted(GPCException error, String token) {
                if (error.isOccurred()) {
                    LogUtils.e(TAG, "get token error.");
                    error.printReadableUniqueCode();
                    listener.onFailure(error);
                    return;
                }

                uploadFile(token, file, shelfTime, listener);
            }
        });
    }

    /**
     * Resolves a token in this order: a cached token with more than an hour left; a fresh server
     * token, which is then cached; on any server or parse failure, the last cached token
     * regardless of its expiry. It reports an error only when all of these fail.
     */
    @Override
    public void getToken(final OnGetTokenListener listener) {
        String tokenCache = getValidTokenFromCache();
        if (!TextUtils.isEmpty(tokenCache)) {
            LogUtils.d(TAG, "[getToken] token is success.");
            listener.onCompleted(GPCException.noneException(), tokenCache);
            return;
        }

        HashMap<String, String> parameters = new HashMap<>();
        // The token is requested for the configured game id; the user part of the cache key comes
        // from the current session.
        parameters.put("game_id", GPCConfigurationManager.sharedInstance().configuration().getGameId());

        GPCServiceRequest.Builder builder = new GPCServiceRequestAGBuilder(
                "/storage/game/c/get_token")
                .heads(null)
                .parameters(parameters)
                .method(GPCServiceRequest.RequestMethod.POST)
                .requestFinishListener(
                        new GPCServiceRequest.GPCServiceRequestFinishListener() {

                            @Override
                            public void onFinished(GPCException error, String response, GPCServiceRequest.ResponseExtraData extraData) {

                                if (error.isOccurred()) {
                                    LogUtils.d(TAG, "request is error.");

                                    // get token from cache.
                                    String tokenCache = readTokenFromCache();
                                    if (!TextUtils.isEmpty(tokenCache)) {
                                        LogUtils.i(TAG, "get token from cache.");
                                        listener.onCompleted(GPCException.noneException(), tokenCache);
                                        return;
                                    }

                                    error = GPCStorageErrorCode.STORAGE_V2_GET_TOKEN.generate(error);
                                    listener.onCompleted(error, "");
                                } else {
                                    try {
                                        GPCGeneralResponse generalResponse = GPCGeneralResponse
                                                .generator(response);
                                        if (generalResponse.isSuccess()) {
                                            JSONObject jsonObject = new JSONObject(
                                                    generalResponse.getData());
                                            // getString and getLong throw JSONException when a
                                            // field is missing, which sends the flow to the catch
                                            // block and its cache fallback.
                                            String token = jsonObject.getString("token");
                                            long timestamp = jsonObject.getLong("expires_at");

                                            // The token is cached before the listener runs, so a
                                            // nested getToken call made from the callback can
                                            // already hit the cache.
                                            writeTokenToCache(token, timestamp);

                                            listener.onCompleted(GPCException.noneException(), token);
                                        } else {

                                            // get token from cache.
                                            String tokenCache = readTokenFromCache();
                                            if (!TextUtils.isEmpty(tokenCache)) {
                                                LogUtils.i(TAG, "get token from cache.");
                                                listener.onCompleted(GPCException.noneException(), tokenCache);
                                                return;
                                            }

                                            // Same nesting pattern as the prepare step: server
                                            // exception under 8000, under 400304/20.
                                            error = GPCException.exception("8000")
                                                    .underlyingException(generalResponse.createException());
                                            error = GPCExceptionUtils
                                                    .instantiatedException("400304", "20")
                                                    .underlyingException(error);

                                            listener.onCompleted(error, "");
                                        }

                                    } catch (JSONException e) {
                                        LogUtils.e(TAG, "", e);

                                        // get token from cache.
                                        String tokenCache = readTokenFromCache();
                                        if (!TextUtils.isEmpty(tokenCache)) {
                                            LogUtils.i(TAG, "get token from cache.");
                                            listener.onCompleted(GPCException.noneException(), tokenCache);
                                            return;
                                        }

                                        error = GPCException.exception("5001");
                                        // Parse failures of the token reply become 5001 under
                                        // 400305/10, after the cache fallback has been tried.
                                        error = GPCException.exception("400305", "10").underlyingException(error);
                                        listener.onCompleted(error, "");
                                    }
                                }
                            }
                        });
        ModulesManager.serviceFactory().getServiceCall().call(builder.build());
    }

    /**
     * Needs a token from getToken. It fails fast when the file path does not exist, then fetches a
     * web SSO token and posts the file with metadata to the v2 upload endpoint. Results arrive
     * through UploadFileListener.
     */
    public void uploadFile(final String token, final GPCStorageFileV2 file,
            final GPCStorageShelfTimeV2 shelfTime,
            final GPCCDNUploaderListenerV2 listener) {

        // Checked before any network call, so a missing file is reported at once with 400506/20
        // and no SSO token is requested.
        if (!new File(file.getRealFilePath()).exists()) {
            LogUtils.e(TAG, "file not exist.");

            GPCException error = GPCException.exception("400506", "20");
            listener.onFailure(error);
            return;
        }

        GPCSession session = GPCSessionManager.sharedInstance().currentSession();
        session.requestSSOTokenForWeb("TAG_STORAGE", new GPCSession.GPCRequestSSOTokenForWebListener() {
            @Override
            public void onComplete(GPCException error, String ssoToken) {
                // An SSO token failure is only logged; the upload below still runs with whatever
                // ssoToken value the callback supplied.
                if (error.isOccurred()) {
                    LogUtils.e(TAG, "request web sso token error.errorcode.");
                    error.printReadableUniqueCode();
                }

                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("token", token);
                parameters.put("sso_token", ssoToken);
                parameters.put("game_id",
                        GPCConfigurationManager.sharedInstance().configuration().getGameId());
                // The shelf time becomes the server's usage string; see toShelfTimeUsage for the
                // null and fallback cases.
                parameters.put("usage", toShelfTimeUsage(shelfTime));
                // The file is sent under getUniqueFileName, while its bytes are read from
                // getRealFilePath.
                parameters.put("filename", file.getUniqueFileName());
                parameters.put("payload", file.getPayload());

                LegacyServiceClient client = new LegacyServiceClient();

                // The endpoint is gameUrl plus the fixed v2 upload path; the listener adapter
                // below converts the raw HTTP callbacks.
                client.putFile(gameUrl + "/api/c/object/v2/upload",
                        file.getRealFilePath(),
                        parameters,
                        new GPCDefaultRequestHeaders(),
                        new UploadFileListener(listener));
            }
        });
    }

    /**
     * Adapts the legacy client's file-post callbacks to the storage uploader listener. It passes
     * start and progress straight through, parses the body on success, and wraps each failure kind
     * in its own outer code.
     */
    public class UploadFileListener implements ILegacyServiceClient.FilePostListener {
        public final GPCCDNUploaderListenerV2 listener;

        public UploadFileListener(GPCCDNUploaderListenerV2 l) {
            listener = l;
        }

        @Override
        public void onStart() {
            LogUtils.d(TAG, "onStart");
            listener.onStart();
        }

        @Override
        public void onProgress(long finish, long total) {
            LogUtils.d(TAG, "upload file:" + finish + "/" + total);
            listener.onProgress(finish, total);
        }

        @Override
        public void onSuccess(HTTPResponse response) {
            try {
                // An HTTP success can still carry a business failure, so the general response
                // envelope is checked before the data is read.
                GPCGeneralResponse generalResponse = GPCGeneralResponse.generator(response.getBody().getString());
                if (generalResponse.isSuccess()) {
                    LogUtils.d(TAG, "upload file success.");

                    JSONObject data = new JSONObject(generalResponse.getData());
                    String resourceId = data.optString("resource_id");
                    // As in prepareAndUpload, a leading slash is dropped before joining the key
                    // with staticsUrl.
                    String key = data.optString("key");
                    if (key.startsWith("/")) {
                        key = key.substring(1);
                    }

                    String staticsURL = staticsUrl + File.separator + key;

                    // optString returns an empty string for missing fields, so resource_id, key
                    // and payload never make this branch fail; only a non-object data field
                    // reaches the catch.
                    String payload = data.optString("payload");

                    GPCCDNUploaderResultV2 resultV2 = new GPCCDNUploaderResultV2(
                            resourceId, key, staticsURL, payload);
                    LogUtils.d(TAG, "upload file result:" + resultV2);
                    listener.onSuccess(resultV2);

                } else {
                    LogUtils.d(TAG, "upload file failure.");

                    GPCException error = generalResponse.createException();
                    error.printReadableUniqueCode();

                    // Server rejection: the server exception under 8000, under 400504/20.
                    error = GPCException.exception("8000").underlyingException(error);
                    error = GPCException.exception("400504", "20").underlyingException(error);
                    listener.onFailure(error);
                }
            } catch (JSONException e) {
                LogUtils.e(TAG, "", e);
                GPCException error = GPCException.exception("5001");
                error = GPCException.exception("400505", "10").underlyingException(error);
                listener.onFailure(error);
            }
        }

        /**
         * Reached when the server answered but the request failed, as opposed to
         * onConnectionError; the two are told apart by outer codes 400503/10 and 400502/20.
         */
        @Override
        public void onRemoteServiceFailure(GPCException error, HTTPResponse response) {
            LogUtils.e(TAG, "onRemoteServiceFailure request failed.");
            error.printReadableUniqueCode();

            error = GPCException.exception("400503", "10").underlyingException(error);
            listener.onFailure(error);
        }

        @Override
        public void onConnectionError(GPCException error) {
            LogUtils.e(TAG, "onConnectionError request failed.");
            error.printReadableUniqueCode();

            error = GPCException.exception("400502", "20").underlyingException(error);
            listener.onFailure(error);
        }
    }

    /**
     * Milliseconds per second, used to turn currentTimeMillis into the seconds that expires_at is
     * compared against.
     */
    private static final int PRECISION = 1000;

    /**
     * Stores {"token", "expires_at"} as a JSON string under the per-user key, overwriting any
     * earlier entry. If building the JSON fails, the error is logged and nothing is written.
     */
    public final void writeTokenToCache(String token, long timestamp) {
        String key = buildUserCacheKey(tokenCacheKey);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
            jsonObject.put("expires_at", timestamp);
            LogUtils.d(TAG, "[writeTokenToCache] expiresAt: " + timestamp);
            storage.writeString(key, jsonObject.toString());
        } catch (JSONException e) {
            LogUtils.e(TAG, "[writeTokenToCache] error.", e);
        }
    }

    /**
     * Returns the cached token without any expiry check; a missing entry, bad JSON or absent token
     * field all give an empty string, since every exception is caught.
     */
    public final String readTokenFromCache() {
        String key = buildUserCacheKey(tokenCacheKey);
        String jsonString = storage.readString(key);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return jsonObject.getString("token");
        } catch (Exception e) {
            LogUtils.e(TAG, "[getTokenFromCache] error.", e);
            return "";
        }
    }

    /**
     * Like readTokenFromCache but also rejects tokens within refreshWindowSeconds of expiry. An
     * empty string means the caller must fetch a new token.
     */
    public final String getValidTokenFromCache() {
        String key = buildUserCacheKey(tokenCacheKey);
        String jsonString = storage.readString(key);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String token = jsonObject.getString("token");
            long timestamp = jsonObject.getLong("expires_at");
            // Expired if now plus one hour is past expires_at. For example, with now at
            // 1,700,000,000 s and expires_at at 1,700,003,000, the sum 1,700,003,600 is greater,
            // so "" is returned. With expires_at at 1,700,004,000 the token is returned.
            if (System.currentTimeMillis() / PRECISION + refreshWindowSeconds > timestamp) {
                LogUtils.i(TAG, "[getAccessTokenFromCache] token is expired.");
                return "";
            } else {
                LogUtils.d(TAG, "[getAccessTokenFromCache] expiresAt: " + timestamp);
                return token;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "[getAccessTokenFromCache] error.", e);
            return "";
        }
    }

    /**
     * Builds "tag_gameId_userId", for example "storage_v2_token_info_G1_U9". The cached token is
     * therefore scoped to both game and user, and switching users reads a different entry.
     */
    public final String buildUserCacheKey(String tag) {
        String result = String.format(Locale.US, "%s_%s_%s",
                tag,
                GPCConfigurationManager.sharedInstance().configuration().getGameId(),
                GPCSessionManager.sharedInstance().currentSession().getUserId());
        LogUtils.d(TAG, "getKeyWithUserInfo result: " + result);
        return result;
    }

    /**
     * Maps the shelf time to the server usage string. A null shelf time means never_expires, while
     * any non-null value not matched below falls back to the three-day usage.
     */
    public final String toShelfTimeUsage(GPCStorageShelfTimeV2 shelfTime) {

        if (shelfTime == null) {
            return "never_expires";

        } else if (shelfTime == GPCStorageShelfTimeV2.THREE_DAYS) {

            return "expires_in_3_days";

        } else if (shelfTime == GPCStorageShelfTimeV2.EIGHT_DAYS) {

            return "expires_in_8_days";

        } else if (shelfTime == GPCStorageShelfTimeV2.THIRTY_DAYS) {

            return "expires_in_30_days";
        }

        return "expires_in_3_days";
    }
}
