/*
 * Sends requests that bind the account behind the current session to a guest device key, to an
 * existing or newly created account, or to a Google Play, Facebook, WeChat, Amazon or VK account.
 * Each bind method builds its parameters from IGGAccountSession.currentSession and
 * IGGSDK.sharedInstance(). It then sends them through IGGService or IGGLoginService and turns the
 * asynchronous reply into one listener callback, either a success flag plus string code and
 * message or, for BindListener, three booleans. The session's access key is read by every request
 * except checkDeviceIDBind. Several success paths call setHasBind on the session before notifying
 * the listener. The Google Play path first fetches an OAuth token on a background thread and then
 * hands it to bindThirdAccount.
 */
package com.syvitia.sdk.account;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGLoginService;
import com.syvitia.sdk.service.IGGService;
import com.syvitia.util.MD5;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds the current session's account to other account types.
 */
public class IGGAccountBind
{
    /**
     * Request codes for startActivityForResult, so the hosting Activity's onActivityResult can
     * tell which recovery flow returned; the three values need to stay distinct from each other
     * and from the host's own codes.
     */
    public static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;

    /**
     * Request code to use when launching the resolution activity
     */
    public static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;
    public static final int REQUEST_CODE_GOOGLEAUTHEXCEPTION = 1003;
    /**
     * Log tag shared by most log lines here; a few lines log under method-named tags instead.
     */
    private static final String TAG = "IGGAccountBind";

    /**
     * Called when account binding has finished
     */

    public interface checkDeviceIDBindListener {
        /**
         * errorcode is "0" with errormsg set to the queried key on success, "1" with the server's
         * return value as errormsg, "400" on a transport error, and "401" on a server errCode
         * other than zero or a missing JSON field.
         */
        public void onBindFinished(boolean success, String errorcode, String errormsg);
    }
    /**
     * Queries GetMIDBy3rdId for the guest key bKey without sending the session's access key.
     * Success is reported only when the server's errCode is 0 and result["0"].return equals "0".
     */
    public void checkDeviceIDBind(final String bKey,final checkDeviceIDBindListener listener)
    {
        String url=IGGURLHelper.getCGIURL("/public/GetMIDBy3rdId");
        HashMap<String, String> params = new HashMap<String, String>();
        Log.i(TAG, "checkDeviceIDBind b_key:" + bKey);

        params.put("b_key", bKey);
        // The key type is fixed to "guest"; this method never queries other key types.
        params.put("s_type", "guest");
        // The reply arrives later in the callback, so this method returns before the listener is
        // called.
        new IGGService().CGIGeneralRequest(url, params, new IGGService.CGIRequestListener() {
            @Override
            public void onCGIRequestFinished(IGGError error, JSONObject response, String rawResponse) {
                String description = "";
                // A transport or service error is reported as "400" with an empty message, and the
                // method returns so the missing response is never read.
                if (error.isOccurred()) {
                    listener.onBindFinished(false, "400","");
                    return;
                }
                try {
                    //check ret value
                    String errCodeStr = response.getString("errCode");
                    Log.i("bindAssessKeytoDevice", "errCode:" + errCodeStr);
                    // A non-zero errCode means the server rejected the call and is reported below
                    // as "401" with "server error".
                    int errCode = Integer.parseInt(errCodeStr);
                    if (errCode==0) {
                        JSONObject result = response.getJSONObject("result");
                        // result is a JSON object keyed by the string "0", not an array. For
                        // example, {"errCode":"0","result":{"0":{"return":"0"}}} produces
                        // onBindFinished(true, "0", bKey).
                        JSONObject first = result.getJSONObject("0");
                        String returnStr = first.getString("return");
                        Log.i("bindAssessKeytoDevice", "check result:" + returnStr);

                        if (returnStr != null && returnStr.equals("0")) {
                            listener.onBindFinished(true, "0",bKey);
                        } else {
                            // Any return value other than "0" goes back verbatim as errormsg under
                            // code "1". A return of "5" yields (false, "1", "5").
                            listener.onBindFinished(false, "1",returnStr);
                        }
                    } else {
                        description = "server error";
                        listener.onBindFinished(false, "401","server error");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG,description);
                    // Any missing field, including result, "0" or return and not only errCode,
                    // lands here and is reported as "401".
                    listener.onBindFinished(false, "401","The errCode field is missing within the JSON object");
                }
            }

        });
    }
    public interface BindDeviceListener {
        /**
         * On success errorcode is "1" and errormsg is "success", so callers must test the boolean
         * and not the code. Other codes are "0", "400", "100016" or a server errCode string.
         */
        public void onBindFinished(boolean success, String errorcode, String errormsg);
    }
    /**
     * Binds the guest key bKey to the account behind the session's access key. The request carries
     * a time-based m_key and an MD5 signature m_data that the secret key feeds into.
     */
    public void bindAssessKeytoDevice(final String data, final String bKey, final BindDeviceListener listener)
    {
       String url = IGGURLHelper.getCGIURL("/public/BindToIggByKey");

        // m_key is the current time in milliseconds as a decimal string, so every call signs a
        // different input even when all other fields repeat.
        long timeLong = System.currentTimeMillis();
        String mKey = "" + timeLong;
        // The secret only enters the hashed string; it is not placed in the request parameters.
        String appSecret = IGGSDK.sharedInstance().getEnhancedSecretKey();
        // The signed string is access key, bKey, secret, m_key and the literal "guest"
        // concatenated in that order with no separators. Changing any part or the order changes
        // m_data.
        String toEnc = IGGAccountSession.currentSession.getAccesskey() + bKey + appSecret +mKey + "guest";
        MD5 md5 = new MD5();
        // The hex digest is lowercased with a fixed locale so the result does not depend on the
        // device's default locale.
        String mData = md5.getMD5ofStr(toEnc).toLowerCase(Locale.US);
        HashMap<String, String> params = new HashMap<String, String>();
        // signed_key carries the raw access key, the same value that opens the signed string.
        params.put("signed_key", IGGAccountSession.currentSession.getAccesskey());
        params.put("b_key", bKey);
        params.put("s_type", "guest");
        params.put("m_key",mKey);
        params.put("m_data",mData);
        params.put("m_game_id", IGGSDK.sharedInstance().getGameId());
        Log.i(TAG, " b_key:" + bKey);
        new IGGService().CGIGeneralRequest(url, params, new IGGService.CGIRequestListener() {
                    @Override
                    public void onCGIRequestFinished(IGGError error, JSONObject response, String rawResponse) {
                        // A transport or service error is reported as "400" with an empty message
                        // before the response is parsed.
                        if (error.isOccurred()) {
                            listener.onBindFinished(false, "400","");
                            return;
                        }
                        String description = "";
                        // These defaults carry through the errCode 0 path. A return of "1" leaves
                        // errorcode at "1" and success true, giving (true, "1", "success"). Any
                        // other return gives (false, "0", "fail").
                        String errorcode = "1"; // Unknown error
                        boolean success = true;
                        try {

                            //check ret value
                            String errCodeStr = response.getString("errCode");
                            Log.i("bindAssessKeytoDevice", "errCode:" + errCodeStr);
                            int errCode = Integer.parseInt(errCodeStr);
                            // Known server codes keep their own number as the string code and get
                            // a fixed description. For example, 100002 produces (false, "100002",
                            // "Error parameter:b_key").
                            switch (errCode) {
                                case 0:
                                    JSONObject result = response.getJSONObject("result");
                                    JSONObject first = result.getJSONObject("0");
                                    String returnStr = first.getString("return");
                                    Log.i("bindAssessKeytoDevice", "check result:" + returnStr);

                                    if (returnStr != null && returnStr.equals("1")) {
                                        success = true;
                                        description = "success";
                                    } else {
                                        success = false;
                                        description = "fail";
                                        errorcode = "0";
                                    }
                                    break;
                                case 100001:
                                    description = "Error parameter:signed_key";
                                    errorcode = "100001";
                                    success = false;
                                    break;
                                case 100002:
                                    description = "Error parameter:b_key";
                                    errorcode = "100002";
                                    success = false;
                                    break;
                                case 100003:
                                    description = "Error parameter:s_type";
                                    errorcode = "100003";
                                    success = false;
                                    break;
                                case 100005:
                                    description = "The parameters are not supported";
                                    errorcode = "100005";
                                    success = false;
                                    break;
                                case 100006:
                                    description = "Error parameter:m_key";
                                    errorcode = "100006";
                                    success = false;
                                    break;
                                case 100007:
                                    description = "Error parameter:m_data";
                                    errorcode = "100007";
                                    success = false;
                                    break;
                                case 100008:
                                    description = "valid data:m_valid_key";
                                    errorcode = "100008";
                                    success = false;
                                    break;
                                case 100011:
                                    description = "get_iggid_by_key:iggid is empty";
                                    errorcode = "100011";
                                    success = false;
                                    break;
                                case 100015:
                                    description = "GetMIDBy3rdId:Users already bind to igg";
                                    errorcode = "100015";
                                    success = false;
                                    break;
                                // An unlisted code is passed through with an empty description.
                                // For example, 100099 yields (false, "100099", "").
                                default:
                                    errorcode = "" + errCode;
                                    success = false;
                                    break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG,description);
                            // A missing field is reported as "100016". The return prevents the
                            // shared callback below from firing a second time.
                            listener.onBindFinished(false, "100016","The errCode field is missing within the JSON object");
                            return;
                        }

                        // This single callback serves every switch branch, so each branch only
                        // sets success, errorcode and description.
                        listener.onBindFinished(success, errorcode,description);

                    }

                });
    }

    /**
     * Called when binding to existing account
     */
    public interface IGGBindListener {
        /**
         * errorcode is either a letter-prefixed code mapped from the service error, "B000" for a
         * reply without a return field, or a decimal string from IGGError.
         */
        public void onBindFinished(boolean success, String errorcode, String errormsg);
    }

    /**
     * Sends the account name, password, device model, game id and session access key to
     * GuestBindParentAccountByKey. The caller learns the outcome only through the listener.
     */
    public void bindToExistingAccount(String accountName, String accountPassword, final IGGBindListener listener)
    {
        String url = IGGURLHelper.getCGIURL("/public/GuestBindParentAccountByKey");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_key", IGGAccountSession.currentSession.getAccesskey());
        params.put("m_game_id", IGGSDK.sharedInstance().getGameId());
        // Build.MODEL is the device's model name string as reported by the platform.
        params.put("m_device_type", Build.MODEL);
        params.put("m_name", accountName);
        params.put("m_pass", accountPassword);

        new IGGService().CGIRequest(url, params, new IGGService.CGIRequestListener() {
            @Override
            public void onCGIRequestFinished(IGGError error, JSONObject response, String rawResponse) {

                if (error.isOccurred())
                {
                    int nErrorCode = error.getErrorCode();
                    String strErrCode;
                    // Selected service error codes map to letter codes: 100031 and 100032 both
                    // become "B102", 100042 becomes "B101", 100043 "B201" and 100045 "B202". Any
                    // other code becomes its decimal string, such as "100050".
                    switch (nErrorCode) {
                        case 100031:
                        case 100032:
                            strErrCode = "B102";
                            break;
                        case 100042:
                            strErrCode = "B101";
                            break;
                        case 100043:
                            strErrCode = "B201";
                            break;
                        case 100045:
                            strErrCode = "B202";
                            break;
                        default:
                            strErrCode = "" + nErrorCode;
                            break;
                    }

                    listener.onBindFinished(false, strErrCode, "");
                    return;
                }
                String description = "";
                String strErrCode = "";
                boolean success = false;
                try {
                    // return is read from the top level of the response, unlike the device-key
                    // calls, which read it under result["0"]. A value of 1 means success; any
                    // other integer means failure with an empty description.
                    int bRet = response.getInt("return");
                    if (1 == bRet) {
                        success = true;
                    }
                    // On this path the code still comes from the same IGGError object, whose
                    // isOccurred() was false above.
                    strErrCode ="" + error.getErrorCode();

                } catch (JSONException e) {
                    success = false;
                    description = "The errCode field is missing within the JSON object";
                    // A reply without an integer return field is reported as "B000" with a
                    // descriptive message.
                    strErrCode = "B000";
                    e.printStackTrace();
                    Log.e(TAG, description);
                }

                // One callback covers both the parsed and the failed-parse outcomes.
                listener.onBindFinished(success, strErrCode, description);
            }

        });
    }

    /**
     * Bind to a new IGG account
     */
    public void bindToNewAccount(String accountName, String accountPassword, String eMail, final IGGBindListener listener)
    {
        // Creates a new account from name, password and email for the session's access key through
        // CreateIGGAccountByKey. Results are reported like bindToExistingAccount but with a
        // different error mapping.
        String url = IGGURLHelper.getCGIURL("/public/CreateIGGAccountByKey");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_key", IGGAccountSession.currentSession.getAccesskey());
        params.put("m_game_id", IGGSDK.sharedInstance().getGameId());
        params.put("m_name", accountName);
        params.put("m_pass", accountPassword);
        // The same password is sent as both m_pass and m_pass2, so no separate confirmation value
        // from the caller reaches the server.
        params.put("m_pass2", accountPassword);
        params.put("email", eMail);

        new IGGService().CGIRequest(url, params, new IGGService.CGIRequestListener() {
            @Override
            public void onCGIRequestFinished(IGGError error, JSONObject response, String rawResponse) {

                if (error.isOccurred())
                {
                    int nErrorCode = error.getErrorCode();
                    String strErrCode;
                    // Service error 100012 becomes "B103" and 100014 becomes "B104"; any other
                    // code becomes its decimal string.
                    switch (nErrorCode) {
                        case 100012:
                            strErrCode = "B103";
                            break;
                        case 100014:
                            strErrCode = "B104";
                            break;
                        default:
                            strErrCode = "" + nErrorCode;
                            break;
                    }

                    listener.onBindFinished(false, strErrCode, "");
                    return;
                }
                String description = "";
                String strErrCode = "";
                boolean success = false;
                try {
                    // As in bindToExistingAccount, only a top-level return of 1 counts as success.
                    int bRet = response.getInt("return");
                    if (1 == bRet) {
                        success = true;
                    }
                    strErrCode ="" + error.getErrorCode();

                } catch (JSONException e) {
                    success = false;
                    description = "The errCode field is missing within the JSON object";
                    // A reply without an integer return field is reported as "B000".
                    strErrCode = "B000";
                    e.printStackTrace();
                    Log.e(TAG,description);
                }

                listener.onBindFinished(success, strErrCode, description);
            }

        });
    }

    /**
     * Called when account binding has finished
     */
    public interface BindListener {
        /**
         * In every call shown here at most one flag is true. alreadyBound is set for service
         * errors 10023 and 10024. needsRecovery is set when Google auth needs user action. All
         * three false means any other failure.
         */
        public void onBindFinished(boolean success, boolean alreadyBound, boolean needsRecovery);
    }

    /**
     * Bind to Google Play account
     */
    public void bindToGooglePlay(final String email, final Activity activity, final BindListener listener)
    {
        // GoogleAuthUtil.getToken blocks on network I/O, so it runs in doInBackground.
        // onPostExecute then continues on the main thread. As with any AsyncTask, this method
        // should be started from the main thread.
        new AsyncTask<Object, Integer, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                // ret stays null for every caught failure except the user-recoverable one.
                // onPostExecute turns null into onBindFinished(false, false, false).
                Object ret = null;

                try {
                    Log.i(TAG, "bindToGooglePlay email:" + email + " | context:" + IGGSDK.sharedInstance().getApplication());
                    // The scope string asks for profile scopes; the token it returns is what gets
                    // sent to the bind service.
                    String token = GoogleAuthUtil.getToken(
                            IGGSDK.sharedInstance().getApplication(), email,
                            "oauth2:https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.profile");
                    // Invalidating the token clears it from the local cache so the next call
                    // fetches a fresh one. The string already in hand is still passed on.
                    GoogleAuthUtil.invalidateToken(IGGSDK.sharedInstance().getApplication(), token);
                    ret = token;

                } catch (GooglePlayServicesAvailabilityException playEx) {
                    playEx.printStackTrace();

                } catch (UserRecoverableAuthException userAuthEx) {
                    // Start the user recoverable action using the intent returned by
                    // getIntent()
                    activity.startActivityForResult(userAuthEx.getIntent(),
                            IGGAccountBind.REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
                    // A sentinel string stands in for a token so onPostExecute can tell this case
                    // apart. The recovery activity has already been launched with request code
                    // 1002.
                    ret = "UserRecoverableAuthException";
                } catch (GoogleAuthException authEx) {
                    authEx.printStackTrace();
                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }

                return ret;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result != null) {
                    // 返回结果
                    String token = (String)result;

                    // For the sentinel, the listener gets needsRecovery true and no bind request
                    // is sent. The real token only becomes available after the recovery activity
                    // reports back to the host.
                    if (token.equals("UserRecoverableAuthException")) {
                        // this token need fix error, call activity for result when its finished.
                        listener.onBindFinished(false, false, true);
                    }
                    else {
                        // The platform name passed to the service is the lowercase string
                        // "googleplus".
                        bindThirdAccount("googleplus", token, listener);
                    }
                }
                else {
                    listener.onBindFinished(false, false, false);
                }
            }
        }.execute((Void)null);
    }

    /**
     * Sends a third-party token for the session's access key and turns the service result into
     * BindListener flags. facebookBind repeats the same handling with the platform string
     * "Facebook".
     */
    private void bindThirdAccount(String platform, String token, final BindListener listener)
    {
        IGGLoginService accountService = new IGGLoginService();
        accountService.thirdAccountBind(IGGAccountSession.currentSession.getAccesskey(), platform, token, new IGGLoginService.LoginOperationListener() {
            @Override
            public void onLoginOperationFinished(IGGError error, Map<String, Object> operationResult) {
                if (error.isOccurred()) {
                    // Service errors 10023 and 10024 set alreadyBound. Every other service error
                    // reports all flags false.
                    if (error.getErrorCode() == 10023 ||
                            error.getErrorCode() == 10024) {
                        // have platform bind error, need fixed by user
                        listener.onBindFinished(false, true, false);
                    }
                    else {
                        listener.onBindFinished(false, false, false);
                    }
                    return;
                }

                // The result map holds string values under "errCode" and "success"; both are cast
                // to String before use.
                String errCode = (String)operationResult.get("errCode");
                if (errCode == null) {  // something unexpected happened
                    listener.onBindFinished(false, false, false);
                    return;
                }

                // Only errCode "0" together with success "1" counts as a bind. The session is
                // marked bound before the listener runs, so the callback already sees the updated
                // session.
                if (errCode.equals("0")) {
                    String success = (String) operationResult.get("success");
                    if (success.equals("1")) {
                        IGGAccountSession.currentSession.setHasBind(true);
                        listener.onBindFinished(true, false, false);
                    } else {
                        listener.onBindFinished(false, false, false);
                    }
                } else {
                    // A non-zero errCode gives the same all-false result as other failures, so the
                    // caller cannot see the code.
                    listener.onBindFinished(false, false, false);
                }
            }
        });
    }


    /**
     * Called when wechat account binding completed
     */
    public interface BindWeChatListener {
        /**
         * errorcode is "0" on success, "1", "2" or "3" for mapped service errors, another service
         * code as a decimal string, a server errCode string, or "" when the outcome is unclear.
         */
        public void onBindFinished(boolean success, String errorcode, String errormsg);
    }


    /**
     * Bind to WeChat account
     */
    public void bindToWeChat(String authCode, final BindWeChatListener listener)
    {
        // Exchanges a WeChat auth code for a bind on the session's access key through
        // IGGLoginService.
        IGGLoginService accountService = new IGGLoginService();
        accountService.weChatAccountBind(IGGAccountSession.currentSession.getAccesskey(), authCode, new IGGLoginService.LoginOperationListener() {
            @Override
            public void onLoginOperationFinished(IGGError error, Map<String, Object> operationResult) {
                if (error.isOccurred()) {
                    String strErrCode = "";
                    String strDescription = "";
                    // The errCode from the result map is only logged; the reported code comes from
                    // IGGError.
                    Object errCode = operationResult.get("errCode");
                    Log.e(TAG,"errCode："+errCode);
                    int nErrCode = error.getErrorCode();
                    // Service error 200242 becomes "2", 402 becomes "1" and 500 becomes "3", each
                    // with a fixed description. Any other code is passed through as a decimal
                    // string with an empty description.
                    switch (nErrCode){
                        case 200242:
                            strErrCode = "2";
                            strDescription  = "the wechat account had been bound to anoter IGG Id";
                            break;
                        case 402:
                            strErrCode = "1";
                            strDescription  = "invalid wechat auth code, maybe it's expired";
                            break;
                        case 500:
                            strErrCode = "3";
                            strDescription  = "an exception happened, check underlying error for detail";
                            break;
                        default:
                            strErrCode ="" + nErrCode;
                            strDescription = "";
                            break;
                    }
                    listener.onBindFinished(false,strErrCode,strDescription);
                    return;
                }

                String errCode = (String)operationResult.get("errCode");
                // A result without errCode is reported as failure with an empty code and message.
                if (errCode == null) {  // something unexpected happened
                    listener.onBindFinished(false, "", "");
                    return;
                }

                // errCode "0" with success "1" marks the session bound and reports (true, "0",
                // "bind success").
                if (errCode.equals("0")) {
                    String success = (String) operationResult.get("success");
                    if (success.equals("1")) {
                        IGGAccountSession.currentSession.setHasBind(true);
                        listener.onBindFinished(true, "0", "bind success");
                    } else {
                        listener.onBindFinished(false, "", "");
                    }
                } else {
                    // A non-zero errCode is passed through as the error code, unlike the Amazon
                    // variant, which reports "".
                    listener.onBindFinished(false, errCode, "");
                }
            }
        });
    }

    /**
     * Called when amazon account binding completed
     */
    public interface BindAmazonListener {
        /**
         * Codes match BindWeChatListener. The only difference is that a non-zero server errCode
         * arrives as "" instead of the code itself.
         */
        public void onBindFinished(boolean success, String errorcode, String errormsg);
    }
    /**
     * Bind to Amazon account
     */
    public void bindToAmazonCount(String authCode, final BindAmazonListener listener) {
        // Exchanges an Amazon auth code for a bind on the session's access key. The error mapping
        // is the same as in bindToWeChat.
        IGGLoginService accountService = new IGGLoginService();
        accountService.amazonAccountBind(IGGAccountSession.currentSession.getAccesskey(), authCode, new IGGLoginService.LoginOperationListener() {
            @Override
            public void onLoginOperationFinished(IGGError error, Map<String, Object> operationResult) {
                if (error.isOccurred()) {
                    String strErrCode = "";
                    String strDescription = "";
                    Object errCode = operationResult.get("errCode");
                    Log.e(TAG,"errCode："+errCode);
                    int nErrCode = error.getErrorCode();
                    // Service error 200242 becomes "2", 402 becomes "1" and 500 becomes "3". Any
                    // other service code is passed through as a decimal string.
                    switch (nErrCode){
                        case 200242:
                            strErrCode = "2";
                            strDescription  = "the amazon account had been bound to anoter IGG Id";
                            break;
                        case 402:
                            strErrCode = "1";
                            strDescription  = "invalid amazon auth code, maybe it's expired";
                            break;
                        case 500:
                            strErrCode = "3";
                            strDescription  = "an exception happened, check underlying error for detail";
                            break;
                        default:
                            strErrCode ="" + nErrCode;
                            strDescription = "";
                            break;
                    }
                    listener.onBindFinished(false,strErrCode,strDescription);
                    return;
                }

                String errCode = (String)operationResult.get("errCode");
                if (errCode == null) {  // something unexpected happened
                    listener.onBindFinished(false, "", "");
                    return;
                }

                // Only errCode "0" with success "1" marks the session bound before the listener is
                // told of success.
                if (errCode.equals("0")) {
                    String success = (String) operationResult.get("success");
                    if (success.equals("1")) {
                        IGGAccountSession.currentSession.setHasBind(true);
                        listener.onBindFinished(true, "0", "bind success");
                    } else {
                        listener.onBindFinished(false, "", "");
                    }
                } else {
                    // A non-zero errCode is reported as an empty string, so the server's code does
                    // not reach the caller.
                    listener.onBindFinished(false, "", "");
                }
            }
        });
    }

    /**
     * Sends a Facebook access token under the platform string "Facebook", with the same result
     * handling as bindThirdAccount.
     */
    public void facebookBind(String acessToken, final BindListener listener)
    {
        IGGLoginService accountService = new IGGLoginService();
        accountService.thirdAccountBind(IGGAccountSession.currentSession.getAccesskey(), "Facebook", acessToken, new IGGLoginService.LoginOperationListener() {
            @Override
            public void onLoginOperationFinished(IGGError error, Map<String, Object> operationResult) {
                if (error.isOccurred()) {
                    // Service errors 10023 and 10024 report alreadyBound; every other service
                    // error reports all flags false.
                    if (error.getErrorCode() == 10023 ||
                            error.getErrorCode() == 10024) {
                        // have platform bind error, need fixed by user
                        listener.onBindFinished(false, true, false);
                    }
                    else {
                        listener.onBindFinished(false, false, false);
                    }
                    return;
                }

                String errCode = (String)operationResult.get("errCode");
                if (errCode == null) {  // something unexpected happened
                    listener.onBindFinished(false, false, false);
                    return;
                }

                // Only errCode "0" with success "1" marks the session bound and reports success.
                if (errCode.equals("0")) {
                    String success = (String) operationResult.get("success");
                    if (success.equals("1")) {
                        IGGAccountSession.currentSession.setHasBind(true);
                        listener.onBindFinished(true, false, false);
                    } else {
                        listener.onBindFinished(false, false, false);
                    }
                } else {
                    listener.onBindFinished(false, false, false);
                }
            }
        });
    }
    public interface BindVKListener {
        /**
         * errorcode is "404" on a transport error, "401" on a missing JSON field, "1001" when the
         * key belongs to another account, "1002" when hasbind is not "1", or the server's own
         * errCode string otherwise. errormsg is null on the failure paths that never reach the
         * errCode 0 branch.
         */
        public void onBindFinished(boolean success, String errorcode, String errormsg);
    }
    /**
     * Bind a VK account to the current session
     */
    public void bindVKAccount(String platform_key, String platform_id, final BindVKListener listener){
        // The URL comes from the getWeChatAPI helper with a /vk/connect path. Unlike the other CGI
        // calls, it is sent as a GET request.
        String url = IGGURLHelper.getWeChatAPI("/vk/connect");
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_key",IGGAccountSession.currentSession.getAccesskey());
        params.put("platform_key",platform_key);
        params.put("platform_id",platform_id);
        params.put("m_game_id",IGGSDK.sharedInstance().getGameId());
        IGGService service=new IGGService();
        service.CGIGeneralGetRequest(url, params, new IGGService.CGIRequestListener() {

            @Override
            public void onCGIRequestFinished(IGGError error, JSONObject response, String rawResponse) {
                // A transport or service error is reported as "404" with a null message.
                if (error.isOccurred()) {
                    listener.onBindFinished(false,"404",null);
                    return;
                }
                try {
                    String errCode = response.getString("errCode");
                    Log.i("bindVKAccount","errCode:"+ errCode);
                    // errStr is only logged, but if the field is absent the JSONException still
                    // ends the call with "401".
                    String errStr= response.getString("errStr");
                    Log.i("bindVKAccount","codeDescription:"+ errStr);

                    Boolean success = false;
                    String description = "";
                    if (Integer.parseInt(errCode) == 0) {
                        JSONObject result = response.getJSONObject("result");
                        JSONObject first = result.getJSONObject("0");
                        // hasbind and iggid are read from result["0"]; a missing field also ends
                        // in "401".
                        String bind_id = first.getString("hasbind");
                        String bindiggid= first.getString("iggid");
                        String iggid = IGGAccountSession.currentSession.getIGGId();
                        // The bind counts only if the returned iggid equals the session's id. For
                        // example, with session id "123" and returned "456", the result is (false,
                        // "1001", "bind failed. VK account has Bound"). With matching ids and
                        // hasbind "1", the server's errCode string comes back with success true.
                        if (bindiggid.equals(iggid)) {
                            if (bind_id != null && bind_id.equals("1")) {
                                success = true;
                                description = "bind successful";
                            } else {
                                success = false;
                                errCode="1002";
                                description = "bind failed";
                            }
                        }else {
                            success = false;
                            errCode="1001";
                            description = "bind failed. VK account has Bound";
                        }
                        // Unlike the other paths, this call also writes false into the session
                        // when the bind fails.
                        IGGAccountSession.currentSession.setHasBind(success);
                        listener.onBindFinished(success,errCode,description);
                    } else {
                        // A non-zero server errCode is passed through as received, with a null
                        // message.
                        listener.onBindFinished(false,errCode,null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("bindVKAccount", "errCode:401");
                    // Any missing field in the reply is reported as "401" with a null message.
                    listener.onBindFinished(false, "401",null);
                }
            }
        });
    }

}
