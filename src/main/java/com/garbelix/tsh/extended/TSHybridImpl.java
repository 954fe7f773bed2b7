/*
 * Opens and closes the ticket page through the WebApp given to the constructor. showPanel is
 * showPanelWithPayload without a payload. Each open builds the page host from the game and user
 * ids the compat proxy holds at that moment, so a changed user is picked up on the next open.
 * Closing does not call the WebApp; it posts a panel-close event naming "ticket".
 */
package com.garbelix.tsh.extended;

import android.app.Activity;

import com.garbelix.operations.base.CompatProxyManager;
import com.garbelix.operations.compact.OperationsCompatProxy;
import com.garbelix.operations.utils.APIHelperKt;
import com.garbelix.operations.utils.EventHub;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.tsh.TSHybrid;
import com.garbelix.tsh.base.BaseTSHybrid;
import com.garbelix.webapp.extended.WebApp;

import java.util.Map;

/**
 * The ticket service: opens the ticket page as the web app named "ticket" through the shared
 * WebApp (as LiveChatImpl does the live chat).
 */
public class TSHybridImpl extends BaseTSHybrid implements TSHybrid {

    private static final String TAG = "TSHybrid";
    protected WebApp webApp;

    public TSHybridImpl(WebApp webApp) {
        this.webApp = webApp;
    }

    @Override
    public void showPanel(Activity activity) {
        showPanelWithPayload(activity, null);
    }

    @Override
    public void showPanelWithPayload(Activity activity, Map<String, String> payload) {
        LogUtils.i(TAG, "showPanelWithPayload payload = " + payload);
        OperationsCompatProxy proxy = CompatProxyManager.sharedInstance().getProxy();
        String host = APIHelperKt.ticket(activity, proxy.getGameId(), proxy.getUserId());
        // appearanceValue comes from BaseTSHybrid; the name "ticket" is also the one closePanel()
        // posts.
        webApp.open(activity, "ticket", host, payload, appearanceValue, -1);
    }

    @Override
    public void closePanel() {
        LogUtils.i(TAG, "closePanel");
        EventHub.Companion.postEvent("ACTION_PANEL_CLOSE", "ticket");
    }
}
