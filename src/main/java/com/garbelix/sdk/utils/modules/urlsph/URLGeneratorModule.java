/*
 * Builds a payment QR-code web URL whose query parameters come from a template delivered in the
 * primary app configuration. An observer, registered in onPreInit and removed in onDestroy, parses
 * the configuration's metadata JSON and stores that template. getPaymentQrcodeWebURL asks a chain
 * of placeholder resolvers to turn each placeholder name in the template into a key/value pair,
 * with global session and game values first and trade values second. It then appends the pairs to
 * the template's URL. Until a template has been stored, the method reports an empty string.
 */
package com.garbelix.sdk.utils.modules.urlsph;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.GPCIdsManager;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.account.ssotoken.GPCSSOTokenCompatProxy;
import com.garbelix.sdk.account.ssotoken.GPCSSOTokenDefaultCompatProxy;
import com.garbelix.sdk.account.ssotoken.GPCSSOTokenException;
import com.garbelix.sdk.bean.GPCPrimaryAppConfig;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.notification.GPCNotificationCenter;
import com.garbelix.sdk.notification.bean.LoadedPrimaryAppConfigEvent;
import com.garbelix.sdk.utils.modules.Module;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class URLGeneratorModule implements Module {
    private static final String TAG = "URLGeneratorModule";

    /**
     * Set only by the observer when the metadata contains urls_ph.payment_qrcode_web; a later
     * configuration that lacks that entry, or fails to parse, leaves the previous template in
     * place.
     */
    private URLPlaceholderItem paymentQrcodeWebItem = null;

    /**
     * Handles the primary app configuration event and extracts the payment QR-code template from
     * its metadata.
     */
    private final GPCNotificationCenter.Observer observer = new GPCNotificationCenter.Observer() {
        @Override
        public void onNotification(GPCNotification notification) {

            // Notifications carrying any other object type are ignored.
            if( notification != null &&
                    notification.getObject() != null &&
                    notification.getObject() instanceof LoadedPrimaryAppConfigEvent ) {

                LoadedPrimaryAppConfigEvent event = (LoadedPrimaryAppConfigEvent)notification.getObject();

                LogUtils.d(TAG, "rec Primary AppConfig notify.");

                GPCPrimaryAppConfig appConfig = event.getPrimaryAppConfig();

                if( appConfig == null ) {
                    LogUtils.e(TAG, "appConfig is null");
                    return;
                }

                String metaData = appConfig.getMetaData();
                try {
                    JSONObject metaDataObject = new JSONObject(metaData);

                    // isNull is true both when the key is absent and when it holds JSON null, so
                    // either case stops here.
                    if( metaDataObject.isNull("urls_ph") ) {
                        LogUtils.e(TAG, "urls_ph is null");
                        return;
                    }

                    JSONObject urlPh = metaDataObject.getJSONObject("urls_ph");

                    if( !urlPh.isNull("payment_qrcode_web") ) {
                        JSONObject placeHolderItem = urlPh.getJSONObject("payment_qrcode_web");

                        paymentQrcodeWebItem = URLPlaceholderItem.createFromJson(placeHolderItem);
                    }

                } catch (Exception e) {
                    // Malformed metadata JSON, a urls_ph value that is not an object, or a failure
                    // inside createFromJson is only logged.
                    LogUtils.e(TAG, "", e);
                }

            }
        }
    };

    @Override
    public void onPreInit(Context context, GPCConfiguration configuration) {
        // The observer is a single final instance so that onDestroy can remove exactly the object
        // registered here under the same notification name.
        ModulesManager.notificationCenter().addObserver("primary_app_config_notification", observer);
    }

    @Override
    public void onAsyncInit() {

    }

    @Override
    public void onInitFinish() {

    }

    @Override
    public void onDelayedInit() {

    }

    @Override
    public void onUserIdChange(String oldUserId, String newUserId) {

    }

    @Override
    public void onGameIdChange(String oldGameId, String newGameId) {

    }

    @Override
    public void onSessionIdChange(String oldSessionId, String newSessionId) {

    }

    @Override
    public void onDestroy() {
        ModulesManager.notificationCenter().removeObserver("primary_app_config_notification", observer);
    }

    public void getPaymentQrcodeWebURL(String tradeType,
                                       String pcId,
                                       String currency,
                                       String payload,
                                       final OnGetReqeustURLResult callback) {

        // Without a template the callback still fires, synchronously, with an empty string instead
        // of a URL.
        if( paymentQrcodeWebItem == null ) {
            callback.OnComplete("");
            return;
        }

        // The chain is GlobalPlaceHolder then TradePlaceHolder, so global pairs come first in the
        // query. For template params ["GPC_USER_ID", "TRADE_TYPE"] with user "42" and trade type
        // "A", the global resolver yields user_id=42 and drops TRADE_TYPE. The trade resolver
        // yields trade_type=A and drops GPC_USER_ID, giving "?user_id=42&trade_type=A" on the
        // template URL.
        GlobalPlaceHolder globalPlaceHolder = new GlobalPlaceHolder(
                new TradePlaceHolder(tradeType, pcId, currency, payload, null));

        globalPlaceHolder.resolveAll(paymentQrcodeWebItem, new ParamsCallback() {
            @Override
            public void onParams(List<Pair<String, String>> params) {

                // Starts from the template URL, so any query it already carries is kept and the
                // new parameters are appended after it.
                Uri.Builder builder = Uri.parse(paymentQrcodeWebItem.getUrl()).buildUpon();
                if( params != null && params.size() != 0) {
                    for(Pair<String, String> item : params) {

                        if( item != null ) {
                            // appendQueryParameter encodes both key and value; a placeholder
                            // listed twice in the template produces a repeated parameter.
                            builder.appendQueryParameter(item.first, item.second);
                        }
                    }
                }


                callback.OnComplete(builder.build().toString());
            }
        });
    }

    /**
     * Resolves the four trade placeholder names to fixed query keys using the values given to the
     * constructor; any other name yields null, which resolveAll discards.
     */
    public static class TradePlaceHolder extends URLPlaceHolder {

        public String tradeType;
        public String pcId;
        public String currency;
        public String payload;

        public TradePlaceHolder(String tradeType, String pcId, String currency, String payload, URLPlaceHolder next) {
            super(next);

            this.tradeType = tradeType;
            this.pcId = pcId;
            this.currency = currency;
            this.payload = payload;
        }

        @Override
        public void resolve(String placeHolder, OnResult onResult) {
            // A null placeholder name makes the String switch throw a NullPointerException, which
            // resolveAll catches and logs before moving on to the next name.
            switch (placeHolder) {
                case "TRADE_TYPE":
                    onResult.OnComplete(new Pair<>("trade_type", tradeType));
                    return ;
                case "PC_ID":
                    onResult.OnComplete(new Pair<>("pc_id", pcId));
                    return ;
                case "CURRENCY":
                    onResult.OnComplete(new Pair<>("currency", currency));
                    return ;
                case "PAYLOAD":
                    onResult.OnComplete(new Pair<>("payload", payload));
                    return ;
                default:
                    break;
            }

            onResult.OnComplete(null);
        }

    }

    /**
     * Resolves placeholder names that refer to the current session, device, configured game and
     * character, reading each value at the moment it is resolved, not at construction.
     */
    public static class GlobalPlaceHolder extends URLPlaceHolder {

        public GlobalPlaceHolder(URLPlaceHolder next) {
            super(next);
        }

        @Override
        public void resolve(String placeHolder, OnResult onResult) {
            switch (placeHolder) {
                case "GPC_USER_ID":
                    onResult.OnComplete(new Pair<>("user_id", getUserId()));
                    return ;
                case "GPC_UIID":
                    onResult.OnComplete(new Pair<>("uiid", getGlobalUIID()));
                    return ;
                case "GPC_UDID":
                    onResult.OnComplete(new Pair<>("udid", getDeviceID()));
                    return ;
                // The token comes through the SSO proxy's listener instead of a direct return
                // value; resolveSSOToken reports a pair with an empty token when none is
                // available.
                case "GPC_SSO_TOKEN":
                    resolveSSOToken(onResult);
                    return ;
                case "GPC_ACCESS_KEY":
                    onResult.OnComplete(new Pair<>("access_key", getAccessKey()));
                    return ;
                case "GPC_SERVER_ID":
                    onResult.OnComplete(new Pair<>("server_id", getServerId()));
                    return ;
                case "GPC_CHAR_ID":
                    onResult.OnComplete(new Pair<>("char_id", getCharId()));
                    return ;
                case "GPC_GAME_ID":
                    onResult.OnComplete(new Pair<>("game_id", getGameId()));
                    return ;
                default:
                    break;
            }

            onResult.OnComplete(null);
        }

        public void resolveSSOToken(final OnResult onResult) {

            GPCSSOTokenCompatProxy compatProxy = new GPCSSOTokenDefaultCompatProxy();

            compatProxy.getSSOTokenForWeb(new GPCSSOTokenCompatProxy.GPCGetWebSSOTokenListener() {
                @Override
                public void onComplete(GPCSSOTokenException exception, String ssoToken) {

                    // The exception argument is not inspected; a missing token becomes an empty
                    // sso_token value, so the key still appears in the URL.
                    if( ssoToken != null ) {
                        onResult.OnComplete(new Pair<>("sso_token", ssoToken));

                    } else {
                        onResult.OnComplete(new Pair<>("sso_token", ""));
                    }
                }
            });
        }

        /**
         * Returns "" when there is no current session or its user id is null or empty, so the
         * parameter is still sent, with an empty value.
         */
        public String getUserId() {
            if( GPCSessionManager.sharedInstance().currentSession() != null &&
                    !TextUtils.isEmpty(GPCSessionManager.sharedInstance().currentSession().getUserId()) ) {
                return GPCSessionManager.sharedInstance().currentSession().getUserId();
            }

            return "";
        }

        private String getGlobalUIID() {
            return GPCIdsManager.sharedInstance().getUIID();
        }

        private String getDeviceID() {
            // guest device id
            return ModulesManager.dataCenterModule().getGuestDeviceId();
        }

        public String getAccessKey() {
            if( GPCSessionManager.sharedInstance().currentSession() != null &&
                    !TextUtils.isEmpty(GPCSessionManager.sharedInstance().currentSession().getAccesskey()) ) {
                return GPCSessionManager.sharedInstance().currentSession().getAccesskey();
            }

            return "";
        }

        /**
         * Configuration, game delegate and server info are each checked for null; if any is
         * missing the server id is "".
         */
        public String getServerId() {
            if( GPCConfigurationManager.sharedInstance().configuration() != null &&
                    GPCConfigurationManager.sharedInstance().configuration().getGameDelegate() != null &&
                    GPCConfigurationManager.sharedInstance().configuration().getGameDelegate().getServerInfo() != null) {
                // Concatenating with "" turns whatever type getServerId returns into text, e.g. a
                // numeric id 7 becomes "7".
                return "" + GPCConfigurationManager.sharedInstance().configuration().getGameDelegate().getServerInfo().getServerId();
            }

            return "";
        }

        public String getCharId() {

            if( GPCConfigurationManager.sharedInstance().configuration() != null &&
                    GPCConfigurationManager.sharedInstance().configuration().getGameDelegate() != null &&
                    GPCConfigurationManager.sharedInstance().configuration().getGameDelegate().getCharacter() != null) {

                // A null or empty character id is normalized to "".
                if( TextUtils.isEmpty(GPCConfigurationManager.sharedInstance().configuration().getGameDelegate().getCharacter().getCharId()) ) {
                    return "";
                }

                return GPCConfigurationManager.sharedInstance().configuration().getGameDelegate().getCharacter().getCharId();
            }

            return "";
        }

        /**
         * Returns the configured game id, with a null or empty id normalized to "".
         */
        public String getGameId() {
            if( TextUtils.isEmpty(GPCConfigurationManager.sharedInstance().configuration().getGameId()) ) {
                return "";
            }

            return GPCConfigurationManager.sharedInstance().configuration().getGameId();
        }
    }

    public static abstract class URLPlaceHolder {

        /**
         * Next resolver in the chain, or null at its end; resolveAll recurses into it after making
         * its own resolve calls.
         */
        public URLPlaceHolder next;

        public URLPlaceHolder(URLPlaceHolder next) {
            this.next = next;
        }

        public abstract void resolve(String placeHolder, OnResult onResult);

        /**
         * Every placeholder name in the template is offered to every resolver in the chain. A
         * resolver that does not recognize a name reports null, and that result is skipped. The
         * callback receives one list, holding this resolver's pairs followed by those from the
         * rest of the chain.
         */
        public void resolveAll(URLPlaceholderItem items, final ParamsCallback callback) {

            final List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

            // only results delivered before resolve/resolveAll return are collected
            for(String item : items.getParams()) {

                try {
                    // An exception thrown while resolving one name is logged and the loop
                    // continues with the remaining names.
                    resolve(item, new OnResult() {

                        @Override
                        public void OnComplete(Pair<String, String> param) {
                            if( param != null ) {
                                params.add(param);
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.e(TAG, "", e);
                }
            }

            // A failure further down the chain is logged, so the callback below still runs with
            // whatever pairs were collected up to that point.
            try {
                if( next != null ) {
                    next.resolveAll(items, new ParamsCallback() {

                        @Override
                        public void onParams(List<Pair<String, String>> nextParams) {
                            if( nextParams != null ) {
                                params.addAll(nextParams);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "", e);
            }
            callback.onParams(params);
        }

        /**
         * Reports one resolved key/value pair, or null when the resolver does not handle the name.
         */
        public interface OnResult {
            void OnComplete(Pair<String, String> param);
        }

    }

    /**
     * Receives the key/value pairs collected across the whole resolver chain, in chain order.
     */
    public interface ParamsCallback {
        void onParams(List<Pair<String, String>> params);
    }
}
