/*
 * Drives SDK sign-in against the account service: it restores a saved session, checks whether its
 * verify time has passed or needs a refresh, and otherwise signs in by device or by third-party
 * authorization. Each service method sends a request through accountService and parses the raw
 * JSON reply in its callback: it reads "error.code" and, on zero, turns "data" into a GPCSession
 * through buildSession. Transport errors, nonzero codes and parse failures each map to their own
 * GPCException. start ties these together: a valid stored session goes through
 * checkSessionExpired, and otherwise checkDeviceHasBind chooses between loginAsGuest and
 * createAndLoginWithDevice. Expiry reaches the host app through loginDelegate, which must be set
 * before start.
 */
package com.garbelix.sdk.account;

import android.content.Context;

import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.account.bean.GPCThirdPartyAuthorizationProfile;
import com.garbelix.sdk.account.service.AccountService;
import com.garbelix.sdk.account.service.VerifyAccessKeyListener;
import com.garbelix.sdk.account.ssotoken.GPCSSOToken;
import com.garbelix.sdk.error.GPCErrorCodeMaps;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.error.utils.GPCExceptionUtils;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.notification.GPCNotificationCenter;
import com.garbelix.sdk.service.request.cgi.GPCServiceRequest;
import com.garbelix.sdk.utils.factory.MiscFactory;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GPC user login.
 */
public class GPCLogin implements GPCNotificationCenter.Observer
{
    public static final String logTag = "GPCLogin";
    // 30 days in seconds
    public static int ACCESS_KEY_EXPIRED_IN = 2592000;

    /**
     * Check if there is a connection between the current device and the GPC user ID
     */
    public interface GPCCheckAccountBindStateListener
    {
        /**
         * In every shown caller, GPCUid is null on failure and the decimal user_id on success,
         * hasLinked is true only when that id is nonzero, and isReviewing is passed as false.
         */
        void onComplete(GPCException error, String GPCUid, boolean hasLinked, boolean isReviewing);
    }

    /**
     * Check accesskey has been expired
     */
    public interface GPCSessionListener {
        /**
         * checkSessionExpired passes true in the second flag only when the current time has
         * reached the stored verify time, and it passes false in the third flag in every call;
         * start treats either flag being true as expiry.
         */
        void onSessionExpired(GPCException error, boolean existWarning, boolean isValue, GPCSession session);
    }

    /**
     * Check if you can change your mobile phone number
     */
    public interface GPCCheckAllowChangeMobilePhoneNumberListener
    {
        void onComplete(
                GPCException error,
                long timeLeft,
                boolean allowChange,
                long cooldownEndUTCMS);
    }

    /**
     * Obtained from MiscFactory in the constructor; every request method below goes through it, so
     * it must be set before any of them runs.
     */
    public AccountService accountService;
    public Context context;
    /**
     * Receives expiry callbacks from start and from onNotification; start refuses to run while
     * this is null.
     */
    public GPCLoginDelegate loginDelegate;

    /**
     * Building an instance subscribes it to the shared notification center, so expiry
     * notifications reach this object whether or not start is ever called.
     */
    public GPCLogin(Context context)
    {
        this.accountService = MiscFactory.getAccountService();
        ModulesManager.notificationCenter().addObserver("session_has_been_expired", this);
    }

    /**
     * Check the session status. If the session is invalid or does not exist, you can log in as a guest according to the devide id
     * @param loginListener  session status is available
     */
    public void start(final GPCLoginListener loginListener) throws Exception {
        // The check comes first because an expired session is reported only through the delegate,
        // never through loginListener, so a null delegate would silently drop that outcome.
        if (loginDelegate == null)
        {
            throw new Exception("loginDelegate is null");
        }

        LogUtils.d(logTag, "Attempt to restore session from local storage");

        // Start with Local Session
        GPCSession session = GPCSessionManager.sharedInstance().restoreAsCurrent();
        // Only a session that passes isValid goes to the expiry check; anything else falls through
        // to a fresh device-based login.
        if (session.isValid()) //Determine session accesskey is valid
        {
            LogUtils.d(logTag, "Session fetched from local storage is valid:");
            session.dumpToLogCat();
            checkSessionExpired(session, new GPCSessionListener() {
                @Override
                public void onSessionExpired(GPCException error, boolean isExpired, boolean refreshToken, GPCSession currentSession) {
                    // If either flag is set, the delegate is told and
                    // loginListener.onLoginFinished is not called at all, so callers of start must
                    // also watch the delegate to learn the outcome.
                    if (isExpired || refreshToken) {
                        notifySessionExpired(currentSession);
                    } else {
                        // This branch also carries a failed refresh, where error is set and
                        // currentSession is the old, unrefreshed session.
                        loginListener.onLoginFinished(error, currentSession);
                    }
                }
            });
        } else {
            LogUtils.d(logTag, "Session fetched from local storage is valid. Trying to start as guest with device identifier");

            try
            {
                // The bind check's error is not inspected; on failure hasLinked arrives as false,
                // so a failed check leads to createAndLoginWithDevice.
                checkDeviceHasBind(new GPCCheckAccountBindStateListener()
                {
                    @Override
                    public void onComplete(GPCException error, String GPCUid, boolean hasLinked, boolean isReviewing)
                    {
                        // A device already linked to a nonzero user id signs in as guest;
                        // otherwise a device account is created and signed in.
                        if (hasLinked)
                        {
                            loginAsGuest(loginListener);
                        }
                        else
                        {
                            createAndLoginWithDevice(loginListener);
                        }
                    }
                });
            }
            catch (Exception e)
            {
                LogUtils.e(logTag, "", e);
                // Covers only exceptions thrown while issuing the bind check itself; failures
                // inside the asynchronous reply never reach this catch.
                loginListener.onLoginFinished(GPCExceptionUtils.instantiatedException("110101", "10", 1001), null);
            }
        }
    }


    /**
     * Check device binding status with game
     *
     * @param listener structures {@link GPCCheckAccountBindStateListener}
     */
    public void checkDeviceHasBind(final GPCCheckAccountBindStateListener listener) {
        // The request is sent even when listener is null; the null check happens only once the
        // reply arrives, and the reply is then just logged and dropped.
        accountService.checkDeviceHasBind(new GPCServiceRequest.GPCServiceRequestFinishListener() {
            @Override
            public void onFinished(GPCException error, String rawResponse, GPCServiceRequest.ResponseExtraData rawResponseExtraData) {
                LogUtils.d(logTag, "(binding/guest)rawResponse:" + rawResponse);

                if (listener == null) {
                    LogUtils.w(logTag, "unset CheckAccountBindStateListener!");
                    return;
                }

                // A transport-level failure is translated through the device-bind code map, with
                // "110601" as the code that createException receives alongside the map.
                if (error.isOccurred()) {
                    listener.onComplete(GPCException.createException(error, GPCErrorCodeMaps.CHECK_DEVICE_BIND_STATE_CODE_MAP, "110601"), null, false, false);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(rawResponse);
                        JSONObject jsonError = jsonObject.getJSONObject("error");
                        int errorCode = jsonError.getInt("code");

                        // For a reply with error.code 0 and data.user_id 0, the listener gets
                        // GPCUid "0" and hasLinked false, which is the same outcome start treats
                        // as an unbound device.
                        if (errorCode == 0) {
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            long uid = jsonData.getLong("user_id");

                            listener.onComplete(
                                    GPCException.noneException(),
                                    String.valueOf(uid),
                                    uid != 0,
                                    false);
                        } else {
                            // A nonzero server code is kept as the underlying exception, so for
                            // server code 42 the caller sees "110604" wrapping "42".
                            listener.onComplete(GPCException.exception("110604", "20").underlyingException(GPCException.exception(String.valueOf(errorCode))), null, false, false);
                        }
                    } catch (JSONException e) {
                        LogUtils.e(logTag, "", e);

                        // org.json throws JSONException for malformed text and also for a missing
                        // "error", "code", "data" or "user_id" key, so all of these end here
                        // wrapped around "5001".
                        listener.onComplete(GPCException.exception("110605", "10").underlyingException(GPCException.exception("5001")), null, false, false);
                    }
                }
            }
        });
    }

    /**
     * Check third-party account binding status with GPC uid
     *
     * @param thirdPartyAuthorizationProfile
     * @param listener 请求完成的回调，结构原型为{@link GPCCheckAccountBindStateListener}
     */
    public void checkThirdPartyAccountHasBind(
            final GPCThirdPartyAuthorizationProfile thirdPartyAuthorizationProfile,
            final GPCCheckAccountBindStateListener listener) {
        // Same reply handling as checkDeviceHasBind, but the profile is sent to the service and
        // errors use the third-party code map and the 1105xx codes.
        accountService.checkThirdPartyAccountHasBind(thirdPartyAuthorizationProfile, new GPCServiceRequest.GPCServiceRequestFinishListener() {
            @Override
            public void onFinished(GPCException error, String rawResponse,
                                   GPCServiceRequest.ResponseExtraData rawResponseExtraData) {
                LogUtils.d(logTag, "(binding/platform)rawResponse:" + rawResponse);

                if (listener == null) {
                    LogUtils.w(logTag, "unset CheckAccountBindStateListener!");
                    return;
                }

                if (error.isOccurred()) {
                    listener.onComplete(GPCException.createException(error, GPCErrorCodeMaps.CHECK_THIRDPARTY_ACCOUNT_BIND_STATE_CODE_MAP, "110501"), null, false, false);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(rawResponse);
                        JSONObject jsonError = jsonObject.getJSONObject("error");
                        int errorCode = jsonError.getInt("code");

                        if (errorCode == 0) {
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            long uid = jsonData.getLong("user_id");
                            listener.onComplete(
                                    GPCException.noneException(),
                                    String.valueOf(uid),
                                    uid != 0,
                                    false);
                        } else {
                            listener.onComplete(GPCException.exception("110504", "20").underlyingException(GPCException.exception(String.valueOf(errorCode))), null, false, false);
                        }
                    } catch (JSONException e) {
                        LogUtils.e(logTag, "", e);

                        listener.onComplete(GPCException.exception("110505", "10").underlyingException(GPCException.exception("5001")), null, false, false);
                    }
                }
            }
        });
    }

    /**
     * Create and log in with this device
     * If a GPC account is bound to the device, use this account to log in
     * If no GPC account is bound to the device, create an account using thisDevice and log in
     *
     * @param loginListener
     */
    public void createAndLoginWithDevice(final GPCLoginListener loginListener) {
        // On success the session is built with hasBind true, unlike loginAsGuest and
        // loginWithThirdPartyAccount, which pass false.
        accountService.createAndLoginWithDevice(new GPCServiceRequest.GPCServiceRequestFinishListener() {
            @Override
            public void onFinished(GPCException error, String rawResponse,
                                   GPCServiceRequest.ResponseExtraData rawResponseExtraData) {
                LogUtils.d(logTag, "(member/guest)rawResponse:" + rawResponse);

                if (loginListener == null) {
                    LogUtils.w(logTag, "unset LoginListener!");
                    return;
                }

                if (error.isOccurred()) {
                    loginListener.onLoginFinished(GPCException.createException(error, GPCErrorCodeMaps.CREATE_AND_LOGIN_WITH_DEVICE_CODE_MAP, "110901"), null);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(rawResponse);
                        JSONObject jsonError = jsonObject.getJSONObject("error");
                        int errorCode = jsonError.getInt("code");

                        if (errorCode == 0) {
                            GPCSession session = buildSession(jsonObject, true);
                            loginListener.onLoginFinished(GPCException.noneException(), session);
                        } else if (915 == errorCode) {
                            LogUtils.e(logTag, "UDID illegality!");
                            //regenerate UDID
                            ModulesManager.deviceIdModule().resetDeviceRegisterIdWithUUID();
                            //Recall createAndLoginWithDevice interface
                            createAndLoginWithDevice(loginListener);
                        } else {
                            loginListener.onLoginFinished(GPCException.exception("110904", "20").underlyingException(GPCException.exception(String.valueOf(errorCode))), null);
                        }
                    } catch (JSONException e) {
                        LogUtils.e(logTag, "", e);

                        loginListener.onLoginFinished(GPCException.exception("110905", "10").underlyingException(GPCException.exception("5001")), null);
                    }
                }
            }
        });
    }

    /**
     * Log in or create a new GPC account to use third-party authorization
     *
     * @param thirdPartyAuthorizationProfile
     * @param loginListener
     */
    public void createAndLoginWithThirdPartyAuthorization(
            final GPCThirdPartyAuthorizationProfile thirdPartyAuthorizationProfile,
            final GPCLoginListener loginListener) {
        // Mirrors createAndLoginWithDevice with the third-party profile, the 1112xx codes and
        // hasBind true, but has no 915 retry branch.
        accountService.createAndLoginWithThirdPartyAuthorization(
                thirdPartyAuthorizationProfile,
                new GPCServiceRequest.GPCServiceRequestFinishListener() {

                    @Override
                    public void onFinished(GPCException error, String rawResponse,
                                           GPCServiceRequest.ResponseExtraData rawResponseExtraData) {
                        LogUtils.d(logTag, "(member/platform)rawResponse:" + rawResponse);

                        if (loginListener == null) {
                            LogUtils.w(logTag, "unset LoginListener!");
                            return;
                        }

                        if (error.isOccurred()) {
                            loginListener.onLoginFinished(GPCException.createException(error, GPCErrorCodeMaps.CREATE_AND_LOGIN_WITH_THIRDPARTY_CODE_MAP, "111201"), null);
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(rawResponse);
                                JSONObject jsonError = jsonObject.getJSONObject("error");
                                int errorCode = jsonError.getInt("code");

                                if (errorCode == 0) {
                                    GPCSession session = buildSession(jsonObject, true);
                                    loginListener.onLoginFinished(GPCException.noneException(), session);
                                } else {
                                    loginListener.onLoginFinished(GPCException.exception("111204", "20").underlyingException(GPCException.exception(String.valueOf(errorCode))), null);
                                }
                            } catch (JSONException e) {
                                LogUtils.e(logTag, "", e);

                                loginListener.onLoginFinished(GPCException.exception("111205", "10").underlyingException(GPCException.exception("5001")), null);
                            }
                        }
                    }
                });
    }

    /**
     * Log in as a guest with the device
     *
     * @param loginListener
     */
    public void loginAsGuest(final GPCLoginListener loginListener) {
        // Signs in with the device identity held by the account service; the resulting session is
        // built with hasBind false.
        accountService.loginAsGuest(new GPCServiceRequest.GPCServiceRequestFinishListener() {
            public void onFinished(GPCException error, String rawResponse, GPCServiceRequest.ResponseExtraData rawResponseExtraData) {
                LogUtils.d(logTag, "(access_token/guest)rawResponse:" + rawResponse);

                if (loginListener == null) {
                    LogUtils.w(logTag, "unset LoginListener!");
                    return;
                }

                if (error.isOccurred()) {
                    loginListener.onLoginFinished(GPCException.createException(error, GPCErrorCodeMaps.GUEST_LOGIN_CODE_MAP, "110201"), null);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(rawResponse);
                        JSONObject jsonError = jsonObject.getJSONObject("error");
                        int errorCode = jsonError.getInt("code");

                        if (errorCode == 0) {
                            GPCSession session = buildSession(jsonObject, false);
                            loginListener.onLoginFinished(GPCException.noneException(), session);
                        } else {
                            loginListener.onLoginFinished(GPCException.exception("110204", "20").underlyingException(GPCException.exception(String.valueOf(errorCode))), null);
                        }
                    } catch (JSONException e) {
                        LogUtils.e(logTag, "", e);

                        loginListener.onLoginFinished(GPCException.exception("110205", "10").underlyingException(GPCException.exception("5001")), null);
                    }
                }
            }
        });
    }

    /**
     * Log in with third-party authorization method
     *
     * @param thirdPartyAuthorizationProfile
     * @param loginListener
     */
    public void loginWithThirdPartyAccount(
            final GPCThirdPartyAuthorizationProfile thirdPartyAuthorizationProfile,
            final GPCLoginListener loginListener) {
        // Same shape as loginAsGuest, but sends the third-party profile and reports failures with
        // the 1104xx codes.
        accountService.loginWithThirdPartyAccount(
                thirdPartyAuthorizationProfile,
                new GPCServiceRequest.GPCServiceRequestFinishListener() {
                    @Override
                    public void onFinished(GPCException error, String rawResponse, GPCServiceRequest.ResponseExtraData rawResponseExtraData) {
                        LogUtils.d(logTag, "(access_token/platform)rawResponse:" + rawResponse);

                        if (loginListener == null) {
                            LogUtils.w(logTag, "unset LoginListener!");
                            return;
                        }

                        if (error.isOccurred()) {
                            loginListener.onLoginFinished(GPCException.createException(error, GPCErrorCodeMaps.THIRD_PARTY_ACCOUNT_LOGIN_CODE_MAP, "110401"), null);
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(rawResponse);
                                JSONObject jsonError = jsonObject.getJSONObject("error");
                                int errorCode = jsonError.getInt("code");

                                if (errorCode == 0) {
                                    GPCSession session = buildSession(jsonObject, false);
                                    loginListener.onLoginFinished(GPCException.noneException(), session);
                                } else {
                                    loginListener.onLoginFinished(GPCException.exception("110404", "20").underlyingException(GPCException.exception(String.valueOf(errorCode))), null);
                                }
                            } catch (JSONException e) {
                                LogUtils.e(logTag, "", e);

                                loginListener.onLoginFinished(GPCException.exception("110405", "10").underlyingException(GPCException.exception("5001")), null);
                            }
                        }
                    }
                });
    }

    /**
     * Every key read here is required: a missing "data", "user_id", "access_token", "token_info",
     * "type", "lifecycle" or "key" throws JSONException, which each caller turns into its 'xx05'
     * error.
     */
    public final GPCSession buildSession(JSONObject jsonObject, boolean hasBind) throws JSONException {
        JSONObject jsonData = jsonObject.getJSONObject("data");
        String newUid = jsonData.getString("user_id");
        String newAccessKey = jsonData.getString("access_token");
        JSONObject jsonTokenInfo = jsonData.getJSONObject("token_info");
        String type = jsonTokenInfo.getString("type");
        // token_info.lifecycle is in seconds; for example a lifecycle of 7200 puts the refresh
        // time 7,200,000 ms after the current clock reading.
        long estimateRefreshTimeInMilliSeconds = System.currentTimeMillis() + jsonTokenInfo.getLong("lifecycle") * 1000;
        String deviceId = jsonTokenInfo.getString("key");

        // The SSO token is derived from the new access key plus the whole data object, so it has
        // to be built after access_token is read.
        GPCSSOToken ssoToken = GPCSSOToken.createFormJsonForAccessKeyReponse(newAccessKey, jsonData);

        // The new-login notification is posted before quickCreate is called, so observers receive
        // it before this method has produced the new session.
        GPCNotification notification = new GPCNotification("new_user_login");
        ModulesManager.notificationCenter().postNotification(notification);

        // The login type is looked up from token_info.type, the refresh time is passed as a
        // decimal string, and the sixth slot gets null where the refresh path passes the old
        // third-platform access key.
        GPCSession session = GPCSessionManager.sharedInstance().quickCreate(
                GPCSDKConstant.GPCLoginType.getInstanceFromTypeName(type),
                newUid,
                newAccessKey,
                true,
                String.valueOf(estimateRefreshTimeInMilliSeconds),
                null,
                deviceId,
                ssoToken,
                hasBind);
        return session;
    }

    /**
     * Check if accesskey has expired
     * @param session GPCSession
     * @param listener GPCSessionListener
     */

    public final void checkSessionExpired(final GPCSession session, final  GPCSessionListener listener){
        // An invalid session is passed straight back with no error and both flags false; start
        // never takes this branch because it checks isValid before calling.
        if (session.isValid()) {
            LogUtils.d(logTag, "Session fetched from local storage is valid:");
            session.dumpToLogCat();
            // The verify time and access key together select one of three paths: a time check, a
            // forced verify, or a report that no local session exists.
            String expiredTime = session.getTimeToVerify();
            final String accessKey = session.getAccesskey();
            try
            {
                boolean isExpired = false;
                boolean naturalExpired = false;
                // The verify time is parsed as "yyyy-MM-dd HH:mm:ss" in the device's default time
                // zone. buildSession and the refresh write it as epoch milliseconds; the session
                // manager stores and hands it out in this form.
                if (!expiredTime.equals("")){
                    // Example: with the clock at 12:00:00 and a verify time of 11:59:59, the epoch
                    // comparison is greater or equal, so the session is reported expired and no
                    // verify request is made.
                    Date timeOfNow = new Date();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    Date timeOfExpired = formatter.parse(expiredTime);
                    String timeEqualTest = timeOfNow.getTime() +"=>"+timeOfExpired.getTime();
                    LogUtils.d(logTag, timeEqualTest);
                    String currentTime = formatter.format(timeOfNow);
                    LogUtils.d(logTag, currentTime +"=>"+expiredTime);
                    if(timeOfNow.getTime() >= timeOfExpired.getTime()) {
                        LogUtils.d(logTag, "The current time is greater than the period of time");
                        isExpired = true;
                        listener.onSessionExpired(GPCException.exception("111906", "10").
                                underlyingException(GPCException.exception("7000")),isExpired,false,session);
                        return;
                    }
                    // Before the verify time is reached, the session manager still decides whether
                    // to renew early; only when it declines is the session reported as fine here.
                    isExpired = GPCSessionManager.sharedInstance().shouldRefreshSession(timeOfNow);
                    if (!isExpired) {
                        LogUtils.d(logTag, "Local seesion normal, not expired");
                        listener.onSessionExpired(GPCException.noneException(),false,false,session);
                    }
                }else if (!accessKey.equals("")){
                    LogUtils.d(logTag, "Local effective time is empty, Session accessKey is not empty");
                    // A key with no recorded verify time is always sent to the server for
                    // verification rather than trusted.
                    naturalExpired = true;
                }else {
                    // Reached only when both the verify time and the access key are empty; the
                    // caller gets the session back with no error.
                    isExpired = false;
                    LogUtils.d(logTag, "No Local seesion");
                    listener.onSessionExpired(GPCException.noneException(),isExpired,false,session);
                }
                if (naturalExpired || isExpired ) {
                    LogUtils.d(logTag, "续期");
                    // The key is verified and renewed in one request; both naturalExpired and a
                    // refresh requested by the session manager lead here.
                    accountService.requestVerifyAccessKey(session.getAccesskey(), new VerifyAccessKeyListener() {
                        @Override
                        public void onComplete(GPCException error, boolean isValid, String rawResponse) {
                            // When the request succeeds but reports the key invalid, the error
                            // passed on is the request's own, which reports no occurrence, and the
                            // old session is returned with both flags false, so start hands it to
                            // loginListener.
                            if (error.isOccurred() || !isValid){
                                LogUtils.e(logTag, " Because the network can not connect, accesskey could not be verified");
                                listener.onSessionExpired(error,false,false,session);
                            }else {
                                try{
                                    JSONObject jsonObject = new JSONObject(rawResponse);
                                    String newUid =jsonObject.getString("user_id");
                                    long accessKeyPeriodsExpired =  jsonObject.getLong("lifecycle");
                                    // lifecycle is in seconds, as in buildSession; for example
                                    // 2592000 puts the next refresh time 2,592,000,000 ms after
                                    // now.
                                    long estimateRefreshTimeInMilliSeconds = System.currentTimeMillis() + accessKeyPeriodsExpired * 1000;
                                    String newAccessKey = accessKey;
                                    // isNull is true both for a missing access_token and for a
                                    // JSON null, and in either case the old key is kept.
                                    if (!jsonObject.isNull("access_token")){
                                       newAccessKey = jsonObject.getString("access_token");
                                    } else {
                                        LogUtils.d(logTag, "new AccessKey is null.");
                                    }
                                    GPCSSOToken ssoToken = GPCSSOToken.createFormJsonForAccessKeyReponse(newAccessKey, jsonObject);
                                    // The renewed session keeps the old login type, bind flag and
                                    // third-platform values, and replaces only the uid, key,
                                    // refresh time and SSO token.
                                    GPCSession newSession = GPCSessionManager.sharedInstance().quickCreate(
                                                    session.getLoginType(),
                                                    newUid,
                                                    newAccessKey,
                                                    session.isHasBind(),
                                                    String.valueOf(estimateRefreshTimeInMilliSeconds),
                                                    session.getThirdPlatformAccessKey(),
                                                    session.getThirdPlatformId(),
                                                    ssoToken);
                                    LogUtils.d(logTag, "after  accesskey expirtion time have updated,Session fetched from local storage is valid:");
                                    session.dumpToLogCat();
                                    // The caller receives newSession, not the session that was
                                    // passed in.
                                    listener.onSessionExpired(GPCException.noneException(),false,false,newSession);
                                } catch (JSONException e)
                                {
                                    LogUtils.e(logTag, "", e);
                                    // A malformed verify reply, or one missing "user_id" or
                                    // "lifecycle", is reported with the same codes as a parse
                                    // failure of the stored time, and the old session is kept.
                                    listener.onSessionExpired(GPCException.exception("111906", "10").
                                            underlyingException(GPCException.exception("5001")),false,false,session);
                                }
                            }
                        }
                    });
                }
            } catch (ParseException e)
            {
                // Thrown by formatter.parse when the stored verify time does not match the
                // pattern; the caller gets the old session with an error and both flags false.
                LogUtils.e(logTag, "", e);
                listener.onSessionExpired(GPCException.exception("111906", "10").
                        underlyingException(GPCException.exception("5001")),false,false,session);
            }
        } else{
            listener.onSessionExpired(GPCException.noneException(),false,false,session);
        }
    }

    /**
     * When the user has expired, notify the login delegate
     * @param session Expired session
     */
    public synchronized void notifySessionExpired(GPCSession session) {
        // Synchronized on this instance, like setLoginDelegate, so the delegate is read under the
        // same lock that guards its replacement.
        if (loginDelegate != null) {
            loginDelegate.onSessionExpired(session);
        }
    }

    @Override
    public void onNotification(GPCNotification notification) {
        // Forwards whatever notification the center delivers to this observer, and only when its
        // object is a GPCSession; with no delegate set, the notification is dropped without
        // logging.
        if ((loginDelegate != null)) {
            if (notification.getObject() instanceof GPCSession) {
                loginDelegate.onSessionExpired((GPCSession) notification.getObject());
            } else {
                LogUtils.e(logTag, "notification object is not a Session!!");
            }
        }
    }

    /**
     * Set up delegate
     *
     * @param delegate
     */
    public synchronized void setLoginDelegate(GPCLoginDelegate delegate) {
        // Must be called before start; replacing the delegate later redirects every expiry
        // callback that follows.
        this.loginDelegate = delegate;
    }
}
