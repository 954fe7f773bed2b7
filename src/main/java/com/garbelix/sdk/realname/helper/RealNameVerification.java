/*
 * Answers two requests for the current session's player. requestState asks the cache service for
 * the real-name state, falls back to a cached result whose expiry time has not passed, records the
 * state in the data center under STATE_NAME and hands it, with the server time, to the callback.
 * showPanel fetches a web SSO token and opens the verification page in a bottom-sheet dialog. Both
 * paths check for a valid session first and post their answers through mainHandler, so callers
 * hear back on the main thread. The open dialog is tracked in panel, which closePanel and the
 * dismiss listener clear.
 */
package com.garbelix.sdk.realname.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.account.GPCSession;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.account.ssotoken.GPCSSOTokenException;
import com.garbelix.sdk.bean.GPCEasternStandardTime;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.misc.RealNameCacheService;
import com.garbelix.sdk.realname.GPCCheckRealNameStateCallback;
import com.garbelix.sdk.realname.GPCRealNameVerificationCompatProxy;
import com.garbelix.sdk.realname.GPCVerificationPanelListener;
import com.garbelix.sdk.realname.GPCVerificationStateListener;
import com.garbelix.sdk.realname.bean.GPCRealNameVerificationAppearance;
import com.garbelix.sdk.realname.bean.GPCRealNameVerificationResult;
import com.garbelix.sdk.utils.common.dialog.BottomSheetWebDialog;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.sdk.utils.modules.ServerTimeModule;
import com.garbelix.util.LogUtils;

/**
 * The current player's real-name verification: the state (cached on the device, see
 * RealNameCacheService), which is also kept in the data center as "RealnameVerificationState", and
 * the verification panel, the platform's real-name web page. Callbacks come on the main thread.
 */
public class RealNameVerification {
    private static final String TAG = "RealNameVerification";
    private static final String STATE_NAME = "RealnameVerificationState";

    private final RealNameCacheService cacheService = new RealNameCacheService();
    /**
     * Every callback goes through this handler, so listeners run on the main thread even when the
     * cache service or the token request answers on another thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GPCRealNameVerificationAppearance appearance;
    /**
     * The dialog this instance opened last and has not yet dismissed, or null. showPanel sets it
     * inside a runnable posted to the main thread.
     */
    private Dialog panel;

    /**
     * Without a valid session the answer is 290103. When the server cannot be asked, a state
     * cached earlier answers while it may still be used.
     */
    public void requestState(final GPCCheckRealNameStateCallback callback) {
        GPCSession session = GPCSessionManager.sharedInstance().currentSession();
        // The error is posted rather than thrown, so it reaches the caller on the main thread like
        // every other answer.
        if (session == null || !session.isValid()) {
            LogUtils.e(TAG, "no valid session");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(GPCException.exception("290103", "32"));
                }
            });
            return;
        }
        cacheService.loadState(new SessionProxy(session), new GPCVerificationStateListener() {
            @Override
            public void onResult(final GPCException exception, GPCRealNameVerificationResult result, long expireTime) {
                // A failed request is not final. If a cached result came back and its expireTime
                // (epoch ms) is still ahead of now, the code falls through and answers with it.
                // For example, an expireTime 1000 ms in the future gives onResult, while an
                // expireTime equal to now gives onError.
                if (exception.isOccurred()) {
                    if (result == null || System.currentTimeMillis() >= expireTime) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(exception);
                            }
                        });
                        return;
                    }
                    LogUtils.w(TAG, "state not asked (" + exception.getReadableUniqueCode() + "), the cached one is used");
                }
                final GPCRealNameVerificationResult state = result;
                // The data center is updated before the callback is posted, so a listener that
                // reads STATE_NAME sees the state it was just given.
                ModulesManager.dataCenterModule().put(STATE_NAME, state);
                final GPCEasternStandardTime serverTime = new GPCEasternStandardTime();
                // The server timestamp is divided by 1000 because initWithTimestampOfSecond takes
                // seconds; for example, 5000 becomes 5.
                serverTime.initWithTimestampOfSecond(ServerTimeModule.sharedInstance().getSeverTimestamp() / 1000);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(state, serverTime);
                    }
                });
            }
        });
    }

    /**
     * Shows the verification page ("realname" web server, /verify) in a sheet over the Activity;
     * the listener is told when it closes, at once when it cannot be shown.
     */
    public void showPanel(final Context context, final GPCVerificationPanelListener listener) {
        final GPCSession session = GPCSessionManager.sharedInstance().currentSession();
        // A sheet dialog needs an Activity window, so a plain Context is refused the same way as a
        // missing session: the listener gets onPanelClosed and nothing is shown.
        if (!(context instanceof Activity) || session == null || !session.isValid()) {
            LogUtils.e(TAG, "the panel needs an Activity and a valid session");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPanelClosed();
                }
            });
            return;
        }
        new SessionProxy(session).getSSOTokenForWeb(new GPCRealNameVerificationCompatProxy.GPCGetWebSSOTokenListener() {
            @Override
            public void onComplete(GPCSSOTokenException exception, final String ssoToken) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The token exception itself is not inspected. Only a null or empty token
                        // stops the panel, and the listener is then told that it closed.
                        if (TextUtils.isEmpty(ssoToken)) {
                            LogUtils.e(TAG, "no web SSO token for the panel");
                            listener.onPanelClosed();
                            return;
                        }
                        // Any tracked panel is dismissed first, so a new request replaces it. The
                        // old panel's own listener still receives onPanelClosed.
                        closePanel();
                        // The URL is the configured "realname" web base with a "verify" path
                        // segment, plus sso_token and game_id query parameters that Uri.Builder
                        // encodes.
                        String url = Uri.parse(ModulesManager.getLocalConfigManager().getWebUrl("realname").URL())
                                .buildUpon()
                                .appendPath("verify")
                                .appendQueryParameter("sso_token", ssoToken)
                                .appendQueryParameter("game_id", GPCConfigurationManager.sharedInstance().configuration().getGameId())
                                .build().toString();
                        final BottomSheetWebDialog dialog = new BottomSheetWebDialog((Activity) context);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // The field is cleared only if it still points at this dialog,
                                // because a newer panel opened since then must stay tracked.
                                if (panel == dialog) {
                                    panel = null;
                                }
                                listener.onPanelClosed();
                            }
                        });
                        // The dialog is recorded before show, so closePanel can reach it as soon
                        // as it is on screen.
                        panel = dialog;
                        dialog.loadUrl(url);
                        dialog.show();
                    }
                });
            }
        });
    }

    public void setAppearance(GPCRealNameVerificationAppearance appearance) {
        this.appearance = appearance;
    }

    /**
     * The field is set to null before dismiss, so the dismiss listener's identity check finds that
     * it no longer matches and leaves the field alone.
     */
    public void closePanel() {
        if (panel != null) {
            Dialog shown = panel;
            panel = null;
            shown.dismiss();
        }
    }

    /**
     * The session's player in the configured game.
     */
    private static class SessionProxy implements GPCRealNameVerificationCompatProxy {
        private final GPCSession session;

        SessionProxy(GPCSession session) {
            this.session = session;
        }

        @Override
        public String getUserId() {
            return session.getUserId();
        }

        @Override
        public String getGameId() {
            // The game id comes from the global configuration, not from the session.
            return GPCConfigurationManager.sharedInstance().configuration().getGameId();
        }

        @Override
        public String getAccessKey() {
            return session.getAccesskey();
        }

        @Override
        public void getSSOTokenForWeb(final GPCGetWebSSOTokenListener listener) {
            // The fixed "GPCSDK_REALNAME" argument is sent with every request, and the token and
            // exception are passed through to the listener unchanged.
            session.requestSSOTokenForWeb("GPCSDK_REALNAME", new GPCSession.GPCRequestSSOTokenForWebExceptionListener() {
                @Override
                public void onComplete(GPCSSOTokenException exception, String ssoToken) {
                    listener.onComplete(exception, ssoToken);
                }
            });
        }
    }
}
