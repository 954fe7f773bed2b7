/*
 * A RelativeLayout that hosts a WebView under a title bar (back, close and home buttons plus a
 * title) and switches between the page, a progress bar and an error panel with a reload button
 * according to a load state. A load goes through loadUrl, which stores the URL and headers, adds a
 * bridge query parameter and merged headers, shows the progress view and arms a 30-second timeout.
 * onPageFinished, an error or the timeout then moves the state to success or error. A
 * JavaScriptHandler registered as a JavaScript interface lets page script drive the title bar
 * through a UI-behaviour callback, and most of those calls are posted to the view's message queue.
 * An optional WebViewState listener receives page events and close clicks.
 */
package com.garbelix.sdk.utils.common.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garbelix.sdk.GPCIdsManager;
import com.garbelix.sdk.GPCSDKFundamental;
import com.garbelix.sdk.GPCWebViewLayout;
import com.garbelix.sdk.R;
import com.garbelix.sdk.i18n.GPCI18NHelper;
import com.garbelix.sdk.i18n.GPCI18NItem;
import com.garbelix.sdk.utils.common.webview.bridge.GPCJavaScriptUIBehaviour;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;
import com.garbelix.util.UserAgentHelperKt;

import java.util.HashMap;
import java.util.Map;

/**
 * 开发中使用的通用WebView
 */
@SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
public class CommonWebViewLayout extends RelativeLayout implements View.OnClickListener, Runnable, GPCWebViewLayout {
    // Only "0" selects the dark icons; setWebViewNavBarButtonStyle treats every other value, "1"
    // included, as the normal style.
    public static final String NAVBAR_BUTTON_STYLE_BLACK = "0";
    public static final String NAVBAR_BUTTON_STYLE_WHITE = "1";
    // Bound to the looper of the thread running the constructor, so the layout must be created on
    // a thread that has a Looper. It schedules this object's run() as the load timeout.
    private Handler taskHandler;
    private String TAG = "CommonWebViewLayout";
    protected ImageView btnBack;
    protected ImageView btnClose;
    protected ImageView btnHome;
    private TextView tvTitle;
    private WebView webView;
    private Context context;
    private RelativeLayout layoutTitle;
    private ProgressBar progressBar;
    private TextView tvReloadFailed;
    private TextView btnReload;
    private RelativeLayout layoutError;
    private String url;
    private RelativeLayout layoutWebView;
    // Created in initWebView. getProcessingHeaders and getProcessingURL dereference it, so they
    // rely on the constructor having finished initWebView.
    private JavaScriptHandler javaScriptHandler;
    private WebViewState webViewState;
    // Starts as IDLE. onPageFinished promotes only LOADING to SUCCESS, so a page that finishes
    // after an error or timeout leaves the error panel showing.
    private WebLoadState webLoadState = WebLoadState.IDLE;
    // Set from page script. When true, the next close click sends a response to the page instead
    // of closing and resets the flag, so each setting covers one click.
    private boolean closeButtonDefaultBehavior = false;
    // Extra headers from the last loadUrl call, reused by reload; loadUrl(String) sets this to
    // null.
    private Map<String, String> httpHeaders;

    public CommonWebViewLayout(Context context) {
        super(context);
        this.context = context;
        taskHandler = new Handler(Looper.myLooper());
        // initView must run first because initWebView configures the webView field that initView
        // looks up.
        initView(context);
        initWebView(context);
    }

    // Later putAll calls overwrite equal keys, so the order is device ids, then bridge headers,
    // then caller headers, and the caller wins. For example, a caller passing "x-gpc-uiid"
    // replaces the value from GPCIdsManager.
    private Map<String, String> getProcessingHeaders() {
        Map<String, String> mapHeader = new HashMap<>();
        mapHeader.put("x-gpc-udid", ModulesManager.dataCenterModule().getGuestDeviceId());
        mapHeader.put("x-gpc-uiid", GPCIdsManager.sharedInstance().getUIID());

        if (javaScriptHandler.getJSBridgeInHeaders() != null) {
            mapHeader.putAll(javaScriptHandler.getJSBridgeInHeaders());
        }

        if (httpHeaders != null) {
            mapHeader.putAll(httpHeaders);
        }

        return mapHeader;
    }

    private void initView(Context context) {
        // Inflates the layout into this view so the findViewById calls below resolve against it.
        View.inflate(context, R.layout.gpc_a_common_webview, this);

        layoutTitle = findViewById(R.id.webview_rl_title);
        layoutWebView = findViewById(R.id.webview_content);
        layoutError = findViewById(R.id.webview_rl_error);
        webView = findViewById(R.id.webview_web);
        btnBack = findViewById(R.id.webview_btn_back);
        btnClose = findViewById(R.id.webview_btn_close);
        btnHome = findViewById(R.id.webview_btn_home);
        tvTitle = findViewById(R.id.webview_title);

        progressBar = findViewById(R.id.webview_content_load_progress);
        tvReloadFailed = findViewById(R.id.webview_text_reload);
        btnReload = findViewById(R.id.webview_btn_reload);

        btnBack.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        btnReload.setOnClickListener(this);
        btnHome.setOnClickListener(this);

        // Back starts INVISIBLE and home starts GONE. onPageFinished later shows back only when
        // the WebView has history.
        btnBack.setVisibility(INVISIBLE);
        btnHome.setVisibility(GONE);
        btnBack.setBackground(ContextCompat.getDrawable(context, R.drawable.gpc_a_bg_ripple_gray_radius_100));
        btnClose.setBackground(ContextCompat.getDrawable(context, R.drawable.gpc_a_bg_ripple_gray_radius_100));
        // The cast requires this resource to be a RippleDrawable, otherwise it throws
        // ClassCastException; setRippleColor relies on the same.
        RippleDrawable rippleDrawableReloadBtn = (RippleDrawable) ContextCompat.getDrawable(context, R.drawable.gpc_a_bg_ripple_gray);
        btnReload.setBackground(rippleDrawableReloadBtn);
        btnReload.setText(GPCI18NHelper.getString("gpc_a_webview_reload"));
        tvReloadFailed.setText(GPCI18NHelper.getString("gpc_a_webview_load_failed"));

        initRTLUI();
    }

    private void initWebView(Context context) {
        // Page script calls these methods on a WebView background thread, not the UI thread. Most
        // of them therefore post their view changes to the message queue before touching widgets.
        GPCJavaScriptUIBehaviour gpcJavaScriptUIBehaviour =
                new GPCJavaScriptUIBehaviour() {

                    @Override
                    public void clearHistory() {
                        if (webView != null) {
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.clearHistory();
                                }
                            });
                        }

                    }

                    @Override
                    public void closeView() {
                        post(() -> onClose());
                    }

                    @Override
                    public void goBack() {
                        CommonWebViewLayout.this.goBack();
                    }

                    @Override
                    public void setCloseButtonDefaultBehaviour(boolean mode) {
                        // Only the flag is written here; onClick reads it when the close button is
                        // pressed.
                        closeButtonDefaultBehavior = mode;
                    }

                    @Override
                    public void setHomePageHidden(boolean isHidden) {
                        CommonWebViewLayout.this.setHomePageHidden(isHidden);
                    }

                    @Override
                    public void setNavBarBackButton(boolean isHidden) {
                        post(() -> setBackButtonHidden(isHidden));
                    }

                    @Override
                    public void setNavBarBackground(String backgroundColor) {
                        post(() -> setHeaderViewBackgroundColor(backgroundColor));
                    }

                    @Override
                    public void setNavBarButtonStyle(String style) {
                        post(() -> setWebViewNavBarButtonStyle(style));
                    }

                    @Override
                    public void setNavBarCloseButton(boolean isHidden) {
                        post(() -> setCloseButtonHidden(isHidden));
                    }

                    @Override
                    public void setRippleColor(String color) {
                        CommonWebViewLayout.this.setRippleColor(color);
                    }

                    @Override
                    public void setTitle(String title) {
                        post(() -> setWebViewTitle(title));
                    }

                    @Override
                    public void setTitleColor(String color) {
                        post(() -> setWebViewTitleColor(color));
                    }

                    @Override
                    public void showWebErrorPage() {
                        post(() -> showErrorView());
                    }
                };

        // The handler must exist before the interface registration and the user-agent step below,
        // which read its namespace and bridge user-agent value.
        javaScriptHandler = new JavaScriptHandler(context, webView, gpcJavaScriptUIBehaviour);

        WebSettings settings = webView.getSettings();
        //禁止加载混合内容(HTTPS页面中的HTTP资源)
        settings.setDomStorageEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // 禁止保存用户名密码
        settings.setSavePassword(false);
        settings.setSaveFormData(false);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //允许 webViewJS
        settings.setJavaScriptEnabled(true);

        // Registered before any loadUrl so the first page already sees the handler under its
        // namespace.
        webView.addJavascriptInterface(javaScriptHandler, javaScriptHandler.getJSNameSpace());

        String userAgent = settings.getUserAgentString();
        // Builds the new user agent from the WebView's default string and the handler's bridge
        // user-agent value.
        userAgent = UserAgentHelperKt.generateWebUA(context, userAgent, this.javaScriptHandler.getJSBridgeInUserAgent());

        settings.setUserAgentString(userAgent);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                LogUtils.d(TAG, "onConsoleMessage" + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The WebView reports progress from 0 to 100, which feeds the progress bar
                // directly.
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                javaScriptHandler.checkGPCBridgeMeta();

                // In debug builds, a plain-http page triggers a toast; release builds skip the
                // check.
                if (GPCSDKFundamental.isDebugMode() && !TextUtils.isEmpty(url) && url.startsWith("http:")) {
                    Toast.makeText(context, "HTTP地址异常:" + url, Toast.LENGTH_SHORT).show();
                }

                // Only an active load becomes SUCCESS, so an ERROR set by a main-frame failure or
                // the timeout stays in place.
                if (webLoadState == WebLoadState.LOADING) {
                    updateWebViewState(WebLoadState.SUCCESS);
                }
                // The page finished, so the pending 30-second timeout must not fire and replace it
                // with the error panel.
                cancelStopLoadTask();
                // Back is shown exactly when the WebView has history to go back to.
                setBackButtonHidden(!view.canGoBack());
                LogUtils.i(TAG, "onPageFinished:" + url);
                LogUtils.i(TAG, "onPageFinished Title:" + view.getTitle());
                if (webViewState != null) {
                    webViewState.onPageFinished(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Every error cancels the timeout. Only main-frame failures show the error panel,
                // while sub-resource failures are just logged and forwarded.
                cancelStopLoadTask();
                if (request.isForMainFrame()) {
                    updateWebViewState(WebLoadState.ERROR);
                }
                LogUtils.e(TAG, "onReceivedError:" + error.getErrorCode() + " " + error.getDescription());
                if (webViewState != null) {
                    webViewState.onReceivedError(view, request, error);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
                super.onReceivedHttpError(view, request, error);
                // HTTP error statuses cancel the timeout but leave the load state unchanged, so
                // the following onPageFinished still shows the page.
                cancelStopLoadTask();
                LogUtils.e(TAG, "onReceivedHttpError:" + error.getStatusCode() + " " + error.getReasonPhrase());
                if (webViewState != null) {
                    webViewState.onReceivedHttpError(view, request, error);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtils.i(TAG, url);

                if (GPCSDKFundamental.isDebugMode() && !TextUtils.isEmpty(url) && url.startsWith("http:")) {
                    Toast.makeText(context, "HTTP地址异常:" + url, Toast.LENGTH_SHORT).show();
                }

                if (webViewState != null) {
                    // The listener is notified but its return value is not used. The super call
                    // returns false, so the WebView loads the URL itself.
                    webViewState.shouldOverrideUrlLoading(view, url);
                }
                // Each navigation arms another timeout. cancelStopLoadTask removes every pending
                // instance, so a single cancel clears all of them.
                stopLoadIfNeedByTimeout();
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    private void showErrorView() {
        layoutError.setVisibility(VISIBLE);
        webView.setVisibility(GONE);
        progressBar.setVisibility(GONE);
    }

    // While loading, the WebView itself is hidden and only the progress bar shows.
    private void showLoadingView() {
        layoutError.setVisibility(GONE);
        webView.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    private void showWebView() {
        layoutError.setVisibility(GONE);
        webView.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
    }

    // IDLE is the only state that leaves the view visibility untouched.
    private void updateWebViewState(WebLoadState webLoadState) {
        this.webLoadState = webLoadState;
        if (webLoadState == WebLoadState.LOADING) {
            showLoadingView();
        } else if (webLoadState == WebLoadState.ERROR) {
            showErrorView();
        } else if (webLoadState == WebLoadState.SUCCESS) {
            showWebView();
        }
    }

    public void cancelStopLoadTask() {
        try {
            // removeCallbacks drops every pending post of this Runnable, whether armed by loadUrl
            // or by several navigations.
            taskHandler.removeCallbacks(this);
        } catch (Exception e) {
            LogUtils.e(TAG, "cancelStopLoadTask", e);
        }
    }

    public String getProcessingURL(String url) {
        Uri uri = Uri.parse(url);

        Uri.Builder builder = uri.buildUpon();

        String bridgeInfo = javaScriptHandler.getJSBridgeInQueries();
        LogUtils.d(TAG, "getProcessingURL jsBridgeInQueries:" + bridgeInfo);

        if (!TextUtils.isEmpty(bridgeInfo)) {
            String[] queryPair = bridgeInfo.split("=");
            // An existing but empty value counts as absent, so "?k=" gets a second k appended.
            if (queryPair.length == 2 && TextUtils.isEmpty(uri.getQueryParameter(queryPair[0]))) {
                builder.appendQueryParameter(queryPair[0], queryPair[1]);
            }
        }

        return builder.toString();
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void goBack() {
        // Does nothing when there is no history.
        if (webView.canGoBack()) {
            LogUtils.w(TAG, "canGoBack");
            webView.goBack();
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> headers) {
        LogUtils.w(TAG, "loadUrl:" + url);
        // URL and headers are stored before loading so reload and the home button can repeat this
        // exact request.
        this.url = url;
        this.httpHeaders = headers;
        updateWebViewState(WebLoadState.LOADING);
        webView.loadUrl(getProcessingURL(url), getProcessingHeaders());
        // Arms the timeout after the load starts. If nothing cancels it, run() shows the error
        // panel 30 seconds later.
        stopLoadIfNeedByTimeout();
    }

    @Override
    public void loadUrl(String url) {
        LogUtils.w(TAG, "loadUrl:" + url);
        // Passing null clears any headers stored by an earlier call, so a later reload sends only
        // the SDK headers.
        loadUrl(url, null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.webview_btn_back) {
            goBack();
        } else if (v.getId() == R.id.webview_btn_close) {
            if (closeButtonDefaultBehavior) {
                javaScriptHandler.sendCloseButtonDefaultBehaviourResponser();
                closeButtonDefaultBehavior = false;
            } else {
                onClose();
            }
        } else if (v.getId() == R.id.webview_btn_reload) {
            reload();
        } else if (v.getId() == R.id.webview_btn_home) {
            // The home button hides itself and then reloads the URL from the last loadUrl, not the
            // current page.
            setHomePageHidden(true);
            reload();
        }
    }

    // Notifies the handler and then the listener; this view does not remove itself.
    public void onClose() {
        javaScriptHandler.onClose();
        if (webViewState != null) {
            webViewState.closeButtonClickListener();
        }
    }

    @Override
    public void reload() {
        // Both branches end in loadUrl(url, httpHeaders) with the stored values. The bridge
        // parameter, headers, loading view and timeout are therefore applied afresh.
        if (httpHeaders == null) {
            loadUrl(url);
        } else {
            loadUrl(url, httpHeaders);
        }
    }

    // Runs as the timeout task 30 seconds after being armed unless cancelled. Setting ERROR here
    // also stops a later onPageFinished from switching to SUCCESS.
    @Override
    public void run() {
        try {
            webView.stopLoading();
            updateWebViewState(WebLoadState.ERROR);
        } catch (Exception e) {
            LogUtils.e(TAG, "stopLoading", e);
        }
    }

    public void setBackBtnIcon(int resId) {
        btnBack.setImageResource(resId);
    }

    @Override
    public void setBackButtonHidden(boolean isHidden) {
        LogUtils.d(TAG, "setBackButtonHidden isHidden:" + isHidden);
        // Hiding uses GONE here, while the initial state and setCloseButtonHidden use INVISIBLE,
        // which keeps the view's space in the layout.
        if (isHidden) {
            btnBack.setVisibility(GONE);
        } else {
            btnBack.setVisibility(VISIBLE);
        }
    }

    public void setCloseBtnIcon(int resId) {
        btnClose.setImageResource(resId);
    }

    @Override
    public void setCloseButtonHidden(boolean isHidden) {
        LogUtils.d(TAG, "setCloseButtonHidden isHidden:" + isHidden);
        if (isHidden) {
            btnClose.setVisibility(INVISIBLE);
        } else {
            btnClose.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setHeaderViewBackgroundColor(String color) {
        LogUtils.i(TAG, "setHeaderViewBackgroundColor: " + color);
        try {
            // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a colour name. A
            // bad or null string throws, which is caught and logged, so the previous background
            // stays.
            layoutTitle.setBackgroundColor(Color.parseColor(color));
        } catch (Exception e) {
            LogUtils.e(TAG, "setHeaderViewBackgroundColor", e);
        }
    }

    @Override
    public void setHomePageHidden(boolean isHidden) {
        // If the view is missing, the call is logged and ignored.
        if (btnHome == null) {
            LogUtils.e(TAG, "setHomePageHidden btnHome is null");
            return;
        }
        // Posting to the button's queue lets the bridge thread call this method directly.
        btnHome.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isHidden) {
                        btnHome.setVisibility(GONE);
                    } else {
                        btnHome.setVisibility(VISIBLE);
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "setHomePageHidden", e);
                }
            }
        });


    }


    @Override
    public void setWebViewNavBarButtonStyle(String style) {
        if (NAVBAR_BUTTON_STYLE_BLACK.equals(style)) {
            btnBack.setImageResource(R.drawable.gpc_a_icon_webview_back_dark);
            btnClose.setImageResource(R.drawable.gpc_a_icon_webview_close_dark);
        } else {
            btnBack.setImageResource(R.drawable.gpc_a_icon_webview_back_normal);
            btnClose.setImageResource(R.drawable.gpc_a_icon_webview_close_normal);
        }
    }

    @Override
    public void setWebViewState(WebViewState webViewState) {
        // May be null; every callback checks for that before forwarding.
        this.webViewState = webViewState;
    }

    @Override
    public void setWebViewTitle(String title) {
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    @Override
    public void setWebViewTitleColor(String color) {
        try {
            // Same parsing rules as the header colour; invalid input leaves the title colour
            // unchanged.
            tvTitle.setTextColor(Color.parseColor(color));
        } catch (Exception e) {
            LogUtils.e(TAG, "setWebViewTitleColor", e);
        }
    }

    public void stopLoadIfNeedByTimeout() {
        try {
            //30秒后仍未加载完成则停止加载并显示错误页
            taskHandler.postDelayed(this, 30 * 1000);
        } catch (Exception e) {
            LogUtils.e(TAG, "stopLoadByTimeout", e);
        }
    }

    //添加多语言对于方向的标记
    private void initRTLUI() {
        // Only the Arabic locale mirrors the back arrow horizontally; any other locale resets the
        // scale to normal.
        if (GPCI18NHelper.getCurrentI18NItem().getLocale().equals(GPCI18NItem.ARB.getLocale())) {
            btnBack.setScaleX(-1);
        } else {
            btnBack.setScaleX(1);
        }
    }

    // Fetches a separate drawable for each button before tinting it. Color.parseColor is not
    // caught here, so an unparsable colour throws IllegalArgumentException out of this method.
    public void setRippleColor(String color){
        RippleDrawable rippleDrawableBackBtn = (RippleDrawable) ContextCompat.getDrawable(context, R.drawable.gpc_a_bg_ripple_gray_radius_100);
        rippleDrawableBackBtn.setColor(ColorStateList.valueOf(Color.parseColor(color)));
        btnBack.setBackground(rippleDrawableBackBtn);
        RippleDrawable rippleDrawableCloseBtn = (RippleDrawable) ContextCompat.getDrawable(context, R.drawable.gpc_a_bg_ripple_gray_radius_100);
        rippleDrawableCloseBtn.setColor(ColorStateList.valueOf(Color.parseColor(color)));
        btnClose.setBackground(rippleDrawableCloseBtn);
        RippleDrawable rippleDrawableReloadBtn = (RippleDrawable) ContextCompat.getDrawable(context, R.drawable.gpc_a_bg_ripple_gray);
        rippleDrawableReloadBtn.setColor(ColorStateList.valueOf(Color.parseColor(color)));
        btnReload.setBackground(rippleDrawableReloadBtn);
    }

    @Override
    public View GetLayoutView() {
        return this;
    }
}
