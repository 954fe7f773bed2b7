package com.garbelix.operations.migrate.service.helper.prefixengine.ag;

import android.content.Context;
import android.text.TextUtils;

import com.garbelix.operations.migrate.service.helper.prefixengine.IServerListModel;
import com.garbelix.operations.migrate.service.helper.prefixengine.LinkInfo;
import com.garbelix.operations.migrate.service.helper.prefixengine.RuleParse;
import com.garbelix.operations.migrate.service.helper.prefixengine.SALRuleMode;
import com.garbelix.operations.migrate.service.helper.prefixengine.ServerListModelLinkImpl;
import com.garbelix.operations.migrate.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * APIGateway Rule 的解析实现
 */
public class APIGatewayRuleParse implements RuleParse {
    private static final String TAG = "APIGatewayRuleParse";
    private static final String APIGATEWAY_RULE_CONFIG_FILENAME = "OPS_apigateway_rule_config";
    /**
     * Passed to each model this parser creates.
     */
    private Context context;

    public APIGatewayRuleParse(Context context) {
        this.context = context;
    }

    @Override
    public IServerListModel parse(JSONObject jsonObject) {
        try {
            // isNull is true for a missing key as well as for a JSON null, so either case skips to
            // the final return of null.
            if (!jsonObject.isNull("apis")) {
                JSONObject apis = jsonObject.getJSONObject("apis");
                if (!apis.isNull("v1")) {
                    JSONObject v1 = apis.getJSONObject("v1");
                    ServerListModelLinkImpl model = new ServerListModelLinkImpl(context, APIGATEWAY_RULE_CONFIG_FILENAME);
                    List<LinkInfo> list = new ArrayList<LinkInfo>();
                    if (!v1.isNull("prefixes")) {
                        JSONArray prefixes = v1.getJSONArray("prefixes");
                        for(int i = 0; i< prefixes.length(); i++){
                            // An element that is not an array throws here, outside the per-item
                            // try, so the outer catch makes the whole parse return null.
                            JSONArray prefix_item = prefixes.getJSONArray(i);

                            try {
                                // Items with fewer than three elements are skipped, and elements
                                // after the third are ignored.
                                if (prefix_item != null && prefix_item.length() >= 3) {
                                    StringBuilder builder = new StringBuilder();
                                    int protocol = prefix_item.getInt(0);
                                    String domain = prefix_item.getString(1);
                                    int weight = prefix_item.getInt(2);
                                    if (protocol == 1) {
                                        builder.append("https://");
                                    } else {
                                        builder.append("http://");
                                    }
                                    builder.append(domain);

                                    list.add(new LinkInfo(builder.toString(), weight));
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "", e);
                            }
                        }
                    }
                    // Set even when the list is empty, so a v1 without prefixes still yields a
                    // model, one with no links.
                    model.setSal(list);
                    String mode = null;
                    if (v1.has("mode")) {
                        mode = v1.getString("mode");
                    }
                    // Mode values other than "general" and "pick-over" leave the model's mode
                    // unset here.
                    if (!TextUtils.isEmpty(mode)) {
                        if ("general".equals(mode)) {
                            model.setSalRuleMode(SALRuleMode.GENERAL);
                        }

                        if ("pick-over".equals(mode)) {
                            model.setSalRuleMode(SALRuleMode.PICK_OVER);
                        }
                    }

                    String updatedAt = null;
                    // updated_at is read from the apis object, not from v1.
                    if (apis.has("updated_at")) {
                        updatedAt = apis.getString("updated_at");
                    }

                    if (!TextUtils.isEmpty(updatedAt)) {
                        model.setUpdatedAt(updatedAt);
                    }
                    Log.d(TAG, "apigateway-rule:" + model);
                    return model;
                }
            }
        } catch (JSONException e) {
            // Only JSONException is caught; other runtime exceptions propagate to the caller,
            // which in processMeteData catches Exception.
            Log.e(TAG, "", e);
            return null;
        }
        return null;
    }
}
