/*
 * Looks up the platform user IDs linked to a batch of account IDs on one external network by
 * sending a single POST request. Both find overloads lead into requestRelationships, which checks
 * the session and builds the parameters from the session, the shared game configuration and the
 * network name. It then sends the request through GPCSDKServiceCall. The request's finish listener
 * turns a transport failure, a non-zero shortErrCode or a JSON error into an exception with a null
 * list. On success it reports one GPCAccountRelationship per key of result."0".
 */
package com.garbelix.sdk.account.socialcircle;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.account.GPCSession;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.error.utils.GPCExceptionUtils;
import com.garbelix.sdk.service.request.cgi.GPCServiceRequest;
import com.garbelix.sdk.service.request.cgi.builder.GPCServiceRequestUMSBuilder;
import com.garbelix.sdk.service.request.prefixe.GPCSDKServiceCall;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *     Instances of this class are used to find relationships between a currently
 *     logged in player's accounts and accounts configured with an specific external
 *     social media service.
 * </p>
 */
public class GPCAccountRelationshipFinder {

    public static final String LOG_TAG = "RelationshipFinder";

    /**
     * <p>
     *     Interface provided to know when a {@code GPCAccountRelationshipFinder} finished
     *     finding relationships.
     * </p>
     */
    public interface GPCAccountRelationshipFinderListener {
        /**
         * <p>
         *     Invoked when the finder finished finding relationships. {@code relationships} is
         *     {@code null} if finding failed.
         * </p>
         * @param exception  exception
         * @param relationships list of relationships found.
         */
        void onFindingFinished(GPCException exception, List<GPCAccountRelationship> relationships);
    }

    /**
     * Public mutable fields that requestRelationships reads on every call, so reassigning them
     * changes the next request. The network must be non-null, since its name is read without a
     * check.
     */
    public GPCSession session;
    public GPCAcceptedNetwork network;

    /**
     * Instantiate an Account Relationship Finder.
     * @param session logged in player's session.
     * @param network network
     */
    public GPCAccountRelationshipFinder(GPCSession session, GPCAcceptedNetwork network) {
        this.session = session;
        this.network = network;
    }

    /**
     * Find one relationship.
     * @param accountId Unique identification of a player's account being used by an external service to
     *                  uniquely identify it
     * @param listener listener
     */
    public void find(String accountId, final GPCAccountRelationshipFinderListener listener) {
        // The single ID becomes b_key as is; on this path the only validation is the session check
        // in requestRelationships.
        requestRelationships(accountId, listener);
    }

    /**
     * Find several relationships.
     * @param accountIds A string list containing Unique identification of a player's account being
     *                   used by an external service to uniquely identify it
     * @param listener listener
     */
    public void find(List<String> accountIds, final GPCAccountRelationshipFinderListener listener){
        // A null or empty list reports the same error as a missing session, with a null list, and
        // sends no request.
        if(accountIds == null || accountIds.size() == 0) {
            listener.onFindingFinished(GPCExceptionUtils.instantiatedException("111119", "20", 301),null);
            return;
        }
        // Joins the IDs as a comma list: ["a","b"] builds "a,b," and the trailing comma is then
        // dropped, giving "a,b". The size check above guarantees at least one comma to delete.
        StringBuilder  stringBuilder = new StringBuilder("");
        for(String name : accountIds){
            stringBuilder.append(name).append(",");
        }
        stringBuilder.deleteCharAt(stringBuilder.length()-1);
        requestRelationships(stringBuilder.toString(), listener);
    }

    public final void requestRelationships(String ids, final GPCAccountRelationshipFinderListener listener){
        // Without a login type or access key, the listener gets an error with a null list and no
        // request is made.
        if (session == null || session.getLoginType() == null || session.getAccesskey() == null) {
            listener.onFindingFinished(GPCExceptionUtils.instantiatedException("111119", "20", 301),null);
            return;
        }

        String type = network.name;

        HashMap<String, String > parameters = new HashMap<>();
        parameters.put("access_key", session.getAccesskey());
        // The game ID comes from the shared configuration at call time, not at construction.
        parameters.put("m_game_id", GPCConfigurationManager.sharedInstance().configuration().getGameId());
        parameters.put("s_type", type);
        parameters.put("b_key", ids);

        // The endpoint path carries short_code=1 as a query argument, while the other values go in
        // the POST parameters map.
        GPCServiceRequest.Builder builder = new GPCServiceRequestUMSBuilder("/public/GetMIDBy3rdIdBatch?short_code=1")
                .heads(null)
                .parameters(parameters)
                .method(GPCServiceRequest.RequestMethod.POST)
                .requestFinishListener(new GPCServiceRequest.GPCServiceRequestFinishListener() {
                    @Override
                    public void onFinished(GPCException ex, String rsp, GPCServiceRequest.ResponseExtraData extraData) {
                        // A transport failure is logged with the raw response and remapped through
                        // toFinderException before reaching the listener.
                        if(ex.isOccurred()) {
                            LogUtils.w(LOG_TAG, "find thirdPlatformAccountIds request failed: " + rsp);
                            listener.onFindingFinished(toFinderException(ex), null);
                            return;
                        }
                        LogUtils.i(LOG_TAG, "find thirdPlatformAccountIds request : " + rsp);
                        try {
                            JSONObject jObj = new JSONObject(rsp);
                            // getString throws JSONException when shortErrCode is absent, which
                            // lands in the catch below.
                            String shortErrCode = jObj.getString("shortErrCode");
                            LogUtils.i(LOG_TAG, "shortErrCode:" + shortErrCode);

                            int ecode = com.garbelix.util.safelang.Integer.parseIntSafety(shortErrCode);
                            // Only code 0 counts as success; any other value is passed on as the
                            // integer argument of the error.
                            if (ecode == 0) {
                                List<GPCAccountRelationship> array = new ArrayList<>();
                                JSONObject list = new JSONObject(rsp).getJSONObject("result").getJSONObject("0");
                                Iterator<String> keys = list.keys();
                                while(keys.hasNext()) {
                                    String key = keys.next();
                                    // The user ID is read by the relationship's
                                    // getRelationshipId(), not by the raw key, so that ID must
                                    // name a key present in result."0" or getString throws. An
                                    // empty object yields a successful empty list.
                                    GPCAccountRelationship relationship = GPCAccountRelationship.relationship(network, key);
                                    String userId = list.getString(relationship.getRelationshipId());
                                    relationship.setUserId(userId);
                                    array.add(relationship);
                                }

                                listener.onFindingFinished(GPCException.noneException(), array);
                            } else {
                                listener.onFindingFinished(GPCExceptionUtils.instantiatedException("111114", "20", ecode),null);
                            }
                        } catch (JSONException e) {
                            // Only JSONException is caught here; both logging calls record the
                            // same exception before the listener is told.
                            LogUtils.e(LOG_TAG, "find thirdPlatformAccountIds JSONException: " + e.getMessage(), e);
                            LogUtils.e("", "", e);
                            listener.onFindingFinished(GPCExceptionUtils.instantiatedException("111113", "20", 301),null);
                        }
                    }
                });

        GPCSDKServiceCall finder = new GPCSDKServiceCall();
        finder.call(builder.build());
    }

    /**
     * Keeps the original code as the underlying exception and picks the outer code from the
     * integer code. 4000 and 6000 give "111702"/"32", 5000 and 5001 give "111703"/"20", and
     * anything else gives "111701"/"10". For example, code 5001 returns "111703" wrapping a new
     * exception built from "5001".
     */
    public final GPCException toFinderException(GPCException exception) {
        GPCException e = GPCException.exception(exception.getCode());

        int c = exception.getCodeInteger();
        switch (c) {
            case 4000:
                return GPCException.exception("111702","32").underlyingException(e);
            case 5000:
                return GPCException.exception("111703","20").underlyingException(e);
            case 5001:
                return GPCException.exception("111703","20").underlyingException(e);
            case 6000:
                return GPCException.exception("111702","32").underlyingException(e);
            default:
                return GPCException.exception("111701","10").underlyingException(e);
        }
    }
}
