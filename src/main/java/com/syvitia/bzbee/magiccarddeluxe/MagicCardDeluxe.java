package com.syvitia.bzbee.magiccarddeluxe;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garbelix.operations.OperationsSDK;
import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.GPCWebViewLayout;
import com.garbelix.sdk.bean.GPCEasternStandardTime;
import com.garbelix.sdk.bean.GPCPrimaryAppConfig;
import com.garbelix.sdk.bean.GPCPrimaryAppConfigBackup;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.push.GPCFCMPushNotification;
import com.garbelix.sdk.push.GPCMessageMarker;
import com.garbelix.sdk.service.GPCAppConfigService;
import com.garbelix.sdk.utils.common.webview.CommonWebViewLayout;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.syvitia.bzbee.magiccarddeluxe.utils.PreferencesMgr;

import org.cocos2dx.lib.Cocos2dxHelper;

import java.io.File;
import java.util.Collections;

/**
 * The game's Activity and the start of the app. Its creation sets the game going: the game's
 * preferences and settings, the message handler (HandlerMisc), the deep link it was opened with,
 * and the crash-dump upload. The SDK, push and customer service are started when the game asks
 * (initIGGSDK, initIGGFCM, initIGGCRM). Web pages and event pages are shown in the SDK's web view
 * over the game, notices in a dialog.
 */
public class MagicCardDeluxe extends Activity {
    private static final String TAG = "MagicCardDeluxe";

    /** The request codes of the customer-service entrances: bug report, live chat from the login, about a purchase. */
    private static final int CRM_BUG = 124;
    private static final int CRM_LIVE_CHAT_LOGIN = 125;
    private static final int CRM_LIVE_CHAT_PURCHASE = 126;
    /**
     * Not one of the customer-service codes, so the answer to this request opens nothing.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 127;

    /**
     * Set in onCreate. Until then isPackageInstalled always returns false.
     */
    private static Context s_AppContext;

    /** The URL the game was opened with ("" for none), e.g. the reward deep link "<package>://rewards". */
    public String m_deep_link = "";

    private FrameLayout m_Root;
    private CommonWebViewLayout m_WebView;
    private AlertDialog m_Notice;
    private GPCFCMPushNotification m_Push;
    private boolean m_CrmStarted;
    private String m_CrmUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_AppContext = getApplicationContext();
        // The engine's view would fill this; the web views and notices go over it.
        m_Root = new FrameLayout(this);
        setContentView(m_Root);

        // Settings are loaded here, before anything reads them; until then every getter gives its
        // default.
        PreferencesMgr.getInstance().initialize(this);
        Config.load(this);
        Initializer.getInstance().initialize(this);
        HandlerMisc.getInstance().initialize(this);
        HandlerBilling.getInstance().initialize(this);
        // Read in onCreate and again in onNewIntent, so m_deep_link always follows the latest
        // intent.
        readIntent(getIntent());
        if (HandlerMisc.getInstance().getCrashDumpLog()) {
            startDumpUpload();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls then return this intent, not the one the Activity was created
        // with.
        setIntent(intent);
        readIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Null unless initIGGFCM ran in this Activity.
        if (m_Push != null) {
            m_Push.onDestroy();
        }
        HandlerMisc.getInstance().terminate();
        super.onDestroy();
    }

    private void readIntent(Intent intent) {
        String data = intent == null ? null : intent.getDataString();
        // An intent without data clears the deep link left by an earlier one.
        m_deep_link = data == null ? "" : data;
        // Opened from a remote push notification: the message is marked read.
        if (intent != null && intent.hasExtra("messageId")) {
            GPCMessageMarker.onMessageUpdateState(this, intent);
        }
    }

    /**
     * The engine writes its crash dumps into the dump directory; PushService uploads them to the
     * engine's dump URL.
     */
    private void startDumpUpload() {
        String url = HandlerMisc.getDumpFileURL();
        // With no dump URL there is no upload, and no dump directory is given to the engine.
        if (url == null || url.isEmpty()) {
            return;
        }
        File dir = new File(getFilesDir(), "dumps");
        // An existing directory is reused. If it cannot be made, nothing is uploaded.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "no dump directory " + dir);
            return;
        }
        // The engine learns the directory before the upload service starts.
        HandlerMisc.setDumpFilePath(dir.getPath());
        Intent intent = new Intent(this, PushService.class);
        intent.putExtra(PushService.DUMP_FILE_DIR, dir.getPath());
        intent.putExtra(PushService.DUMP_FILE_URL, url);
        startService(intent);
    }

    /**
     * Starts the SDK for the engine's game id, once for the application, and loads the game's
     * primary app config from the server.
     */
    public void initIGGSDK() {
        // Once started, ModulesManager holds this application's context. A later call returns
        // here, also from a recreated Activity, so the primary config loads only once.
        if (ModulesManager.getContext() == getApplicationContext()) {
            return;
        }
        ModulesManager.init(getApplication(), new GPCConfiguration(HandlerMisc.getGameId()));
        GPCAppConfigService.instance().loadPrimaryConfig(Config.getPrimaryAppConfig(),
                new GPCAppConfigService.PrimaryAppConfigListener() {
                    @Override
                    public void onAppConfigLoadFinished(GPCPrimaryAppConfig appConfig, GPCEasternStandardTime time) {
                        Log.d(TAG, "primary app config loaded");
                    }

                    @Override
                    public void onAppConfigLoadFailed(GPCPrimaryAppConfigBackup backup, GPCEasternStandardTime time,
                                                      GPCException exception) {
                        // Failure is only logged; the game goes on either way.
                        Log.w(TAG, "primary app config not loaded: " + exception);
                    }
                });
    }

    /**
     * Starts remote push (Firebase) for the player, once.
     */
    public void initIGGFCM() {
        // Once per Activity. The player id is taken at the first call, and a later login does not
        // change it.
        if (m_Push != null) {
            return;
        }
        m_Push = new GPCFCMPushNotification(this);
        m_Push.initialize(HandlerMisc.getInstance().getCurrentIggId());
    }

    /**
     * Starts customer service (the operations SDK) for the game and the player; again when the
     * player changed.
     */
    public void initIGGCRM() {
        String userId = HandlerMisc.getInstance().getCurrentIggId();
        // A null-safe comparison: the SDK restarts only when the player id changed, to or from
        // null included. Started for null, a call with "123" starts it again.
        if (m_CrmStarted && (userId == null ? m_CrmUserId == null : userId.equals(m_CrmUserId))) {
            return;
        }
        OperationsSDK.sharedInstance().initialize(getApplication(), HandlerMisc.getGameId(), userId);
        m_CrmStarted = true;
        m_CrmUserId = userId;
    }

    public void showWeb(String url) {
        showWeb(url, "");
    }

    /**
     * Shows the page in the SDK's web view over the game (the one shown before is closed); its close
     * button closes it.
     */
    public void showWeb(final String url, final String title) {
        // The SDK's web view sends the SDK's ids with each page.
        initIGGSDK();
        // Views are touched only on the UI thread; the game may call this from its own thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only one web view is shown at a time.
                removeWebView();
                CommonWebViewLayout layout = new CommonWebViewLayout(MagicCardDeluxe.this);
                layout.setWebViewTitle(title);
                layout.setWebViewState(new GPCWebViewLayout.WebViewState() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                    WebResourceResponse errorResponse) {
                    }

                    @Override
                    public void shouldOverrideUrlLoading(WebView view, String url) {
                    }

                    @Override
                    public void closeButtonClickListener() {
                        closeWeb();
                    }
                });
                m_Root.addView(layout, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                layout.loadUrl(url);
                // closeWeb and setNoticeReturnVisible act on the view held here.
                m_WebView = layout;
            }
        });
    }

    /** Shows an event page; the game decides whether its return button shows (setNoticeReturnVisible). */
    public void showActivity(String url) {
        // The same as showWeb with no title.
        showWeb(url, "");
    }

    public void setNoticeReturnVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a web view the call is ignored. Being queued after showWeb's work, a
                // call right after showWeb acts on the new page.
                if (m_WebView != null) {
                    m_WebView.setCloseButtonHidden(!visible);
                }
            }
        });
    }

    public void closeWeb() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeWebView();
            }
        });
    }

    private void removeWebView() {
        if (m_WebView != null) {
            m_Root.removeView(m_WebView);
            m_WebView = null;
        }
    }

    /** Shows the notice in a dialog (the one shown before is closed). */
    public void showNotice(final String content, final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only one notice is shown at a time.
                if (m_Notice != null) {
                    m_Notice.dismiss();
                }
                m_Notice = new AlertDialog.Builder(MagicCardDeluxe.this)
                        .setTitle(title)
                        .setMessage(content)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                m_Notice.show();
            }
        });
    }

    /**
     * Opens the customer-service entrance of the request code (124 bug report, 125 and 126 live
     * chat), after asking for the media permissions its attachments need; it opens whatever the
     * answer.
     */
    public void checkIGGCRMPermission(int requestCode) {
        // If the permissions are already granted, the entrance opens at once.
        if (hasPermissions(mediaPermissions())) {
            openIGGCRM(requestCode);
        } else {
            // The answer comes to onRequestPermissionsResult, which opens the entrance even if the
            // permissions were refused.
            requestPermissions(mediaPermissions(), requestCode);
        }
    }

    /** Asks for the media permissions (the game's own photo features) if they are not granted. */
    public void checkPermission(int requestCode) {
        // If requestCode is 124, 125 or 126, the answer also opens that customer-service entrance.
        if (!hasPermissions(mediaPermissions())) {
            requestPermissions(mediaPermissions(), requestCode);
        }
    }

    /** Asks for the permission to post notifications (Android 13 and later) if it is not granted. */
    public void ShowPermissionRequest() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
        if (!hasPermissions(permissions)) {
            requestPermissions(permissions, REQUEST_NOTIFICATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes (media for the game's own features, notifications) open nothing.
        if (requestCode == CRM_BUG || requestCode == CRM_LIVE_CHAT_LOGIN || requestCode == CRM_LIVE_CHAT_PURCHASE) {
            openIGGCRM(requestCode);
        }
    }

    private void openIGGCRM(int requestCode) {
        // Started first, so the SDK runs for the player now logged in.
        initIGGCRM();
        if (requestCode == CRM_BUG) {
            OperationsSDK.sharedInstance().ticketService().showPanel(this);
        } else if (requestCode == CRM_LIVE_CHAT_LOGIN) {
            OperationsSDK.sharedInstance().liveChat().showPanel(this);
        } else if (requestCode == CRM_LIVE_CHAT_PURCHASE) {
            // The payload marks the chat as being about a purchase.
            OperationsSDK.sharedInstance().liveChat().showPanelWithPayload(this,
                    Collections.singletonMap("topic", "purchase"));
        }
    }

    private static String[] mediaPermissions() {
        // From Android 13 on, images and video have permissions of their own instead of storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * An empty list counts as granted.
     */
    private boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the game anew: a new Activity in a new task, this one finished, the engine's process
     * ended.
     */
    public void restart() {
        Intent intent = new Intent(this, MagicCardDeluxe.class);
        // Clearing the task leaves the new Activity alone in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        // The process is ended last, after the new Activity has been asked for.
        Cocos2dxHelper.terminateProcess();
    }

    public static boolean isPackageInstalled(String packageName) {
        // Before the first onCreate, or for a null or empty name, the answer is false.
        if (s_AppContext == null || packageName == null || packageName.isEmpty()) {
            return false;
        }
        try {
            // The answer is false for a package that is not installed or not visible to this app.
            s_AppContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
