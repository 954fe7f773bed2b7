/*
 * Holds one account's login state (user id, access key, third-platform id and key, expiry text,
 * bind flag, extras) and a cached SSO token for web use. Most accessors are synchronized on the
 * instance. The string setters store "" for null, so a field that has been set never reads back as
 * null, though fields start out null. isSessionExpired reads the expiry text given to
 * setTimeToVerify, and requestSSOTokenForWeb sends the access key through SessionServiceAGImpl and
 * caches the token it returns.
 */
package com.garbelix.operations.migrate.account;

import android.text.TextUtils;

import com.garbelix.operations.migrate.account.service.ISessionService;
import com.garbelix.operations.migrate.account.service.RequestSSOTokenListener;
import com.garbelix.operations.migrate.account.service.SessionServiceAGImpl;
import com.garbelix.operations.migrate.account.ssotoken.SSOToken;
import com.garbelix.operations.migrate.error.ErrorCodeMaps;
import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.migrate.utils.Log;
import com.garbelix.operations.migrate.utils.common.eventcollection.SDKEventHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class Session {
    public static final String TAG = "Session";

    /**
     * Filled by a successful requestSSOTokenForWeb or by setSsoToken; its getter and setter are
     * not synchronized.
     */
    private SSOToken ssoToken;

    /**
     * Called once per requestSSOTokenForWeb, with either a none-exception and a token string or an
     * error and null.
     */
    public interface RequestSSOTokenForWebListener {
        void onComplete(GPCException exception, String ssoToken);
    }

    private String userId;
    private String accessKey;
    private String thirdPlatformId;
    private String thirdPlatformAccessKey;
    /**
     * Expiry as text in "yyyy-MM-dd HH:mm:ss" form; "" means no expiry is known.
     */
    private String timeToVerify;
    private boolean hasBind;
    private Map<String, String> extras;

    public Session() {
        Log.d(TAG, "Session " + this.hashCode() + " create");
    }

    /**
     * Only the user id goes out at info level; everything else is logged at debug.
     */
    public synchronized void dumpToLogCat() {
        Log.i(TAG, "Session Id: " + this.userId);
        // Keys are masked so they never reach the log
        Log.d(TAG, "Session accessKey: " + (TextUtils.isEmpty(this.accessKey) ? "" : "***"));
        Log.d(TAG, "Session accessKey timeToVerify: " + this.timeToVerify);
        Log.d(TAG, "Session bind state: " + this.hasBind);
        Log.d(TAG, "Session thirdPlatformId: " + this.thirdPlatformId);
        Log.d(TAG, "Session thirdPlatformAccessKey: " + (TextUtils.isEmpty(this.thirdPlatformAccessKey) ? "" : "***"));
    }

    public synchronized String getAccesskey() {
        return accessKey;
    }

    public synchronized Map<String, String> getExtra() {
        return extras;
    }

    public SSOToken getSsoToken() {
        return ssoToken;
    }

    @Deprecated
    public synchronized String getThirdPlatformAccessKey() {
        return thirdPlatformAccessKey;
    }

    public synchronized String getThirdPlatformId() {
        return thirdPlatformId;
    }

    public synchronized String getTimeToVerify() {
        return this.timeToVerify;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized boolean isHasBind() {
        return hasBind;
    }

    /**
     * Expired means the current time has reached or passed the parsed moment. An empty value gives
     * false without parsing. A null value, which is possible before setTimeToVerify is called, or
     * text that fails to parse throws inside the try and is logged, and the result is false.
     */
    public boolean isSessionExpired() {
        try {
            String sessionExpiredTimeStr = this.getTimeToVerify();
            if (!TextUtils.equals("", sessionExpiredTimeStr)) {
                Date currentDate = new Date();
                // No time zone is set on the formatter, so the text is read in the device's
                // default zone.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date dateOfSessionExpired = simpleDateFormat.parse(sessionExpiredTimeStr);
                if (currentDate.getTime() >= dateOfSessionExpired.getTime())
                    return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return false;
    }

    /**
     * A cached token that still reports isValid is returned at once, with no request. Otherwise a
     * new request is sent with the current access key. If that request fails, a cached token with
     * a non-empty string is still handed back as a success, even though reaching this point means
     * it was not valid, and the failure is logged as an event tagged with source. With no such
     * token, the error goes through GPCException.createException with REQUEST_SSO_TOKEN_MAP and
     * "115004".
     */
    public synchronized void requestSSOTokenForWeb(final String source, final RequestSSOTokenForWebListener listener) {
        if (this.ssoToken != null) {
            Log.d(TAG, "Web SSO Token memory cache exist.");
            if (this.ssoToken.isValid()) {
                Log.d(TAG, "cached Web SSO Token is valid. ExpiresAt:" + this.ssoToken.getExpiresAt());
                listener.onComplete(GPCException.noneException(), this.ssoToken.getSsoToken());
                return;
            }
        }

        ISessionService sessionService = new SessionServiceAGImpl();
        sessionService.requestSSOToken(this.accessKey, new RequestSSOTokenListener() {
            @Override
            public void onFinished(GPCException exception, SSOToken token) {
                if (exception.isOccurred()) {
                    if (Session.this.ssoToken != null && !TextUtils.isEmpty(Session.this.ssoToken.getSsoToken())) {
                        listener.onComplete(GPCException.noneException(), Session.this.ssoToken.getSsoToken());
                        SDKEventHelper.Companion.logSSOTokenFailedEvent(exception, source);
                    } else {
                        listener.onComplete(GPCException.createException(exception, ErrorCodeMaps.REQUEST_SSO_TOKEN_MAP, "115004"),
                                null);
                    }
                } else {
                    // Only a successful request replaces the cache; a failure leaves the old token
                    // in place for the fallback above.
                    Session.this.ssoToken = token;
                    listener.onComplete(GPCException.noneException(), Session.this.ssoToken.getSsoToken());
                }
            }
        });
    }

    /**
     * Null is stored as "", so once this has been called requestSSOTokenForWeb sends "" rather
     * than null.
     */
    public synchronized void setAccesskey(String accesskey) {
        if (null == accesskey) {
            accesskey = "";
        }
        this.accessKey = accesskey;
    }

    /**
     * The map is kept as given rather than copied, so later changes the caller makes to it show
     * through getExtra.
     */
    public synchronized void setExtra(Map<String, String> extra) {
        this.extras = extra;
    }

    public synchronized void setHasBind(boolean hasBind) {
        this.hasBind = hasBind;
    }

    public void setSsoToken(SSOToken ssoToken) {
        this.ssoToken = ssoToken;
    }

    @Deprecated
    public synchronized void setThirdPlatformAccessKey(String thirdPlatformAccessKey) {
        if (null == thirdPlatformAccessKey) {
            thirdPlatformAccessKey = "";
        }
        this.thirdPlatformAccessKey = thirdPlatformAccessKey;
    }

    public synchronized void setThirdPlatformId(String thirdPlatformId) {
        if (null == thirdPlatformId) {
            thirdPlatformId = "";
        }
        this.thirdPlatformId = thirdPlatformId;
    }

    public synchronized void setTimeToVerify(String timeToVerify) {
        if (null == timeToVerify) {
            timeToVerify = "";
        }
        this.timeToVerify = timeToVerify;
    }

    public synchronized void setUserId(String userId) {
        if (null == userId) {
            userId = "";
        }
        this.userId = userId;
    }

}
