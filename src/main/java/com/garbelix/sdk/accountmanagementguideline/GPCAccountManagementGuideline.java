/*
 * Manages a logged-in user's profile with its bound accounts, and looks up localized guideline
 * strings from bundled JSON assets. On the instance side, loadUser either returns the cached
 * profile or builds a new one from the current session, then asks the account service for binding
 * profiles using the login types the compat proxy supplies. Session expiry reaches the delegate
 * through a login delegate installed by the setter, and a "new_user_login" notification clears the
 * cached user id so the next load goes to the network. On the static side, two characters of the
 * game ID pick a language tag, the tag picks an asset path, and the file text is cached per tag
 * before a key is read from it.
 */
package com.garbelix.sdk.accountmanagementguideline;

import android.content.Context;
import android.text.TextUtils;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.account.GPCLogin;
import com.garbelix.sdk.account.GPCLoginDelegate;
import com.garbelix.sdk.account.GPCSession;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.account.devices.manager.GPCLoginedDevicesManager;
import com.garbelix.sdk.account.devices.manager.listener.GPCLoginedDeviceManagerListener;
import com.garbelix.sdk.account.service.AccountService;
import com.garbelix.sdk.account.service.CheckBoundResultListener;
import com.garbelix.sdk.accountmanagementguideline.valueobject.GPCUserBindingProfile;
import com.garbelix.sdk.accountmanagementguideline.valueobject.GPCUserProfile;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.notification.GPCNotificationCenter;
import com.garbelix.sdk.realname.bean.GPCRealNameVerificationResult;
import com.garbelix.sdk.utils.factory.MiscFactory;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account Management Guideline
 * <p>
 * Login and load user
 */
public class GPCAccountManagementGuideline {

    public static final String TAG = "Guideline";
    /**
     * Obtained from MiscFactory in the constructor; requestBindingProfiles sends every binding
     * request through it.
     */
    public AccountService accountService;
    /**
     * Receives session-expiry callbacks; it is read and written only inside synchronized methods,
     * so both use this instance's lock.
     */
    public GPCAccountManagementGuidelineDelegate delegate;

    /**
     * Profile cached between loads; loadUserFromNetwork replaces it, and several methods read it
     * directly without creating it.
     */
    public GPCUserProfile userProfile;
    public GPCLogin login;
    public GPCAccountLoginScene loginScene;
    public GPCAccountBindScene bindScene;

    /**
     * Starts as the default proxy, which supplies the login types sent with each binding request.
     */
    public GPCAccountManagerGuidelineCompatProxy compatProxy = new GPCAccountManagerGuidelineDefaultCompatProxy();

    public GPCAccountManagementGuideline(GPCLogin login) {
        this.login = login;
        accountService = MiscFactory.getAccountService();
        // Clearing the id and binding list makes loadUser's cache check fail, so the next call
        // fetches fresh bindings for whoever just logged in.
        ModulesManager.notificationCenter().addObserver("new_user_login", new GPCNotificationCenter.Observer() {
            @Override
            public void onNotification(GPCNotification notification) {
                LogUtils.d(TAG, "rec new user login.");
                // Goes through getUserProfile, so a profile is created here if none exists yet.
                getUserProfile().setUserId(null);
                getUserProfile().setBindingProfiles(null);
            }
        });
    }

    public static GPCAccountManagementGuideline instance;

    /**
     * The length check (10 or 11, non-empty) ensures getLanguageTag can take characters 4 and 5
     * without going out of range.
     */
    public static boolean isValidGameId() {
        String gameId = GPCConfigurationManager.sharedInstance().configuration().getGameId();
        return !TextUtils.isEmpty(gameId) && (gameId.length() == 10 || gameId.length() == 11);
    }

    /**
     * Reads the field directly, so it returns null if no profile has been created; the binding
     * callback uses it to reach the profile current at callback time.
     */
    public static GPCUserProfile getUserProfileOf(GPCAccountManagementGuideline instance) {
        return instance.userProfile;
    }


    /**
     * set delegate to listen session expire
     *
     * @param delegate delegate notified when the session expires
     */
    public synchronized void setAccountManagementGuidelineDelegate(GPCAccountManagementGuidelineDelegate delegate) {
        this.delegate = delegate;
        // Each call installs a new login delegate that forwards expiry to notifySessionExpired,
        // which reads whichever delegate is set at that moment.
        login.setLoginDelegate(new GPCLoginDelegate() {
            @Override
            public void onSessionExpired(GPCSession session) {
                notifySessionExpired(session);
            }
        });
    }

    /**
     * Shared by all instances and keyed by language tag, not by path; each value is the whole
     * asset file as one string.
     */
    public static HashMap<String, String> localizationCache = new HashMap<>();


    /**
     * apply RealName Verification State
     */
    public void applyRealNameVerificationState() {
        // The state is applied only when the data center module exists and holds an entry. The
        // userProfile field is used without a null check, so a profile must already exist, as it
        // does on both call paths in this class.
        if (ModulesManager.dataCenterModule() != null) {
            GPCRealNameVerificationResult realNameVerificationResult = (GPCRealNameVerificationResult) ModulesManager.dataCenterModule().get("RealnameVerificationState");
            if (realNameVerificationResult != null)
                userProfile.setRealNameVerificationState(realNameVerificationResult.getState());
        }
    }


    /**
     * load local strings
     *
     * @param ctx       context used to open the assets
     * @param resKeyStr the key in the localized strings json
     * @return string in current language
     */
    public static String localStringByKey(Context ctx, String resKeyStr) {
        // With a valid game ID the language comes from its digits, for example "02" at positions
        // 4–5 gives "zh-Hant" and the tips-zh-rTW file. Otherwise English is used, so a short ID
        // never reaches getLanguageTag from here.
        if (isValidGameId()) {
            return getJsonString(loadLocalizationStrings(ctx, getStringsAssetPath(getLanguageTag()), getLanguageTag()), resKeyStr);
        } else {
            return getJsonString(loadLocalizationStrings(ctx, getStringsAssetPath("en"), "en"), resKeyStr);
        }
    }

    /**
     * notify session is expired
     *
     * @param session logined session
     */
    public synchronized void notifySessionExpired(GPCSession session) {
        if (delegate != null) delegate.onSessionExpired(session);
    }


    public GPCAccountManagerGuidelineCompatProxy getProxy() {
        return compatProxy;
    }

    public void setCompatProxy(GPCAccountManagerGuidelineCompatProxy proxy) {
        // A null argument is ignored and the current proxy is kept.
        if (proxy == null) return;
        this.compatProxy = proxy;
    }

    public GPCUserProfile getUserProfile() {
        // Lazily creates an empty profile, so this getter never returns null.
        if (userProfile == null) userProfile = new GPCUserProfile();
        return userProfile;
    }

    public GPCAccountLoginScene getAccountLoginScene(Context applicationContext) {
        // Created once; later calls return the same scene and ignore the context they pass.
        if (loginScene == null) loginScene = new GPCAccountLoginScene(applicationContext, login);
        return loginScene;
    }

    public GPCAccountBindScene getAccountBindScene(Context applicationContext) {
        // Also created once, and it receives this guideline rather than the login.
        if (bindScene == null) bindScene = new GPCAccountBindScene(applicationContext, this);
        return bindScene;
    }

    /**
     * add binding profile
     *
     * @param bindingProfile account profile which to be binded
     */
    public void addUserBindingProfile(GPCUserBindingProfile bindingProfile) {
        // Does nothing until a profile exists (unlike getUserProfile, it does not create one); the
        // list is created on first add.
        if (userProfile == null || bindingProfile == null) return;
        if (userProfile.getBindingProfiles() == null) userProfile.setBindingProfiles(new ArrayList<GPCUserBindingProfile>());
        userProfile.getBindingProfiles().add(bindingProfile);
    }

    /**
     * show logined devices manager panel
     *
     * @param context           context
     * @param operationListener when action occured call listener to notify
     */
    public void showLoginedDevicesManagerPanel(Context context, final GPCLoginedDeviceManagerListener operationListener) {
        // A new manager is built on every call, so no panel state is kept between calls.
        GPCLoginedDevicesManager devicesManager = new GPCLoginedDevicesManager();
        devicesManager.showPanel(context, operationListener);
    }

    /**
     * start loading user info, using the cached binding profiles when they belong to the current session's user
     *
     * @param listener if binding profile load success or binding profile from cache  call onComplete with GPCUserProfile that contains user's binding profile
     */
    public void loadUser(GPCAccountManagementGuidelineListener listener) {
        GPCUserProfile userProfile = getUserProfile();
        // The cache is used only when binding profiles were loaded, the stored user id is
        // non-empty and it equals the current session's user id. After the "new_user_login"
        // notification clears the id, this test sends the call to the network. The comparison
        // calls currentSession() directly, so a current session is expected.
        if (userProfile == null || userProfile.getBindingProfiles() == null || TextUtils.isEmpty(userProfile.getUserId()) || !userProfile.getUserId().equals(GPCSessionManager.sharedInstance().currentSession().getUserId())) {
            loadUserFromNetwork(listener);
        } else {
            // On the cached path the listener is called synchronously on the caller's thread,
            // always with the none exception. In China mainland the real-name state is refreshed
            // first.
            if (GPCConfigurationManager.sharedInstance().configuration().isChinaMainland()) {
                applyRealNameVerificationState();
                listener.onComplete(GPCException.noneException(), this.userProfile);
            } else {
                listener.onComplete(GPCException.noneException(), this.userProfile);
            }
        }
    }

    /**
     * load UserFrom Network
     *
     * @param listener if binding profile load success  call onComplete with GPCUserProfile that contains user's binding profile
     */
    public void loadUserFromNetwork(GPCAccountManagementGuidelineListener listener) {
        // A fresh profile drops any earlier binding list and real-name state; the user id and
        // login type are set before the request, so the profile later handed to the listener
        // already carries them.
        userProfile = new GPCUserProfile();
        String userId = GPCSessionManager.sharedInstance().currentSession().getUserId();
        userProfile.setUserId(userId);
        userProfile.setLoginType(GPCSDKConstant.GPCLoginType.getLoginTypeValue(GPCSessionManager.sharedInstance().currentSession().getLoginType()));
        requestBindingProfiles(userId, listener);
    }

    /**
     * request binding profile from the account service
     *
     * @param userId   user's userid
     * @param listener if binding profile load success  call onComplete with GPCUserProfile that contains user's binding profile
     */
    public final void requestBindingProfiles(String userId, final GPCAccountManagementGuidelineListener listener) {
        // For example, the supported types ["guest", "email"] are sent as "guest,email" together
        // with the session's access key.
        String loginTypeStr = joinLoginTypes(compatProxy.getSupportedLoginTypes());
        accountService.requestBindingProfile(GPCSessionManager.sharedInstance().currentSession().getAccesskey(), loginTypeStr, new CheckBoundResultListener() {
            @Override
            public void onComplete(GPCException exception, List<String> binds) {
                // On a service error the listener gets that exception and a null profile; the
                // profile keeps its null binding list, so the next loadUser retries the network.
                if (exception.isOccurred()) {
                    listener.onComplete(exception, null);
                } else {
                    List<GPCUserBindingProfile> bindObjectList = new ArrayList<>();
                    // An empty result still stores an empty, non-null list, so the next loadUser
                    // for the same user is served from cache.
                    if (binds == null || binds.size() == 0) {
                        getUserProfileOf(GPCAccountManagementGuideline.this).setBindingProfiles(bindObjectList);
                        listener.onComplete(exception, getUserProfileOf(GPCAccountManagementGuideline.this));
                    } else {
                        try {
                            // Each entry is a JSON string; "type", "key" and "label" are all
                            // required by getString, so one malformed or incomplete entry fails
                            // the whole load.
                            for (int i = 0; i < binds.size(); i++) {
                                String info = binds.get(i);
                                JSONObject bindObject = new JSONObject(info);
                                GPCUserBindingProfile profile = new GPCUserBindingProfile();
                                profile.setType(bindObject.getString("type"));
                                // Every profile built here is marked bound, because the service
                                // returned it as a binding.
                                profile.setHasBound(true);
                                profile.setKey(bindObject.getString("key"));

                                String humanizedName = bindObject.getString("label");
                                // An empty label leaves the profile's display name at whatever
                                // GPCUserProfile's binding profile defaults to.
                                if (!TextUtils.isEmpty(humanizedName))
                                    profile.setDisplayName(humanizedName);
                                bindObjectList.add(profile);
                            }
                            // The list is stored only after every entry parses, so a parse failure
                            // leaves the previous null list in place.
                            getUserProfileOf(GPCAccountManagementGuideline.this).setBindingProfiles(bindObjectList);
                            if (GPCConfigurationManager.sharedInstance().configuration().isChinaMainland())
                                applyRealNameVerificationState();
                            listener.onComplete(exception, getUserProfileOf(GPCAccountManagementGuideline.this));
                        } catch (JSONException e) {
                            LogUtils.e(TAG, "", e);
                            // The parse failure is reported with codes "111505"/"10", wrapping
                            // "5001", and a null profile.
                            listener.onComplete(GPCException.exception("111505", "10").underlyingException(GPCException.exception("5001")), null);
                        }
                    }
                }
            }
        });
    }

    /**
     * join user's supported login type into a String split by ','
     *
     * @param type a StringList that contains user's supported login type
     * @return a String joined by StringList and splited by ','
     */
    public final String joinLoginTypes(List<String> type) {
        // Appends a trailing comma after each type and then trims the last one; ["guest", "email"]
        // becomes "guest,email,", then "guest,email". An empty list gives "".
        String joined = "";
        for (int i = 0; i < type.size(); i++) {
            String loginType = type.get(i);
            joined = joined + loginType + ",";
        }
        if (!joined.equals("")) joined = joined.substring(0, joined.length() - 1);
        return joined;
    }

    public static String loadLocalizationStrings(Context ctx, String filePath, String forLocale) {
        // A cached value is returned only if it is non-empty; an empty cached value makes the
        // asset load again.
        String loadedContent = localizationCache.get(forLocale);
        if (!TextUtils.isEmpty(loadedContent)) {
            return loadedContent;
        } else {
            StringBuilder strBuffer = new StringBuilder("");
            InputStream is;
            try {
                is = ctx.getAssets().open(filePath);
                BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = in.readLine()) != null) {
                    // Lines are concatenated without separators, which is fine for JSON but drops
                    // newlines inside the file.
                    strBuffer.append(line);
                }
                in.close();
                loadedContent = strBuffer.toString();
                localizationCache.put(forLocale, loadedContent);
                return loadedContent;
            } catch (Exception e) {
                LogUtils.e(TAG, "", e);
            }
            // Reached only after an exception; it returns whatever the cache lookup gave, null or
            // empty, and getJsonString then turns that into "".
            return loadedContent;
        }
    }

    /**
     * Any failure, such as unparsable or null text or a missing key, is logged and yields an empty
     * string, so callers never get null from here.
     */
    public static String getJsonString(String json, String key) {
        try {
            JSONObject obj = new JSONObject(json);
            return obj.getString(key);
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            return "";
        }
    }

    public static String getLanguageTag() {
        String gameId = GPCConfigurationManager.sharedInstance().configuration().getGameId();
        // Takes the two characters at indexes 4 and 5. For example, "02" at that position gives
        // "zh-Hant". The ID must be at least six characters long, which isValidGameId ensures on
        // the localStringByKey path.
        String code = gameId.substring(4, 6);
        LogUtils.i(TAG, "languageCode:" + code);
        if (TextUtils.equals(code, "01")) {
            return "en";
        } else if (TextUtils.equals(code, "02")) {
            return "zh-Hant";
        } else if (TextUtils.equals(code, "05")) {
            return "de";
        } else if (TextUtils.equals(code, "06")) {
            return "fr";
        } else if (TextUtils.equals(code, "07")) {
            return "ru";
        } else if (TextUtils.equals(code, "08")) {
            return "ja";
        } else if (TextUtils.equals(code, "09")) {
            return "es";
        } else if (TextUtils.equals(code, "10")) {
            return "th";
        } else if (TextUtils.equals(code, "11")) {
            return "id";
        } else if (TextUtils.equals(code, "12")) {
            return "it";
        } else if (TextUtils.equals(code, "13")) {
            return "kr";
        } else if (TextUtils.equals(code, "14")) {
            return "my";
        } else if (TextUtils.equals(code, "15")) {
            return "vi";
        } else if (TextUtils.equals(code, "16")) {
            return "tr";
        } else if (TextUtils.equals(code, "18")) {
            return "ar";
        } else if (TextUtils.equals(code, "19")) {
            return "zh-Hans";
        } else if (TextUtils.equals(code, "22")) {
            return "pt";
        } else if (TextUtils.equals(code, "24")) {
            return "uk";
        }
        // Any code not listed, such as "03", falls back to English.
        return "en";
    }

    /**
     * Folder names do not always match the tag, for example "id" maps to tips-in-rID and "kr" to
     * tips-ko; an unlisted tag uses the English file.
     */
    public static String getStringsAssetPath(String languageTag) {
        if (TextUtils.equals(languageTag, "en")) {
            return "guideline-localization/tips/strings.json";
        } else if (TextUtils.equals(languageTag, "zh-Hant")) {
            return "guideline-localization/tips-zh-rTW/strings.json";
        } else if (TextUtils.equals(languageTag, "de")) {
            return "guideline-localization/tips-de/strings.json";
        } else if (TextUtils.equals(languageTag, "fr")) {
            return "guideline-localization/tips-fr/strings.json";
        } else if (TextUtils.equals(languageTag, "ru")) {
            return "guideline-localization/tips-ru/strings.json";
        } else if (TextUtils.equals(languageTag, "ja")) {
            return "guideline-localization/tips-ja/strings.json";
        } else if (TextUtils.equals(languageTag, "es")) {
            return "guideline-localization/tips-es/strings.json";
        } else if (TextUtils.equals(languageTag, "th")) {
            return "guideline-localization/tips-th/strings.json";
        } else if (TextUtils.equals(languageTag, "id")) {
            return "guideline-localization/tips-in-rID/strings.json";
        } else if (TextUtils.equals(languageTag, "it")) {
            return "guideline-localization/tips-it/strings.json";
        } else if (TextUtils.equals(languageTag, "kr")) {
            return "guideline-localization/tips-ko/strings.json";
        } else if (TextUtils.equals(languageTag, "my")) {
            return "guideline-localization/tips-ms-rMY/strings.json";
        } else if (TextUtils.equals(languageTag, "vi")) {
            return "guideline-localization/tips-vi/strings.json";
        } else if (TextUtils.equals(languageTag, "tr")) {
            return "guideline-localization/tips-tr-rTR/strings.json";
        } else if (TextUtils.equals(languageTag, "ar")) {
            return "guideline-localization/tips-ar/strings.json";
        } else if (TextUtils.equals(languageTag, "zh-Hans")) {
            return "guideline-localization/tips-zh-rCN/strings.json";
        } else if (TextUtils.equals(languageTag, "pt")) {
            return "guideline-localization/tips-pt/strings.json";
        } else if (TextUtils.equals(languageTag, "uk")) {
            return "guideline-localization/tips-uk-rUA/strings.json";
        }
        return "guideline-localization/tips/strings.json";
    }


    /**
     * Callback for loadUser, loadUserFromNetwork and requestBindingProfiles. It is invoked
     * directly on a cache hit, or from the account service's completion callback otherwise.
     */
    public interface GPCAccountManagementGuidelineListener {
        /**
         * on load user complete
         *
         * @param exception   if load success exception will be NONE
         * @param userProfile when load success this parameter will not be null. contains user's binding profile
         */
        void onComplete(GPCException exception, GPCUserProfile userProfile);
    }

    public void release() {

    }
}
