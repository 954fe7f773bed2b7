/*
 * Keeps one rule parser per RuleType and the server-list model each parser last produced, and
 * hands out one shared API-gateway URL builder seeded from those models. onPreInit registers the
 * API-gateway parser and subscribes to two notifications. Each notification carries a metadata
 * JSON string, which processMeteData runs through every registered parser, replacing the stored
 * model for that type. getServiceURLBuilder creates the gateway builder on its first call from the
 * model's picked prefixes, and afterwards only changes its path. onDestroy clears the models and
 * unsubscribes.
 */
package com.garbelix.operations.migrate.service.helper.prefixengine;

import android.content.Context;
import android.text.TextUtils;

import com.garbelix.operations.helper.GPCSyncConfigration;
import com.garbelix.operations.migrate.Configuration;
import com.garbelix.operations.migrate.notification.Notification;
import com.garbelix.operations.migrate.notification.NotificationCenter;
import com.garbelix.operations.migrate.notification.bean.LoadedPrimaryAppConfigEvent;
import com.garbelix.operations.migrate.service.helper.prefixengine.ag.APIGatewayRuleParse;
import com.garbelix.operations.migrate.service.helper.prefixengine.ag.APIGatewayURLBuilder;
import com.garbelix.operations.migrate.utils.Log;
import com.garbelix.operations.migrate.utils.common.ServiceURLBuilder;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Service URL Builder 引擎管理
 */
public class ServiceURLBuilderManager implements com.garbelix.operations.migrate.utils.modules.Module, NotificationCenter.Observer {
    private static final String TAG = "URLBuilderManager";

    /**
     * Created in onPreInit. processMeteData walks its keys inside its try block, so metadata
     * arriving while this is null ends in a logged NullPointerException and no model update.
     */
    private Map<RuleType, RuleParse> parses;
    /**
     * One entry per parser type, overwritten on every metadata update; the value can be null when
     * the parser found no rule.
     */
    private Map<RuleType, IServerListModel> serverListModels = new HashMap<RuleType, IServerListModel>();

    public Map<RuleType, RuleParse> getParses() {
        return parses;
    }

    public Map<RuleType, IServerListModel> getServerListModels() {
        return serverListModels;
    }

    /**
     * Once serviceURLBuilderAG exists, configuration and type are ignored and the same object is
     * returned with only its path replaced, so each call overwrites the path seen by earlier
     * callers. The prefix list is copied only at creation, so later models do not reach the
     * builder unless setServiceURLBuilderAG(null) clears it.
     */
    public ServiceURLBuilder getServiceURLBuilder(Configuration configuration, RuleType type, String path) {
        if (serviceURLBuilderAG != null) {

            serviceURLBuilderAG.setPath(path);
            return serviceURLBuilderAG;
        }

        // Base URLs come from the family URL manager. The prefix list below stays empty when there
        // is no model for the type, for example before any metadata notification has arrived.
        serviceURLBuilderAG = new APIGatewayURLBuilder(ModulesManager.getFamilyUrlManager().getApisUrls());
        List<LinkInfo> list = new ArrayList<LinkInfo>();
        if (serverListModels != null) {
            IServerListModel model = serverListModels.get(type);
            if (model != null) {
                list.addAll(model.getPickPrefix());
            }
        }
        serviceURLBuilderAG.setPrefixes(list);
        serviceURLBuilderAG.setPath(path);
        return serviceURLBuilderAG;
    }

    private ServiceURLBuilder serviceURLBuilderAG;
    private ServiceURLBuilder serviceURLBuilderPMS;
    private ServiceURLBuilder serviceURLBuilderUMS;

    public ServiceURLBuilder getServiceURLBuilderAG() {
        return serviceURLBuilderAG;
    }

    public ServiceURLBuilder getServiceURLBuilderPMS() {
        return serviceURLBuilderPMS;
    }

    public ServiceURLBuilder getServiceURLBuilderUMS() {
        return serviceURLBuilderUMS;
    }

    @Override
    public void onAsyncInit() {
    }

    @Override
    public void onInitFinish() {
    }

    @Override
    public void onDestroy() {
        // Only the models are dropped; the parsers and the cached gateway builder stay as they
        // are.
        serverListModels.clear();

        // These names must match the ones registered in onPreInit, or the observer stays
        // subscribed.
        ModulesManager.notificationCenter().removeObserver("primary_app_config_notification", this);
        ModulesManager.notificationCenter().removeObserver("GPC_APIGATEWAY_CONFIGRATION_SYNCHRONIZE_V1", this);
    }

    @Override
    public void onNotification(Notification notification) {
        Log.d(TAG, "onNotification");
        // A null notification is ignored, and names other than the two subscribed ones fall
        // through without effect.
        if (null == notification) {
            return;
        }
        final String name = notification.getName();
        if ("primary_app_config_notification".equals(name)) {
            // instanceof is also false for a null payload, so a notification without an object is
            // logged and dropped before the cast.
            if (!(notification.getObject() instanceof LoadedPrimaryAppConfigEvent)) {
                Log.e(TAG, "error type:"+notification.getObject());
                return;
            }
            LoadedPrimaryAppConfigEvent event = (LoadedPrimaryAppConfigEvent) (notification.getObject());
            // This path reads getMetaData and the sync path below reads getMetaConfig. Both feed
            // processMeteData, so whichever notification arrives last decides the stored models.
            processMeteData(event.getPrimaryAppConfig().getMetaData());
        }else if("GPC_APIGATEWAY_CONFIGRATION_SYNCHRONIZE_V1".equals(name)){
            if (!(notification.getObject() instanceof GPCSyncConfigration)) {
                Log.e(TAG, "error type:"+notification.getObject());
                return;
            }
            GPCSyncConfigration event = (GPCSyncConfigration) (notification.getObject());
            processMeteData(event.getMetaConfig());
        }
    }

    @Override
    public void onPreInit(Context context, Configuration configuration) {
        // A fresh map on each call. Only APIGATEWAY is registered, so processMeteData produces
        // models for that key alone.
        parses = new HashMap<RuleType, RuleParse>();
        parses.put(RuleType.APIGATEWAY, new APIGatewayRuleParse(context));

        // Subscribing after the parser map is filled means any notification handled from here on
        // finds a parser to run.
        ModulesManager.notificationCenter().addObserver("primary_app_config_notification", this);
        ModulesManager.notificationCenter().addObserver("GPC_APIGATEWAY_CONFIGRATION_SYNCHRONIZE_V1", this);
    }

    @Override
    public void onIGXIdChange(String oldIGXId, String newIGXId) {
    }

    @Override
    public void onGameIdChange(String oldGameId, String newGameId) {

    }

    @Override
    public void onSessionIdChange(String oldSessionId, String newSessionId) {

    }

    public void processMeteData(String metaData) {
        // Null or empty metadata leaves the current models untouched.
        if(!TextUtils.isEmpty(metaData)) {
            try {
                JSONObject jsonObject = new JSONObject(metaData);
                Iterator<RuleType> iterator = parses.keySet().iterator();
                while (iterator.hasNext()) {
                    RuleType type = iterator.next();
                    // Every parser receives the same parsed JSONObject. A null result is still
                    // stored below, which replaces any earlier model, so setPickPrefix and
                    // getServiceURLBuilder then find no model for that type.
                    IServerListModel model = parses.get(type).parse(jsonObject);
                    if(model != null) {
                        Log.i(TAG, "ServiceRule-mode:" + model.getSalRuleMode());
                    }else{
                        Log.e(TAG, "type:"+type+", ServiceRule is null!");
                    }
                    serverListModels.put(type, model);
                }
            } catch (Exception e) {
                // Malformed JSON or a parser failure ends the loop: types handled before the
                // failure keep their new models, and the rest keep their old ones.
                Log.e(TAG, "", e);
            }
        }
    }

    public void setParses(Map<RuleType, RuleParse> parses) {
        this.parses = parses;
    }

    /**
     * Affects only a model that already exists; an unknown type or a null model makes this a
     * no-op.
     */
    public void setPickPrefix(RuleType type, LinkInfo linkInfo) {
        if (null == serverListModels) {
            Log.d(TAG, "setPickPrefix serverListModels is null.");
            return;
        }
        IServerListModel model = serverListModels.get(type);
        if (model != null) {
            model.setPickPrefix(linkInfo);
        }
    }

    public void setServerListModels(Map<RuleType, IServerListModel> serverListModels) {
        this.serverListModels = serverListModels;
    }

    public void setServiceURLBuilderAG(ServiceURLBuilder serviceURLBuilderAG) {
        this.serviceURLBuilderAG = serviceURLBuilderAG;
    }

    public void setServiceURLBuilderPMS(ServiceURLBuilder serviceURLBuilderPMS) {
        this.serviceURLBuilderPMS = serviceURLBuilderPMS;
    }

    public void setServiceURLBuilderUMS(ServiceURLBuilder serviceURLBuilderUMS) {
        this.serviceURLBuilderUMS = serviceURLBuilderUMS;
    }
}
