/*
 * Keeps the per-rule server prefix lists that come from the app config's metadata, and hands out
 * URL builders that use them. At pre-init it registers one parser per rule type and subscribes to
 * the primary-app-config notification. Each notification runs every registered parser on the
 * metadata JSON, stores the results in serverListModels, and saves the gateway prefixes to local
 * storage under a game-id key. getServiceURLBuilder creates the gateway builder lazily from the
 * local API URLs plus the picked prefixes, while getApiGatewayCacheUrlBuilder builds a separate
 * builder from the saved links.
 */
package com.garbelix.sdk.service.helper.prefixengine;

import android.content.Context;
import android.text.TextUtils;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.notification.GPCNotificationCenter;
import com.garbelix.sdk.notification.bean.LoadedPrimaryAppConfigEvent;
import com.garbelix.sdk.service.helper.prefixengine.ag.APIGatewayCacheURLBuilder;
import com.garbelix.sdk.service.helper.prefixengine.ag.APIGatewayRuleParse;
import com.garbelix.sdk.service.helper.prefixengine.ag.APIGatewayURLBuilder;
import com.garbelix.sdk.utils.common.GPCServiceURLBuilder;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.sdk.utils.modules.familyurl.FamilyApisUrlMatcher;
import com.garbelix.util.LocalStorage;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ServiceURLBuilderManager implements com.garbelix.sdk.utils.modules.Module, GPCNotificationCenter.Observer {
    private static final String TAG = "ServiceURLBuilderManager";

    /**
     * Prefix of the storage key; the current game id is appended, so each game keeps its own link
     * list.
     */
    private static final String API_GATEWAY_LINKS_FROM_APPCONFIG_CACHE = "api_gateway_links_from_appconfig_cache_";
    private LocalStorage storage = new LocalStorage(ModulesManager.getContext(), "api_gateway_links.profile");

    /**
     * Keyed by rule type; a value may be null when the parser for that type found no usable rule
     * in the latest config.
     */
    private Map<RuleType, ServerListModel> serverListModels = new HashMap<>();
    /**
     * Gateway builder created on first use by getServiceURLBuilder and reused by every later call.
     */
    private GPCServiceURLBuilder serviceURLBuilderAG;
    /**
     * Filled in onPreInit with one parser per rule type; onNotification runs each entry against
     * the metadata.
     */
    private Map<RuleType, RuleParse> parses;

    /**
     * Joins the links with ';' and saves them under the game-specific key; a null or empty list
     * leaves any earlier saved value untouched.
     */
    private void storeApiGatewayLinks(List<String> links) {
        if(links == null || links.size() == 0){
            return;
        }

        String linksJoin = TextUtils.join(";", links);
        String gameId = GPCConfigurationManager.sharedInstance().configuration().getGameId();
        LogUtils.d(TAG, "storeApiGatewayLinks gameid:" + gameId);
        LogUtils.d(TAG, "storeApiGatewayLinks links:" + linksJoin);
        storage.writeString(API_GATEWAY_LINKS_FROM_APPCONFIG_CACHE + gameId, linksJoin);
    }

    /**
     * Reverses storeApiGatewayLinks, so a stored "a;b" becomes [a, b]. Returns an empty list when
     * nothing is stored for the current game id; a list from Arrays.asList is fixed-size, so
     * callers cannot add to it.
     */
    private List<String> restoreApiGatewayLinks() {
        List<String> list = new ArrayList<>();
        String gameId = GPCConfigurationManager.sharedInstance().configuration().getGameId();
        String linkString = storage.readString(API_GATEWAY_LINKS_FROM_APPCONFIG_CACHE + gameId);

        if(!TextUtils.isEmpty(linkString)){
            String[] urls = linkString.split(";");
            list = Arrays.asList(urls);
        }

        LogUtils.d(TAG, "restoreApiGatewayLinks gameid:" + gameId);
        LogUtils.d(TAG, "restoreApiGatewayLinks links:" + linkString);

        return list;
    }

    /**
     * Prefers links saved from an earlier app config and falls back to the API URLs from the local
     * config when none are saved. A new builder is made on every call.
     */
    public GPCServiceURLBuilder getApiGatewayCacheUrlBuilder() {
        List<String> list = restoreApiGatewayLinks();
        if(list == null || list.size() == 0){
            return new APIGatewayCacheURLBuilder(ModulesManager.getLocalConfigManager().getApisUrls());
        }else{
            return new APIGatewayCacheURLBuilder(new FamilyApisUrlMatcher(list));
        }
    }

    public Map<RuleType, RuleParse> getParses() {
        return parses;
    }

    public Map<RuleType, ServerListModel> getServerListModels() {
        return serverListModels;
    }

    /**
     * Every rule type goes to the gateway branch. The builder is built once and the prefixes
     * picked at that moment are copied in, so a later setPickPrefix or config notification does
     * not reach a builder that already exists. Because the one builder is shared, each call
     * replaces the path set by the previous caller.
     */
    public GPCServiceURLBuilder getServiceURLBuilder(GPCConfiguration configuration, RuleType ruleType, String path) {
        GPCServiceURLBuilder builderUsed;
        switch (ruleType) {
            case APIGATEWAY:
            default:
                if (serviceURLBuilderAG == null) {
                    serviceURLBuilderAG = new APIGatewayURLBuilder(ModulesManager.getLocalConfigManager().getApisUrls());
                    List<LinkInfo> prefixList = new ArrayList<>();
                    ServerListModel model;
                    // No model exists before the first config notification, in which case the
                    // builder starts with an empty prefix list.
                    if(serverListModels != null && (model = serverListModels.get(ruleType)) != null){
                        prefixList.addAll(model.getPickPrefix());
                    }

                    ((APIGatewayURLBuilder)serviceURLBuilderAG).setPrefixes(prefixList);
                }
                builderUsed = serviceURLBuilderAG;
                builderUsed.setPath(path);
                break;
        }
        return builderUsed;
    }

    public GPCServiceURLBuilder getServiceURLBuilderAG() {
        return serviceURLBuilderAG;
    }

    @Override
    public void onAsyncInit() {

    }

    @Override
    public void onDelayedInit() {

    }

    /**
     * Clears the models and unsubscribes, but the cached gateway builder and the parsers stay set.
     */
    @Override
    public void onDestroy() {
        serverListModels.clear();
        ModulesManager.notificationCenter().removeObserver("primary_app_config_notification", this);
    }

    @Override
    public void onGameIdChange(String gameID, String gameIDNext) {

    }

    @Override
    public void onInitFinish() {

    }

    /**
     * Ignores payloads that are not LoadedPrimaryAppConfigEvent or that carry empty metadata. Any
     * exception is logged and ends the update, so models already put during this pass stay and the
     * link store is skipped.
     */
    @Override
    public void onNotification(GPCNotification notification) {
        if (notification != null) {
            Object obj = notification.getObject();
            LoadedPrimaryAppConfigEvent config;
            if (!(obj instanceof LoadedPrimaryAppConfigEvent)) {
                LogUtils.e(TAG, "error type:" + obj);
                return;
            }

            config = (LoadedPrimaryAppConfigEvent) obj;
            String metaData = config.getPrimaryAppConfig().getMetaData();
            if (!TextUtils.isEmpty(metaData)) {
                try {
                    JSONObject obj1 = new JSONObject(metaData);
                    Iterator<RuleType> it = parses.keySet().iterator();
                    while (it.hasNext()) {
                        RuleType ruleType = it.next();
                        RuleParse ruleParse;
                        ruleParse = parses.get(ruleType);
                        ServerListModel serverListModel = ruleParse.parse(obj1);
                        if (serverListModel != null) {
                            LogUtils.i(TAG, "ServiceRule-mode:" + serverListModel.getSalRuleMode());
                        } else {
                            LogUtils.e(TAG, "type:" + ruleType + ", ServiceRule is null!");
                        }

                        // The result is stored even when null, so a config without a rule replaces
                        // the previous model for that type.
                        serverListModels.put(ruleType, serverListModel);
                    }

                    // The gateway parser is expected to return ServerListModelLinkImpl; a model of
                    // another type fails the cast and lands in the catch below.
                    ServerListModelLinkImpl serverListModel = (ServerListModelLinkImpl) serverListModels.get(RuleType.APIGATEWAY);
                    if(serverListModel != null){
                        List<LinkInfo> infos = serverListModel.getSal();
                        if(infos != null){
                            // Only each entry's getPrefix value is saved; the port given to
                            // LinkInfo is not part of the stored string.
                            List<String> links = new ArrayList<>();
                            for (LinkInfo linkInfo : infos) {
                                links.add(linkInfo.getPrefix());
                            }

                            storeApiGatewayLinks(links);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "", e);
                    return;
                }
            } else {
                return;
            }
        }

    }

    @Override
    public void onPreInit(Context context, GPCConfiguration configuration) {
        // Creates a fresh map on each pre-init, replacing anything set earlier through setParses.
        parses = new HashMap<>();
        parses.put(RuleType.APIGATEWAY, new APIGatewayRuleParse(context));
        ModulesManager.notificationCenter().addObserver("primary_app_config_notification", this);
    }

    @Override
    public void onSessionIdChange(String sessionID, String sessionIDNext) {

    }

    @Override
    public void onUserIdChange(String userID, String userIDNext) {

    }

    public void setParses(Map<RuleType, RuleParse> parses) {
        this.parses = parses;
    }

    /**
     * Does nothing when no model exists for the type, for example before the first config
     * notification.
     */
    public void setPickPrefix(RuleType ruleModelType, LinkInfo prefix) {
        if (serverListModels == null) {
            LogUtils.d(TAG, "setPickPrefix serverListModels is null.");
            return;
        }

        ServerListModel model = serverListModels.get(ruleModelType);
        if(model != null){
            model.setPickPrefix(prefix);
        }
    }

    public void setServerListModels(Map<RuleType, ServerListModel> serverListModels) {
        this.serverListModels = serverListModels;
    }

    public void setServiceURLBuilderAG(GPCServiceURLBuilder serviceURLBuilderAG) {
        this.serviceURLBuilderAG = serviceURLBuilderAG;
    }
}
