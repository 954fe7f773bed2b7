/*
 * Builds a GET request for the payment hub's card list from the configured game id, the user id
 * and the platform id, sends it through the module service call, and answers the listener from the
 * request's finish callback. A transport failure, a refused answer and an unreadable body each
 * give an error with a null payload. Only a successful answer yields a LoadResult, and each of its
 * lists is empty when its array is absent.
 */
package com.garbelix.tsh.pay.flow.composing;

import com.garbelix.operations.migrate.bean.GeneralResponse;
import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.migrate.error.utils.ExceptionUtils;
import com.garbelix.operations.migrate.service.request.cgi.ServiceRequest;
import com.garbelix.operations.migrate.service.request.cgi.builder.ServiceRequestAGBuilder;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.tsh.pay.bean.GPCGameItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The card list of the payment hub ("/pay/hub/get_card_list") for the user and the platform:
 * "card_list" and "sub_card_list". "220101" when the hub refuses (its code underneath),
 * "220102" when no readable answer came.
 */
public class PaymentCardsLoader extends BasePaymentCardsLoader {
    private static final String TAG = "PaymentCardsLoader";

    private final String userId;
    private final String platformId;

    /**
     * The first argument is stored as the user id and sent as "user_id".
     */
    public PaymentCardsLoader(String publicKey, String platformId) {
        this.userId = publicKey;
        this.platformId = platformId;
    }

    @Override
    public void loadCards(final GPCPaymentCardsLoadedListener listener) {
        // The game id is read from the configuration on each load, not at construction.
        Map<String, String> params = new HashMap<>();
        params.put("game_id", ModulesManager.configuration().getGameId());
        params.put("user_id", userId);
        params.put("pay_method", platformId);
        ModulesManager.serviceFactory().getServiceCall().call(new ServiceRequestAGBuilder("/pay/hub/get_card_list")
                .parameters(params)
                .method(ServiceRequest.RequestMethod.GET)
                .requestFinishListener((exception, resultString) -> {
                    // Transport errors are checked first, so resultString is not parsed in that
                    // case; the network exception becomes the underlying cause of "220102".
                    if (exception.isOccurred()) {
                        listener.onPaymentCardsLoaded(ExceptionUtils.instantiatedException("220102", "10")
                                .underlyingException(exception), null);
                        return;
                    }
                    try {
                        GeneralResponse response = GeneralResponse.generator(resultString);
                        // The response parsed but reported failure, so no card data is read.
                        if (!response.isSuccess()) {
                            listener.onPaymentCardsLoaded(ExceptionUtils.instantiatedException("220101", "10")
                                    .underlyingException(response.createException()), null);
                            return;
                        }
                        JSONObject data = new JSONObject(response.getData());
                        listener.onPaymentCardsLoaded(GPCException.noneException(), new LoadResult(
                                items(data.optJSONArray("card_list")), items(data.optJSONArray("sub_card_list"))));
                    } catch (JSONException e) {
                        // Malformed data, or any card without an int "id", lands here; one bad
                        // card fails the whole list, and no underlying exception is attached.
                        LogUtils.e(TAG, "card list unreadable", e);
                        listener.onPaymentCardsLoaded(ExceptionUtils.instantiatedException("220102", "10"), null);
                    }
                }).build());
    }

    /**
     * A null array (key missing or not an array) gives an empty list; for example, data
     * {"card_list":[{"id":7}]} yields one game item and no sku items.
     */
    private static List<GPCGameItem> items(JSONArray cards) throws JSONException {
        List<GPCGameItem> items = new ArrayList<>();
        if (cards != null) {
            for (int i = 0; i < cards.length(); i++) {
                items.add(GPCGameItem.createFromJson(cards.getJSONObject(i)));
            }
        }
        return items;
    }
}
