package com.garbelix.sdk.payment.bean;

import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.util.LogUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload the payment gateway receives with a store purchase, as JSON text.
 */
public class GPCGatewayPayload {
    private static final String TAG = "GPCGatewayPayload";

    /**
     * {"game_id", "order_type" ("1" normal, "5" fraud repayment), "repay_user_id" (only for a repayment),
     * "cha_id", "server_id", and the game's own values}. A null payload leaves out the character, server and
     * values.
     */
    public static String generateInAppItemPayload(String gameId, GPCSDKConstant.OrderType orderType, String repayUserId,
                                                  GPCPaymentPayload payload) {
        JSONObject json = new JSONObject();
        try {
            if (payload != null) {
                // The game's values go in first, so "cha_id", "server_id", "game_id" and
                // "order_type", put afterwards, replace any value under the same key.
                for (Map.Entry<String, String> entry : payload.getVaules().entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
                json.put("cha_id", payload.getChaId());
                json.put("server_id", payload.getServerId());
            }
            json.put("game_id", gameId);
            // orderType must not be null; only JSONException is caught here.
            json.put("order_type", orderType.getValue());
            // A null or empty repay user id leaves the key out.
            if (repayUserId != null && !repayUserId.isEmpty()) {
                json.put("repay_user_id", repayUserId);
            }
        } catch (JSONException e) {
            // A put that fails is logged, and the keys put before it are still returned.
            LogUtils.e(TAG, "", e);
        }
        return json.toString();
    }
}
