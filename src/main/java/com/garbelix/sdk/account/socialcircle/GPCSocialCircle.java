/*
 * Provides the social circle features: fetching suggested players with ETag caching, and
 * registering a player's friends from an external network. Both requests send an access token,
 * device ID, seconds timestamp and a lowercase MD5 sign. The sign is computed over those values
 * joined in alphabetical key order. A SharedPreferences file per player, named by prefix plus user
 * ID, holds the suggestion ETag, the cached suggestion body and, per network, a JSON array of
 * already registered IDs. registerFriends reads that array through filterNotUploaded and
 * isUploaded before sending, and calls markUploaded only after a success. The session, context and
 * device ID all come from proxy, so setProxy affects every later call.
 */
package com.garbelix.sdk.account.socialcircle;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.error.utils.GPCExceptionUtils;
import com.garbelix.sdk.service.request.general.GPCDefaultRequestHeaders;
import com.garbelix.sdk.service.request.general.ILegacyServiceClient;
import com.garbelix.sdk.utils.factory.Factory;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;
import com.garbelix.util.MD5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 *     Exposes the social circle functionality of GPC.
 * </p>
 */
public class GPCSocialCircle {

    public static final String LOG_TAG  = "GPCSocialCircle";

    /**
     * These keys live inside the per-player preferences file; the upload key gets the network name
     * appended, giving one array per network.
     */
    public static final String SOCIAL_CIRCLE_PREFS_PREFIX = "social_circle_";
    public static final String LAST_UPLOAD_USERS_PREFIX = "last_upload_users_";
    public static final String FIND_PEOPLE_ETAG_KEY = "find_people_player_may_know_etag";
    public static final String FIND_PEOPLE_VALUE_KEY = "find_people_player_may_know_value";

    /**
     * These values are passed as the integer argument of the errors this class creates.
     */
    public static final int ERROR_NETWORK_INVALID = 100;
    public static final int ERROR_USERS_EMPTY = 101;
    public static final int ERROR_REGISTER_FAILED = 102;
    public static final int ERROR_REGISTER_EXCEPTION = 103;
    public static final int ERROR_FIND_EXCEPTION = 104;

    public GPCSocialCircleCompatProxy proxy = new GPCSocialCircleCompatDefaultProxy();
    /**
     * The service client is created once, when the object is constructed.
     */
    public ILegacyServiceClient serviceClient = Factory.serviceFactory().createService();

    /**
     * <p>
     *     Fetches the accounts finder to find which accounts on an external social service
     *     would have a relationship with an account on GPC in order to access the relationships
     *     found better.
     * </p>
     * @param external_service external service
     * @return GPCAccountRelationshipFinder
     */
    public GPCAccountRelationshipFinder findFriendsComeFrom(GPCAcceptedNetwork external_service) {
        // The finder is given the proxy's session at this moment; a later setProxy does not change
        // a finder already returned.
        return new GPCAccountRelationshipFinder(proxy.playerSession(), external_service);
    }

    /**
     * <p>
     *     Asks for GPC's social circle to suggest a list of relations over GPC's communication
     *     channels.
     * </p>
     * @param listener listener
     */
    public void findPeoplePlayerMayKnow(final GPCSocialCircleListener listener) {

        // Defaults to "" when no ETag has been stored yet for this player.
        String valueETag = proxy.getContext()
                .getSharedPreferences(SOCIAL_CIRCLE_PREFS_PREFIX + proxy.playerSession().getUserId(), Context.MODE_PRIVATE)
                .getString(FIND_PEOPLE_ETAG_KEY, "");
        LogUtils.i(LOG_TAG, "valueETag:" + valueETag);

        HashMap<String, String > parameters = new HashMap<>();
        parameters.put("access_token", proxy.playerSession().getAccesskey());

        // Seconds since the epoch, by integer division; for example, 12345678 ms becomes "12345".
        String timestampSS = "" + System.currentTimeMillis() / 1000;
        parameters.put("timestamp", timestampSS);
        parameters.put("device_id", proxy.getDeviceId());

        // The sign covers the exact values placed in parameters, so any change to a parameter must
        // be made here too.
        String rawData = "access_token=" + proxy.playerSession().getAccesskey() +
                "&device_id=" + proxy.getDeviceId() +
                "&timestamp=" + timestampSS;

        LogUtils.i(LOG_TAG, "sign UP:" + new MD5().getMD5ofStr(rawData));
        // Locale.US keeps the lowercasing independent of the device locale.
        String sign = new MD5().getMD5ofStr(rawData).toLowerCase(Locale.US);
        LogUtils.i(LOG_TAG, "sign:" + sign);
        parameters.put("sign", sign);

        String url = ModulesManager.getLocalConfigManager().getGeneralUrl("friend").URL() + "/suggest/get";
        // The stored ETag goes with the GET request; the listener reports whether the content
        // changed along with the new ETag and body.
        serviceClient.getRequest(url, parameters, valueETag, new GPCDefaultRequestHeaders(),
                new ILegacyServiceClient.GetRequestWithETagListener() {
            @Override
            public void onFinished(GPCException exception, boolean beenUpdated, String ETag, String value) {
                LogUtils.i(LOG_TAG, "retETag:" + ETag);
                if (exception.isNone()) {
                    try {
                        LogUtils.i(LOG_TAG, "isSourceUpdate:" + beenUpdated);
                        // A fresh body and its ETag are committed together so the cache stays
                        // paired. Otherwise the cached body is used, and if nothing was cached, ""
                        // fails to parse and ends in the generic catch.
                        if (beenUpdated) {
                            SharedPreferences.Editor editor  = proxy.getContext()
                                    .getSharedPreferences(SOCIAL_CIRCLE_PREFS_PREFIX + proxy.playerSession().getUserId(), Context.MODE_PRIVATE).edit();
                            editor.putString(FIND_PEOPLE_ETAG_KEY, ETag);
                            editor.putString(FIND_PEOPLE_VALUE_KEY, value);
                            editor.commit();
                        } else {
                            value = proxy.getContext()
                                    .getSharedPreferences(SOCIAL_CIRCLE_PREFS_PREFIX + proxy.playerSession().getUserId(), Context.MODE_PRIVATE)
                                    .getString(FIND_PEOPLE_VALUE_KEY, "");
                        }
                        LogUtils.i(LOG_TAG, "ret:" + value);

                        JSONObject jObj = new JSONObject(value);

                        int ec = jObj.getJSONObject("error").getInt("code");
                        if (ec == 0) {
                            List<GPCSocialCircleSuggestion> result = new ArrayList<>();
                            // Only _version 1 is parsed; any other version reports success with an
                            // empty list.
                            if (jObj.getJSONObject("data").getInt("_version") == 1) {

                                JSONArray uList = jObj.getJSONObject("data").getJSONArray("suggest_list");
                                int len = uList.length();
                                for (int j = 0; j < len; j++) {
                                    JSONObject u = uList.getJSONObject(j);

                                    GPCSocialCircleSuggestion player = new GPCSocialCircleSuggestion();
                                    player.setUserId(u.getString("user_id"));

                                    List<GPCSocialCircleSuggestion.Connection> connections = new ArrayList<>();

                                    JSONArray cList = u.getJSONArray("connection");
                                    int cLen = cList.length();
                                    for (int i = 0; i < cLen; i++) {
                                        JSONObject oc = cList.getJSONObject(i);

                                        // Each connection gets a new GPCAcceptedNetwork with only
                                        // its name set from "type".
                                        GPCAcceptedNetwork network = new GPCAcceptedNetwork();
                                        network.name = oc.getString("type");

                                        connections.add(new GPCSocialCircleSuggestion.Connection(network, oc.getString("nickname")));
                                    }
                                    player.setConnections(connections);

                                    result.add(player);
                                }
                            }
                            listener.onFindingFinished(GPCException.noneException(), result);
                        } else {
                            // A non-zero server code is passed through as the integer argument.
                            listener.onFindingFinished(GPCExceptionUtils.instantiatedException("112007", "10", ec), null);
                        }
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "", e);
                        listener.onFindingFinished(GPCExceptionUtils.instantiatedException("112009", "10", ERROR_FIND_EXCEPTION), null);
                    }
                } else {
                    // Transport failures are remapped by toFindException.
                    listener.onFindingFinished(toFindException(exception), null);
                }
            }
        });

    }

    /**
     * <p>
     *     Asks for GPC's social circle to hold a list of users on an external social service that the
     *     currently logged in player might know.
     * </p>
     * @param network an external social service where the players could be coming from.
     * @param friends a list of accounts from the currently logged in player on an external social
                      service to be registered into GPC's social circle.
     * @param listener listener.
     */
    public void registerFriends(final GPCAcceptedNetwork network, final ArrayList<GPCAcceptedNetworkUser> friends, final GPCSocialCircleListener listener) {
        if (network == null || TextUtils.isEmpty(network.name)) {
            listener.onRegisteringFinished(GPCExceptionUtils.instantiatedException("112005", "10", ERROR_NETWORK_INVALID));
            return;
        }

        // IDs already recorded for this network are dropped. If every friend was sent before, or
        // friends is null, the result is empty and no request is made.
        final ArrayList<GPCAcceptedNetworkUser> filtered = filterNotUploaded(network.name, friends);
        if (filtered == null || filtered.size() == 0) {
            listener.onRegisteringFinished(GPCExceptionUtils.instantiatedException("112006", "10", ERROR_USERS_EMPTY));
            return;
        }

        HashMap<String, String > parameters = new HashMap<>();
        parameters.put("type", network.name);
        parameters.put("access_token", proxy.playerSession().getAccesskey());

        String timestampSS = "" + System.currentTimeMillis() / 1000;
        parameters.put("timestamp", timestampSS);
        parameters.put("device_id", proxy.getDeviceId());

        // The JSON is built once and reused for both the parameter and the sign, so the two stay
        // identical.
        String usersString = GPCAcceptedNetworkUser.convertArrayToJson(filtered);
        parameters.put("platform_friends", usersString);

        //sign
        String rawData = "access_token=" + proxy.playerSession().getAccesskey() +
                "&device_id=" + proxy.getDeviceId()+
                "&platform_friends=" + usersString +
                "&timestamp=" + timestampSS +
                "&type=" + network.name;

        LogUtils.i(LOG_TAG, "sign UP:" + new MD5().getMD5ofStr(rawData));
        String sign = new MD5().getMD5ofStr(rawData).toLowerCase(Locale.US);
        LogUtils.i(LOG_TAG, "sign:" + sign);
        parameters.put("sign", sign);

        String url = ModulesManager.getLocalConfigManager().getGeneralUrl("friend").URL() + "/platform_friend/add";
        serviceClient.postRequest(url, parameters, new GPCDefaultRequestHeaders(), new ILegacyServiceClient.GeneralRequestListener() {
            @Override
            public void onGeneralRequestFinished(GPCException exception, Integer responseCode, String responseContent) {
                if (exception.isNone()) {
                    try {
                        JSONObject jObj = new JSONObject(responseContent);

                        int ec = jObj.getJSONObject("error").getInt("code");
                        // IDs are recorded only on success, so after a failure the same friends
                        // are sent again on the next call.
                        if (ec == 0) {
                            markUploaded(filtered, network);
                            listener.onRegisteringFinished(GPCException.noneException());
                        } else {
                            listener.onRegisteringFinished(GPCExceptionUtils.instantiatedException("112001", "10", ERROR_REGISTER_FAILED));
                        }
                    } catch (Exception e) {
                        // A body that is not JSON, or that lacks error.code, ends here.
                        listener.onRegisteringFinished(GPCExceptionUtils.instantiatedException("112003", "10", ERROR_REGISTER_EXCEPTION));
                    }
                } else {
                    listener.onRegisteringFinished(toRegisterException(exception));
                }
            }
        });

    }

    public void setProxy(GPCSocialCircleCompatProxy p) {
        this.proxy = p;
    }

    /**
     * The code string is parsed as an integer; a non-numeric code leaves c at 0 and falls to the
     * default. For example, "5000" gives "112003"/"20", and the underlying exception is rebuilt
     * from the code rather than being the original object.
     */
    public final GPCException toRegisterException(GPCException exp) {
        GPCException e = GPCException.exception("" + exp.getCode());

        int c  = 0;
        try {
            c = Integer.valueOf(exp.getCode());
        } catch (Exception e1) {
            LogUtils.e(LOG_TAG, "", e1);
        }

        switch (c) {
            case 4000:
                return GPCException.exception("112002","32").underlyingException(e);
            case 5000:
                return GPCException.exception("112003","20").underlyingException(e);
            case 5001:
                return GPCException.exception("112003","20").underlyingException(e);
            case 6000:
                return GPCException.exception("112002","32").underlyingException(e);
            default:
                return GPCException.exception("112001","10").underlyingException(e);
        }
    }

    /**
     * Keeps users whose uniqueId is not recorded. Each user rereads preferences through
     * isUploaded, and an exception stops the loop and returns what was collected so far.
     */
    public final ArrayList<GPCAcceptedNetworkUser> filterNotUploaded(String network, ArrayList<GPCAcceptedNetworkUser> uses) {
        ArrayList<GPCAcceptedNetworkUser> result = new ArrayList<>();
        try {
            for (GPCAcceptedNetworkUser u : uses) {
                if (!isUploaded(network, u.uniqueId)) {
                    result.add(u);
                }
            }
        } catch (Exception ee) {
            LogUtils.e(LOG_TAG, "", ee);
        }
        return result;
    }

    /**
     * A missing entry reads as "[]". Any exception returns false, so that user counts as not yet
     * uploaded.
     */
    public final boolean isUploaded(String network, String uniqueId) {
        try {
            SharedPreferences pref =
                    proxy.getContext().getSharedPreferences(SOCIAL_CIRCLE_PREFS_PREFIX + proxy.playerSession().getUserId(), Context.MODE_PRIVATE);
            JSONArray uList = new JSONArray(pref.getString(LAST_UPLOAD_USERS_PREFIX + network, "[]"));
            int len = uList.length();
            for (int i = 0; i < len; i++) {
                if (uList.getString(i).equals(uniqueId)) {
                    return true;
                }
            }
        } catch (Exception ee) {
            LogUtils.e(LOG_TAG, "", ee);
        }
        return false;
    }

    /**
     * Appends every ID to the stored array without removing duplicates, so the list only grows. A
     * null or empty list changes nothing.
     */
    public final void markUploaded(ArrayList<GPCAcceptedNetworkUser> uses, GPCAcceptedNetwork network) {
        if (uses != null && uses.size() > 0) {
            try {
                SharedPreferences pref =
                        proxy.getContext().getSharedPreferences(SOCIAL_CIRCLE_PREFS_PREFIX + proxy.playerSession().getUserId(), Context.MODE_PRIVATE);
                JSONArray uList = new JSONArray(pref.getString(LAST_UPLOAD_USERS_PREFIX + network.name, "[]"));
                for (GPCAcceptedNetworkUser u : uses) {
                    uList.put(u.uniqueId);
                }
                pref.edit().putString(LAST_UPLOAD_USERS_PREFIX + network.name, uList.toString()).commit();
            } catch (Exception eee) {
                LogUtils.e(LOG_TAG, "", eee);
            }
        }
    }

    /**
     * Same mapping scheme as toRegisterException: 4000 and 6000 give "112008"/"32", 5000 and 5001
     * give "112009"/"20", and the rest, including non-numeric codes, give "112007"/"10".
     */
    public final GPCException toFindException(GPCException exp) {
        GPCException e = GPCException.exception("" + exp.getCode());

        int c  = 0;
        try {
            c = Integer.valueOf(exp.getCode());
        } catch (Exception e1) {
            LogUtils.e(LOG_TAG, "", e1);
        }

        switch (c) {
            case 4000:
                return GPCException.exception("112008","32").underlyingException(e);
            case 5000:
                return GPCException.exception("112009","20").underlyingException(e);
            case 5001:
                return GPCException.exception("112009","20").underlyingException(e);
            case 6000:
                return GPCException.exception("112008","32").underlyingException(e);
            default:
                return GPCException.exception("112007","10").underlyingException(e);
        }
    }
}
