/*
 * Turns the "apis" section of app config metadata into a gateway server list model. It reads
 * apis.v1.prefixes as an array of [ssl, host, port] triples, along with apis.v1.mode and
 * apis.updated_at. It returns null when apis or v1 is absent or when the JSON shape does not
 * match.
 */
package com.garbelix.sdk.service.helper.prefixengine.ag;

import android.content.Context;
import android.text.TextUtils;

import com.garbelix.sdk.service.helper.prefixengine.LinkInfo;
import com.garbelix.sdk.service.helper.prefixengine.RuleParse;
import com.garbelix.sdk.service.helper.prefixengine.SALRuleMode;
import com.garbelix.sdk.service.helper.prefixengine.ServerListModel;
import com.garbelix.sdk.service.helper.prefixengine.ServerListModelLinkImpl;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIGatewayRuleParse implements RuleParse {
    private static final String TAG = "APIGatewayRuleParse";

    /**
     * Name handed to ServerListModelLinkImpl together with the context.
     */
    private static final String APIGATEWAY_RULE_CONFIG_FILENAME = "apigateway_rule_config";

    private Context context;

    public APIGatewayRuleParse(Context context) {
        this.context = context;
    }

    /**
     * obj must not be null; a missing or JSON-null "apis" key gives null.
     */
    @Override
    public ServerListModel parse(JSONObject obj) {
        if (obj.isNull("apis")) {
            return null;
        }
        JSONObject apis;
        try {
            apis = obj.getJSONObject("apis");
            JSONObject v1;
            if (!apis.isNull("v1")) {
                v1 = apis.getJSONObject("v1");
                ServerListModelLinkImpl salModel = new ServerListModelLinkImpl(context, APIGATEWAY_RULE_CONFIG_FILENAME);
                List<LinkInfo> sal = new ArrayList<>();
                if (!v1.isNull("prefixes")) {
                    JSONArray prefixes = v1.getJSONArray("prefixes");
                    // An element that is not an array makes getJSONArray throw outside the inner
                    // try, so the outer catch returns null for the whole rule.
                    for (int i = 0; i < prefixes.length(); i++) {
                        JSONArray prefix = prefixes.getJSONArray(i);
                        try {
                            if (prefix != null && prefix.length() >= 3) {
                                String host = null;
                                int port = -1;
                                StringBuilder sb = new StringBuilder();
                                int ssl = prefix.getInt(0);
                                host = prefix.getString(1);
                                port = prefix.getInt(2);
                                if (ssl == 1) {
                                    sb.append("https" + "://");
                                } else {
                                    sb.append("http" + "://");
                                }
                                sb.append(host);
                                sal.add(new LinkInfo(sb.toString(), port));
                            }
                        } catch (Exception e) {
                            // A malformed entry, such as a port that is not a number, is logged
                            // and skipped while the other entries are kept.
                            LogUtils.e(TAG, "", e);
                        }
                    }
                }
                // Set even when empty, so a v1 without prefixes still yields a model with no
                // links.
                salModel.setSal(sal);

                String mode = null;
                if (v1.has("mode")) {
                    mode = v1.getString("mode");
                }

                // Only "general" and "pick-over" are recognised; any other value leaves the
                // model's default mode.
                if (!TextUtils.isEmpty(mode)) {
                    if ("general".equals(mode)) {
                        salModel.setSalRuleMode(SALRuleMode.GENERAL);
                    }
                    if ("pick-over".equals(mode)) {
                        salModel.setSalRuleMode(SALRuleMode.PICK_OVER);
                    }
                }

                String updatedAt = null;
                // updated_at is read from apis, not from v1.
                if (apis.has("updated_at")) {
                    updatedAt = apis.getString("updated_at");
                }

                if (!TextUtils.isEmpty(updatedAt)) {
                    salModel.setUpdatedAt(updatedAt);
                }

                LogUtils.d(TAG, "apigateway-rule:" + salModel);
                return salModel;
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "", e);
        }
        return null;
    }

}
