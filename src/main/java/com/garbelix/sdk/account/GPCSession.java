package com.garbelix.sdk.account;

import android.text.TextUtils;

import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.account.service.GPCSessionServiceAGImpl;
import com.garbelix.sdk.account.service.RequestSSOTokenListener;
import com.garbelix.sdk.account.ssotoken.GPCSSOToken;
import com.garbelix.sdk.account.ssotoken.GPCSSOTokenException;
import com.garbelix.sdk.error.GPCErrorCodeMaps;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.util.LogUtils;

/**
 * A player's login session: who logged in, how, and the access key the servers know the player
 * by. GPCSessionManager makes, stores and restores sessions; a session is valid when it has a login
 * type and an access key. The web SSO token is kept with it.
 */
public class GPCSession {
    public static final String TAG = "GPCSession";

    public interface GPCRequestSSOTokenForWebListener {
        void onComplete(GPCException exception, String ssoToken);
    }

    public interface GPCRequestSSOTokenForWebExceptionListener {
        void onComplete(GPCSSOTokenException exception, String ssoToken);
    }

    private final GPCSDKConstant.GPCLoginType loginType;
    private final String userId;
    private final String accessKey;
    private final boolean hasBind;
    private final String timeToVerify;
    private final String thirdPlatformAccessKey;
    private final String thirdPlatformId;
    /**
     * Only this field changes after construction; it is read and written under the session's lock.
     */
    private GPCSSOToken ssoToken;

    /**
     * Null texts are kept as "" and a null type as NONE.
     *
     * @param timeToVerify when the access key must be checked again, "yyyy-MM-dd HH:mm:ss" in the
     *                     device's time zone; "" when not known
     */
    GPCSession(GPCSDKConstant.GPCLoginType loginType, String userId, String accessKey, boolean hasBind,
               String timeToVerify, String thirdPlatformAccessKey, String thirdPlatformId, GPCSSOToken ssoToken) {
        this.loginType = loginType == null ? GPCSDKConstant.GPCLoginType.NONE : loginType;
        this.userId = userId == null ? "" : userId;
        this.accessKey = accessKey == null ? "" : accessKey;
        this.hasBind = hasBind;
        this.timeToVerify = timeToVerify == null ? "" : timeToVerify;
        this.thirdPlatformAccessKey = thirdPlatformAccessKey == null ? "" : thirdPlatformAccessKey;
        this.thirdPlatformId = thirdPlatformId == null ? "" : thirdPlatformId;
        this.ssoToken = ssoToken;
    }

    public boolean isValid() {
        // The user id is not checked, so a key with an empty user id still counts as valid.
        return loginType != GPCSDKConstant.GPCLoginType.NONE && !accessKey.isEmpty();
    }

    public void dumpToLogCat() {
        LogUtils.i(TAG, "Session loginType: " + loginType);
        LogUtils.i(TAG, "Session user id: " + userId);
        // Only whether a key exists is logged, never the key itself.
        LogUtils.i(TAG, "Session accessKey: " + mask(accessKey));
        LogUtils.i(TAG, "Session accessKey timeToVerify: " + timeToVerify);
        LogUtils.i(TAG, "Session bind state: " + hasBind);
        LogUtils.i(TAG, "Session thirdPlatformId: " + thirdPlatformId);
        LogUtils.i(TAG, "Session thirdPlatformAccessKey: " + mask(thirdPlatformAccessKey));
    }

    public GPCSDKConstant.GPCLoginType getLoginType() {
        return loginType;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccesskey() {
        return accessKey;
    }

    public boolean isHasBind() {
        return hasBind;
    }

    public String getTimeToVerify() {
        return timeToVerify;
    }

    public String getThirdPlatformAccessKey() {
        return thirdPlatformAccessKey;
    }

    public String getThirdPlatformId() {
        return thirdPlatformId;
    }

    /**
     * Package-private so that GPCSessionManager can store the token.
     */
    synchronized GPCSSOToken getSSOToken() {
        return ssoToken;
    }

    /**
     * The web SSO token the session holds now, "" if none; it is not renewed here
     * (requestSSOTokenForWeb does).
     */
    public synchronized String getWebSSOToken() {
        return ssoToken == null ? "" : ssoToken.getSsoToken();
    }

    /**
     * Answers the held token while it is valid; otherwise asks the server for a new one, which the
     * session keeps. When that fails, a held token that has lapsed is answered rather than none;
     * with none held the answer is 115004 (or the code the failure maps to) and null.
     *
     * @param source who asks, for the log
     */
    public void requestSSOTokenForWeb(final String source, final GPCRequestSSOTokenForWebListener listener) {
        // Read once. The failure fallback below uses this token, not one set by a later request in
        // the meantime.
        final GPCSSOToken held = getSSOToken();
        if (held != null && held.isValid()) {
            LogUtils.d(TAG, "cached Web SSO Token is valid. ExpiresAt:" + held.getExpiresAt());
            listener.onComplete(GPCException.noneException(), held.getSsoToken());
            return;
        }

        new GPCSessionServiceAGImpl().requestSSOToken(accessKey, new RequestSSOTokenListener() {
            @Override
            public void onFinished(GPCException exception, GPCSSOToken token, String traceId) {
                if (exception.isOccurred()) {
                    // A lapsed token is used only when it has text; an empty one counts as none.
                    if (held != null && !TextUtils.isEmpty(held.getSsoToken())) {
                        LogUtils.w(TAG, source + ": no new Web SSO Token (" + exception.getReadableUniqueCode()
                                + ", trace id " + traceId + "), the lapsed one is used");
                        listener.onComplete(GPCException.noneException(), held.getSsoToken());
                    } else {
                        // The failure's code is mapped through REQUEST_SSO_TOKEN_MAP; 115004 is
                        // the code when nothing maps.
                        listener.onComplete(GPCException.createException(exception, GPCErrorCodeMaps.REQUEST_SSO_TOKEN_MAP, "115004"), null);
                    }
                } else {
                    // Same lock as getSSOToken and getWebSSOToken, so readers see the whole new
                    // token.
                    synchronized (GPCSession.this) {
                        ssoToken = token;
                    }
                    // Written to storage only while this is still the current session.
                    GPCSessionManager.sharedInstance().saveSSOToken(GPCSession.this);
                    listener.onComplete(GPCException.noneException(), token.getSsoToken());
                }
            }
        });
    }

    public void requestSSOTokenForWeb(String source, final GPCRequestSSOTokenForWebExceptionListener listener) {
        requestSSOTokenForWeb(source, new GPCRequestSSOTokenForWebListener() {
            @Override
            public void onComplete(GPCException exception, String ssoToken) {
                // Wrapped even on success, so this listener always gets a non-null exception
                // object.
                listener.onComplete(new GPCSSOTokenException(exception), ssoToken);
            }
        });
    }

    public void requestSSOTokenForWeb(String source, final GPCSessionManager.FetchTokenCallback callback) {
        requestSSOTokenForWeb(source, new GPCRequestSSOTokenForWebListener() {
            @Override
            public void onComplete(GPCException exception, String ssoToken) {
                if (exception.isOccurred()) {
                    callback.onFetchFailure(exception);
                } else {
                    callback.onFetchSuccess(ssoToken);
                }
            }
        });
    }

    private static String mask(String value) {
        // Hides the value but shows whether one was set.
        return TextUtils.isEmpty(value) ? "" : "***";
    }
}
