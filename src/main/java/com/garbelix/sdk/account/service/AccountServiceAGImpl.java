/*
 * Sends member-account requests to the "/ums/member" endpoints. Each method fills an optional
 * parameter map, configures a GPCServiceRequestAGBuilder with a path, HTTP method and finish
 * listener, then passes the built request to the service call from ModulesManager. Device and
 * guest login, third-party login and the two binding checks pass the caller's listener straight
 * through, so the caller gets the raw response. The bind, binding-profile and access-token methods
 * wrap the response in their own listener. It turns transport failures, the JSON "error.code"
 * value and parse errors into GPCException values with fixed codes, and calls handleErrorCode so
 * code 910 posts a session-expired notification.
 */
package com.garbelix.sdk.account.service;

import android.text.TextUtils;

import com.garbelix.sdk.account.bean.GPCThirdPartyAuthorizationProfile;
import com.garbelix.sdk.accountmanagementguideline.valueobject.GPCUserBindingProfile;
import com.garbelix.sdk.error.GPCErrorCodeMaps;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.service.request.cgi.GPCServiceRequest;
import com.garbelix.sdk.service.request.cgi.builder.GPCServiceRequestAGBuilder;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountServiceAGImpl implements AccountService {

    public static final String TAG = "AccountService";

    @Override
    public void createAndLoginWithDevice(GPCServiceRequest.GPCServiceRequestFinishListener requestListener) {

        // Creates a guest member for the device: the request carries no parameters of its own, and
        // the caller's listener receives the unparsed response.
        final GPCServiceRequestAGBuilder builder = new GPCServiceRequestAGBuilder("/ums/member/guest");
        builder.heads(null).parameters(null).method(GPCServiceRequest.RequestMethod.POST).requestFinishListener(requestListener);

        ModulesManager.serviceFactory().getServiceCall().call(builder.build());

    }

    @Override
    public void createAndLoginWithThirdPartyAuthorization(final GPCThirdPartyAuthorizationProfile tpProfile,
            GPCServiceRequest.GPCServiceRequestFinishListener requestListener) {

        // The platform name goes under "type" and the whole profile, serialized by toJson, under
        // "platform_token"; the same pair is reused by third-party login, binding and the binding
        // check.
        HashMap<String,String> bodyParams = new HashMap<>();
        bodyParams.put("type", tpProfile.getPlatform());
        bodyParams.put("platform_token", tpProfile.toJson());

        final GPCServiceRequestAGBuilder builder = new GPCServiceRequestAGBuilder("/ums/member/platform");
        builder.heads(null).parameters(bodyParams).method(GPCServiceRequest.RequestMethod.POST).requestFinishListener(requestListener);

        ModulesManager.serviceFactory().getServiceCall().call(builder.build());

    }

    @Override
    public void loginAsGuest(GPCServiceRequest.GPCServiceRequestFinishListener requestListener) {

        // Same empty request as device creation but against the guest access-token path, so it
        // logs in an existing guest instead of creating one.
        final GPCServiceRequestAGBuilder builder = new GPCServiceRequestAGBuilder("/ums/member/access_token/guest");
        builder.heads(null).parameters(null).method(GPCServiceRequest.RequestMethod.POST).requestFinishListener(requestListener);

        ModulesManager.serviceFactory().getServiceCall().call(builder.build());
    }

    @Override
    public void loginWithThirdPartyAccount(final GPCThirdPartyAuthorizationProfile tpProfile,
            GPCServiceRequest.GPCServiceRequestFinishListener requestFinishListener) {

        HashMap<String,String> bodyParamsParams = new HashMap<>();
        bodyParamsParams.put("type", tpProfile.getPlatform());
        bodyParamsParams.put("platform_token", tpProfile.toJson());

        final GPCServiceRequestAGBuilder builder = new GPCServiceRequestAGBuilder("/ums/member/access_token/platform");
        // The type/platform_token pair is set with body() here, while every other method in this
        // class passes its map through parameters().
        builder.heads(null).body(bodyParamsParams).method(GPCServiceRequest.RequestMethod.POST).requestFinishListener(requestFinishListener);

        ModulesManager.serviceFactory().getServiceCall().call(builder.build());
    }

    @Override
    public void bindToThirdPartyAccount(String tpAccessToken, GPCThirdPartyAuthorizationProfile tpProfile, final BindThirdPartyAccountListener resultListener) {

        HashMap<String,String> paramsParams = new HashMap<>();
        // The tpAccessToken argument is sent as "access_token" next to the profile's JSON and
        // platform name.
        paramsParams.put("access_token", tpAccessToken);
        paramsParams.put("platform_token", tpProfile.toJson());
        paramsParams.put("type", tpProfile.getPlatform());

        GPCServiceRequestAGBuilder builder = new GPCServiceRequestAGBuilder("/ums/member/binding/with_platform");
        builder.heads(null).parameters(paramsParams).method(GPCServiceRequest.RequestMethod.POST)
                .requestFinishListener(new GPCServiceRequest.GPCServiceRequestFinishListener() {
                    @Override
                    public void onFinished(GPCException e, String rawResponse, GPCServiceRequest.ResponseExtraData extraData) {

                        LogUtils.i(TAG, "(binding/platform)rawResponse:" + rawResponse);

                        // Without a result listener, handling stops once the response is logged:
                        // nothing is parsed and nothing is reported.
                        if (resultListener == null) {
                            LogUtils.w(TAG, "unset BindResultListener!");
                            return;
                        }

                        if (e.isOccurred()) {
                            // Transport failures are remapped through
                            // BIND_THIRDPARTY_ACCOUNT_CODE_MAP together with "111406". They are
                            // reported with an empty bound-user id and no profile.
                            e = GPCException.createException(e, GPCErrorCodeMaps.BIND_THIRDPARTY_ACCOUNT_CODE_MAP, "111406");
                            resultListener.onComplete(e, "", null);
                            return;
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(rawResponse);
                            // The server outcome is read from error.code. If the "error" object or
                            // its "code" is missing, a JSONException is thrown and handled by the
                            // parse-failure branch below.
                            int errorCode = jsonObject.getJSONObject("error").getInt("code");
                            // Code 0 builds a GPCUserBindingProfile from the whole response object
                            // and passes a null id. Code 12204 reads data.bound_user_id and
                            // reports it with unique code 111411. Any other code runs
                            // handleErrorCode and reports 111409 with an empty id. Each failure
                            // keeps the server code as the underlying exception; for example,
                            // 12204 becomes underlying "12204".
                            if (errorCode == 0) {
                                GPCUserBindingProfile profile = GPCUserBindingProfile.create(jsonObject);
                                resultListener.onComplete(GPCException.noneException(), null,profile);
                            } else if (errorCode == 12204) {
                                final String boundUserId = jsonObject.getJSONObject("data").getString("bound_user_id");
                                e = GPCException.exception("111411", "20").underlyingException(GPCException.exception(errorCode + ""));
                                resultListener.onComplete(e, boundUserId, null);
                            } else {
                                handleErrorCode(errorCode);
                                e = GPCException.exception("111409", "20").underlyingException(GPCException.exception(errorCode + ""));
                                resultListener.onComplete(e, "", null);
                            }
                        } catch (JSONException ex) {
                            LogUtils.e(TAG, "", ex);
                            // Malformed or incomplete JSON is reported as 111410 with underlying
                            // 5001, the same underlying code the other parsing listeners here use.
                            e = GPCException.exception("111410", "10").underlyingException(GPCException.exception("5001"));
                            resultListener.onComplete(e, "",null);
                        }
                    }
                });

        ModulesManager.serviceFactory().getServiceCall().call(builder.build());
    }

    @Override
    public void checkThirdPartyAccountHasBind(GPCThirdPartyAuthorizationProfile profile,
            GPCServiceRequest.GPCServiceRequestFinishListener requestListener) {

        HashMap<String,String> paramsParams = new HashMap<>();
        paramsParams.put("type", profile.getPlatform());
        paramsParams.put("platform_token", profile.toJson());

        GPCServiceRequestAGBuilder builder = new GPCServiceRequestAGBuilder("/ums/member/binding/platform");
        // Asks with a GET whether the third-party account is already bound, using the same
        // type/platform_token pair as binding. The caller parses the answer.
        builder.heads(null).parameters(paramsParams).method(GPCServiceRequest.RequestMethod.GET).requestFinishListener(requestListener);

        ModulesManager.serviceFactory().getServiceCall().call(builder.build());

    }

    @Override
    public void checkDeviceHasBind(GPCServiceRequest.GPCServiceRequestFinishListener requestListener) {

        GPCServiceRequestAGBuilder builder = new GPCServiceRequestAGBuilder("/ums/member/binding/guest");
        // Asks whether the current device's guest account is bound. No parameters are added, and
        // the caller parses the answer.
        builder.heads(null).parameters(null).method(GPCServiceRequest.RequestMethod.GET).requestFinishListener(requestListener);

        ModulesManager.serviceFactory().getServiceCall().call(builder.build());
    }

    @Override
    public void requestBindingProfile(String accessToken, String memberId, final CheckBoundResultListener resultListener) {

        HashMap<String,String> paramsParams = new HashMap<>();
        paramsParams.put("access_token", accessToken);
        // memberId is added only when it is non-null and non-empty, and it is sent under the key
        // "type".
        if(!TextUtils.isEmpty(memberId)){
            paramsParams.put("type", memberId);
        }

        GPCServiceRequestAGBuilder builder = new GPCServiceRequestAGBuilder("/ums/member/binding");
        builder.heads(null).parameters(paramsParams).method(GPCServiceRequest.RequestMethod.GET).requestFinishListener(new GPCServiceRequest.GPCServiceRequestFinishListener() {
            @Override
            public void onFinished(GPCException e, String rawResponse, GPCServiceRequest.ResponseExtraData extraData) {

                LogUtils.i(TAG, "(member/binding)rawResponse:" + rawResponse);

                if (resultListener == null) {
                    LogUtils.w(TAG, "unset CheckBoundResultListener!");
                    return;
                }

                if (e.isOccurred()) {
                    // Transport failures are remapped through REQUEST_BINDING_PROFILE_CODE_MAP
                    // together with "111501", and they report a null list.
                    e = GPCException.createException(e, GPCErrorCodeMaps.REQUEST_BINDING_PROFILE_CODE_MAP, "111501");
                    resultListener.onComplete(e, null);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(rawResponse);
                    int errorCode = jsonObject.getJSONObject("error").getInt("code");
                    if (errorCode == 0) {

                        // A "data" value that is absent or JSON null gives an empty list, so on
                        // success the list is never null. Each array element is kept as its JSON
                        // text; for example, a two-object array yields two strings. A "data" value
                        // that is not an array throws and is reported as a parse failure.
                        List<String> platformTokenList = new ArrayList<>();
                        if(!jsonObject.isNull("data")){
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for(int i = 0,len = jsonArray.length();i < len;i++){
                                platformTokenList.add(jsonArray.getJSONObject(i).toString());
                            }
                        }

                        resultListener.onComplete(GPCException.noneException(), platformTokenList);
                    } else {
                        handleErrorCode(errorCode);
                        // Any nonzero code first goes through handleErrorCode, so 910 also posts
                        // the session-expired notification. It is then reported as 111504 with the
                        // server code underneath and a null list.
                        e = GPCException.exception("111504", "20").underlyingException(GPCException.exception("" + errorCode));
                        resultListener.onComplete(e, null);
                    }
                } catch (JSONException ex) {
                    LogUtils.e(TAG, "", ex);
                    // Parse failures are reported as 111505 over 5001, with a null list.
                    e = GPCException.exception("111505", "10").underlyingException(GPCException.exception("5001"));
                    resultListener.onComplete(e, null);
                }
            }
        });

        ModulesManager.serviceFactory().getServiceCall().call(builder.build());
    }

    @Override
    public void requestVerifyAccessKey(String memberId,final VerifyAccessKeyListener listener) {

        HashMap<String,String> paramsParams = new HashMap<>();
        // The memberId argument is sent under the "access_token" key. It is the only parameter of
        // this GET.
        paramsParams.put("access_token", memberId);

        GPCServiceRequestAGBuilder builder = new GPCServiceRequestAGBuilder("/ums/member/access_token/get");
        builder.heads(null).parameters(paramsParams).method(GPCServiceRequest.RequestMethod.GET).requestFinishListener(new GPCServiceRequest.GPCServiceRequestFinishListener() {
            @Override
            public void onFinished(GPCException e, String rawResponse, GPCServiceRequest.ResponseExtraData extraData) {

                LogUtils.d(TAG, "(access_token)rawResponse:" + rawResponse);

                if (listener == null) {
                    LogUtils.w(TAG, "unset VerifyAccessKeyListener!");
                    return;
                }

                if (e.isOccurred()) {
                    // Transport failures are remapped through REQUEST_VERIFY_ACCESS_KEY_CODE_MAP
                    // together with "111901", and they report false with no data.
                    e = GPCException.createException(e, GPCErrorCodeMaps.REQUEST_VERIFY_ACCESS_KEY_CODE_MAP, "111901");
                    listener.onComplete(e, false, null);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(rawResponse);
                    int errorCode = jsonObject.getJSONObject("error").getInt("code");
                    if (errorCode == 0) {
                        // On success the "data" object is passed back re-serialized as a JSON
                        // string, along with true. A missing "data" object throws and is handled
                        // as a parse failure.
                        String data = jsonObject.getJSONObject("data").toString();
                        listener.onComplete(GPCException.noneException(), true, data);
                    } else {
                        // On code 910 the session-expired notification is posted before the
                        // failure is reported.
                        if(errorCode == 910) {
                            handleErrorCode(errorCode);
                        }
                        // Every nonzero code, 910 included, ends as 111904 with the server code as
                        // the underlying exception and a false result.
                        e = GPCException.exception("111904", "20").underlyingException(GPCException.exception("" + errorCode));
                        listener.onComplete(e, false, null);
                    }
                } catch (JSONException ex) {
                    LogUtils.e(TAG, "", ex);
                    // Parse failures are reported as 111905 over 5001 with a false result.
                    e = GPCException.exception("111905", "10").underlyingException(GPCException.exception("5001"));
                    listener.onComplete(e, false, null);
                }
            }
        });

        ModulesManager.serviceFactory().getServiceCall().call(builder.build());
    }

    /**
     * Only code 910 has an effect: it posts "service_session_has_been_expired" through the
     * ModulesManager notification center. Every other code is only logged. The bind and
     * binding-profile listeners call it for every nonzero code; the access-token listener calls it
     * only for 910.
     */
    public void handleErrorCode(final int errorCode) {

        LogUtils.d("errorCode is " + errorCode);

        if (errorCode == 910) {
            LogUtils.d("notifySessionExpired");
            ModulesManager.notificationCenter().postNotification(new GPCNotification("service_session_has_been_expired"));
        }
    }
}
