package com.garbelix.sdk.account;

import android.text.TextUtils;

import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.account.ssotoken.GPCSSOToken;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.notification.GPCNotificationCenter;
import com.garbelix.sdk.utils.common.GPCAppProfile;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LocalStorage;
import com.garbelix.util.LogUtils;
import com.garbelix.util.MD5;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Makes, stores and restores the player's session, and holds the current one (null until a session
 * is made or restored). Sessions are stored where and as the older SDK stored them
 * (IGGAccountSession), so that its session is restored too: the type by name, the verify time in
 * UTC. The SDK's modules are told when the user or the session changes; a session the server has
 * refused is reported to observers of "session_has_been_expired".
 */
public class GPCSessionManager {
    private static final String TAG = "GPCSessionManager";

    /**
     * The storage name and keys are those the older SDK used. Renaming either loses the sessions
     * it stored.
     */
    private static final String STORAGE_NAME = "igg_login_session";
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static final long REFRESH_AHEAD_MS = 60 * 60 * 1000;

    public interface FetchTokenCallback {
        void onFetchSuccess(String ssoToken);

        void onFetchFailure(GPCException exception);
    }

    private static final GPCSessionManager sInstance = new GPCSessionManager();

    /**
     * Guarded by this manager's lock.
     */
    private GPCSession currentSession;

    /**
     * This runs once, when the singleton is made at class load, so the observer is added only
     * once.
     */
    private GPCSessionManager() {
        // The account calls post "service_session_has_been_expired" when the server refuses the
        // access key (910); the login and the guideline observe "session_has_been_expired" with the
        // session that expired.
        ModulesManager.notificationCenter().addObserver("service_session_has_been_expired",
                new GPCNotificationCenter.Observer() {
                    @Override
                    public void onNotification(GPCNotification notification) {
                        // This may be null before any session exists; the expiry is then posted
                        // with a null session.
                        GPCSession session = currentSession();
                        LogUtils.w(TAG, "the server refused the session of user " + (session == null ? "" : session.getUserId()));
                        ModulesManager.notificationCenter().postNotification(
                                new GPCNotification("session_has_been_expired", session));
                    }
                });
    }

    public static GPCSessionManager sharedInstance() {
        return sInstance;
    }

    public synchronized GPCSession currentSession() {
        return currentSession;
    }

    /**
     * Reads the stored session and makes it the current one; never null: with nothing stored the
     * session is of type NONE and not valid.
     */
    public synchronized GPCSession restoreAsCurrent() {
        LocalStorage storage = storage();
        GPCSDKConstant.GPCLoginType loginType;
        try {
            // The type is stored by enum name; a name no constant has restores as NONE.
            loginType = GPCSDKConstant.GPCLoginType.valueOf(storage.readString("loginType"));
        } catch (IllegalArgumentException e) {
            loginType = GPCSDKConstant.GPCLoginType.NONE;
        }
        GPCSession session = new GPCSession(
                loginType,
                storage.readString("IGGId"),
                storage.readString("accesskey"),
                storage.readBoolean("hasBind"),
                utcToLocal(storage.readString("timetoverify")),
                storage.readString("thirdPlatformAccessKey"),
                storage.readString("thirdPlatformId"),
                readSSOToken(storage.readString("ssoToken")));
        // Listeners are told of the change while this lock is still held.
        setCurrent(session);
        return session;
    }

    /**
     * The session that a login (the game's own, here) gave: stored and made current.
     */
    public GPCSession quickCreate(GPCSDKConstant.GPCLoginType loginType, String userId, String accessKey,
                                  boolean hasBind, String timeToVerify, String thirdPlatformAccessKey,
                                  String thirdPlatformId) {
        // loggedIn is always true here and no SSO token is kept; note that hasBind moves to the
        // last argument.
        return quickCreate(loginType, userId, accessKey, true, timeToVerify, thirdPlatformAccessKey,
                thirdPlatformId, null, hasBind);
    }

    /**
     * The session renewed by an access key check: stored and made current; it is not a new login.
     */
    public GPCSession quickCreate(GPCSDKConstant.GPCLoginType loginType, String userId, String accessKey,
                                  boolean hasBind, String timeToVerify, String thirdPlatformAccessKey,
                                  String thirdPlatformId, GPCSSOToken ssoToken) {
        // loggedIn is always false here, so the last login time stays as it was.
        return quickCreate(loginType, userId, accessKey, false, timeToVerify, thirdPlatformAccessKey,
                thirdPlatformId, ssoToken, hasBind);
    }

    /**
     * Stores the session and makes it current (through restoreAsCurrent).
     *
     * @param loggedIn     whether the session comes from a login; the app profile then notes the
     *                     login time
     * @param timeToVerify when the access key must be checked again: epoch milliseconds, or
     *                     "yyyy-MM-dd HH:mm:ss" in the device's time zone; "" when not known.
     *                     It is handed out in the second form.
     * @param hasBind      whether the account is bound to more than this device
     */
    public GPCSession quickCreate(GPCSDKConstant.GPCLoginType loginType, String userId, String accessKey,
                                  boolean loggedIn, String timeToVerify, String thirdPlatformAccessKey,
                                  String thirdPlatformId, GPCSSOToken ssoToken, boolean hasBind) {
        GPCSession session;
        synchronized (this) {
            LocalStorage storage = storage();
            // The type is stored by name() so restoreAsCurrent can read it back with valueOf.
            storage.writeString("loginType", (loginType == null ? GPCSDKConstant.GPCLoginType.NONE : loginType).name());
            storage.writeString("IGGId", userId == null ? "" : userId);
            storage.writeString("accesskey", accessKey == null ? "" : accessKey);
            storage.writeBoolean("hasBind", hasBind);
            storage.writeString("timetoverify", toStoredTime(timeToVerify));
            storage.writeString("thirdPlatformAccessKey", thirdPlatformAccessKey == null ? "" : thirdPlatformAccessKey);
            storage.writeString("thirdPlatformId", thirdPlatformId == null ? "" : thirdPlatformId);
            // A missing token is stored as "", which readSSOToken reads back as null.
            storage.writeString("ssoToken", writeSSOToken(ssoToken));
            // Reading back means the new current session matches what a later restore gives, with
            // the time in local form. The lock is re-entrant, so this nested call does not block.
            session = restoreAsCurrent();
        }
        // Logging and the profile update run outside the lock.
        LogUtils.d(TAG, "quickCreate => loggedIn: " + loggedIn);
        session.dumpToLogCat();
        // A login without a login type or access key does not count as a login.
        if (loggedIn && session.isValid()) {
            new GPCAppProfile(ModulesManager.getContext()).updateLastLoginTime();
        }
        return session;
    }

    /**
     * True when the current session's access key must be checked within the hour (or its time is
     * not known); false without a valid session.
     */
    public synchronized boolean shouldRefreshSession(Date now) {
        if (currentSession == null || !currentSession.isValid()) {
            return false;
        }
        try {
            // For example, a verify time 30 minutes from now leaves 1,800,000 ms, which is within
            // the hour, so the answer is true.
            Date timeToVerify = localFormat().parse(currentSession.getTimeToVerify());
            return timeToVerify.getTime() - now.getTime() <= REFRESH_AHEAD_MS;
        } catch (ParseException e) {
            LogUtils.w(TAG, "time to verify unknown: " + currentSession.getTimeToVerify());
            // An unknown verify time is treated as due, so the key gets checked.
            return true;
        }
    }

    /**
     * Keeps the web SSO token that a session got, if it is still the current session.
     */
    synchronized void saveSSOToken(GPCSession session) {
        // Compared by identity: a token that arrives after another session took over is not stored
        // under it.
        if (session == currentSession) {
            storage().writeString("ssoToken", writeSSOToken(session.getSSOToken()));
        }
    }

    private void setCurrent(GPCSession session) {
        GPCSession old = currentSession;
        currentSession = session;

        // User ids are never null (the session turns null into ""), so the comparison is safe;
        // with no old session the old id is "".
        String oldUserId = old == null ? "" : old.getUserId();
        if (!oldUserId.equals(session.getUserId())) {
            ModulesManager.dispatchUserIdChange(oldUserId, session.getUserId());
            // Only a valid session that is replaced by another user's is reported as invalid.
            if (old != null && old.isValid()) {
                ModulesManager.notificationCenter().postNotification(new GPCNotification("session_has_been_invalid", old));
            }
        }
        String oldSessionId = sessionIdOf(old);
        String newSessionId = sessionIdOf(session);
        // Checked apart from the user id, so a new access key for the same user still dispatches a
        // change.
        if (!oldSessionId.equals(newSessionId)) {
            ModulesManager.dispatchSessionIdChange(oldSessionId, newSessionId);
        }
    }

    /**
     * What the modules know a session by (events carry it): a digest of its access key, so the key
     * itself goes nowhere; "" for no key.
     */
    private static String sessionIdOf(GPCSession session) {
        if (session == null || TextUtils.isEmpty(session.getAccesskey())) {
            return "";
        }
        // Lower-cased so the same key always gives the same id text.
        return new MD5().getMD5ofStr(session.getAccesskey()).toLowerCase(Locale.US);
    }

    private static LocalStorage storage() {
        return new LocalStorage(ModulesManager.getContext(), STORAGE_NAME);
    }

    private static SimpleDateFormat localFormat() {
        // A new format on each call, since SimpleDateFormat is not thread-safe. It uses the
        // device's current time zone.
        return new SimpleDateFormat(TIME_FORMAT, Locale.US);
    }

    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Epoch milliseconds or a local time become the UTC time; "" stays ""; anything else is kept as
     * given.
     */
    private static String toStoredTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        // Only digits means epoch milliseconds.
        if (TextUtils.isDigitsOnly(time)) {
            return utcFormat().format(new Date(Long.parseLong(time)));
        }
        try {
            return utcFormat().format(localFormat().parse(time));
        } catch (ParseException e) {
            LogUtils.w(TAG, "unknown time format: " + time);
            // Kept as given; utcToLocal then also hands it back unchanged.
            return time;
        }
    }

    private static String utcToLocal(String storedTime) {
        if (TextUtils.isEmpty(storedTime)) {
            return "";
        }
        try {
            return localFormat().format(utcFormat().parse(storedTime));
        } catch (ParseException e) {
            // Values the older SDK stored in another form pass through as they are.
            return storedTime;
        }
    }

    private static String writeSSOToken(GPCSSOToken token) {
        if (token == null) {
            return "";
        }
        try {
            JSONObject json = new JSONObject();
            json.put("access_token", token.getAccessToken());
            json.put("sso_token", token.getSsoToken());
            json.put("expires_at", token.getExpiresAt());
            return json.toString();
        } catch (JSONException e) {
            LogUtils.e(TAG, "", e);
            return "";
        }
    }

    private static GPCSSOToken readSSOToken(String stored) {
        if (TextUtils.isEmpty(stored)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            // A missing field or a non-numeric expires_at throws a JSONException, and the token is
            // then dropped as null.
            return new GPCSSOToken(json.getString("access_token"), json.getString("sso_token"), json.getLong("expires_at"));
        } catch (JSONException e) {
            LogUtils.e(TAG, "", e);
            return null;
        }
    }
}
