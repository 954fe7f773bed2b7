package com.garbelix.operations;

import android.app.Activity;
import android.app.Application;

import com.garbelix.i18n.I18NHelper;
import com.garbelix.livechat.LiveChat;
import com.garbelix.livechat.extended.LiveChatImpl;
import com.garbelix.operations.base.CompatProxyManager;
import com.garbelix.operations.base.OperationsSDKBaseModule;
import com.garbelix.operations.compact.OperationsCompatProxy;
import com.garbelix.operations.migrate.Configuration;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.operations.notification.NotificationConfig;
import com.garbelix.operations.utils.EventHub;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.operations.utils.OPSToastUtils;
import com.garbelix.tsh.TSHybrid;
import com.garbelix.tsh.extended.TSHybridImpl;
import com.garbelix.webapp.extended.WebApp;

import java.util.Map;

import org.json.JSONObject;

/**
 * The operations SDK (customer service): the ticket panel, the live chat and the other web apps,
 * for the game and the player it is initialized with.
 */
public class OperationsSDK {
    private static final String TAG = "OperationsSDK";
    /**
     * The single instance is created eagerly; all of its modules share the one WebApp below.
     */
    private static final OperationsSDK INSTANCE = new OperationsSDK();

    /**
     * The ticket service and the live chat are both built on this WebApp, and GameCommunity and
     * PrimeMembership open their pages through it too.
     */
    private final WebApp webApp = new WebApp();
    private final TSHybridImpl ticketService = new TSHybridImpl(webApp);
    private final LiveChatImpl liveChat = new LiveChatImpl(webApp);
    private final GameCommunity gameCommunity = new GameCommunity();
    private final PrimeMembership primeMembership = new PrimeMembership();

    public static OperationsSDK sharedInstance() {
        return INSTANCE;
    }

    /**
     * Sets up what the operations parts read: the application, the strings of the game's
     * language, the game and user ids, the toasts and the modules (family configuration, HTTP
     * stack). Called again (e.g. for another player), it starts them anew.
     */
    public synchronized void initialize(Application application, final String gameId, final String userId) {
        // synchronized keeps two calls from interleaving their steps, so the application, ids and
        // module configuration all come from one call.
        LogUtils.i(TAG, "initialize gameId:" + gameId);
        // Set first: isReady and isDebug read only this field, so modules count as ready from here
        // on, before the later steps have run.
        OperationsSDKApplication.sApplication = application;
        I18NHelper.init(application, gameId);
        // Replaces the proxy of any earlier call; the ids are captured from this call's arguments.
        CompatProxyManager.sharedInstance().setProxy(new OperationsCompatProxy() {
            @Override
            public String getGameId() {
                return gameId;
            }

            @Override
            public String getUserId() {
                return userId;
            }
        });
        OPSToastUtils.sharedInstance().init(application);
        Configuration configuration = new Configuration();
        configuration.setGameId(gameId);
        ModulesManager.init(application, configuration);
    }

    /**
     * A remote push for the module that claims it (ticket, live chat): the module shows its
     * notification (the push's "msg" under the app's title and icon), and an open panel of its web
     * app gets the push's data. False when no module claims the push.
     */
    public boolean didReceiveRemoteNotifications(Application application, Map<String, String> data,
                                                 int smallIcon, String title) {
        // Ticket is asked before live chat, and only the first module that claims the push handles
        // it.
        for (OperationsSDKBaseModule module : new OperationsSDKBaseModule[]{ticketService, liveChat}) {
            if (module.enableDidReceiveRemoteNotifications(data)) {
                NotificationConfig config = new NotificationConfig();
                config.setTitle(title);
                // A push without "msg" leaves the content null.
                config.setContent(data.get("msg"));
                config.setSmallIcon(smallIcon);
                // Runs before notification, so the module's data is in the config when the
                // notification is shown.
                module.processNotificationData(config, data);
                module.notification(application, config);
                // Posted after the notification is shown, carrying the whole push data as a JSON
                // object string.
                EventHub.Companion.postEvent("ACTION_WEB_APP_NOTIFICATION", new JSONObject(data).toString());
                return true;
            }
        }
        return false;
    }

    public TSHybrid ticketService() {
        return ticketService;
    }

    public LiveChat liveChat() {
        return liveChat;
    }

    public GameCommunity gameCommunity() {
        return gameCommunity;
    }

    public PrimeMembership primeMembership() {
        return primeMembership;
    }

    public WebApp getWebApp() {
        return webApp;
    }

    /**
     * The game community web app ("game_community"), opened at a path of its server.
     */
    public class GameCommunity {
        public void showPanel(Activity activity, String path) {
            webApp.openWithPath(activity, "game_community", path, null, -1);
        }
    }

    /**
     * The prime membership web app ("prime").
     */
    public class PrimeMembership {
        public void showPanel(Activity activity) {
            // Opened at the web app's root, with an empty path.
            webApp.openWithPath(activity, "prime", "", null, -1);
        }
    }
}
