/*
 * Hosts a page in a WebView inside an activity that has its own header bar (back, close, home and
 * title), a progress bar and an error layout, and drives the page through a JavaScript bridge.
 * onCreate runs a fixed chain: window setup, layout inflation, event-hub registration, then
 * parseData to read the launch wrapper (URL, home URL, headers, colours and icons), then the
 * beforeInit/init/afterInit steps, and finally load. webLoadState is the shared state:
 * updateWebViewState switches among the loading, error and success views, and the WebViewClient
 * and WebChromeClient callbacks move that state and refresh the back button. The bridge handler
 * calls back through the GPCJavaScriptUIBehaviour methods to restyle the header, navigate, open
 * other panels or close, and most of these hop to the UI thread first. EventHub events let other
 * modules push notifications into the page or close it.
 */
package com.garbelix.operations.base

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.CallSuper
import androidx.core.content.ContextCompat

import com.garbelix.i18n.I18NHelper
import com.garbelix.i18n.I18NItem
import com.garbelix.operations.OperationsSDK
import com.garbelix.operations.OperationsSDKApplication
import com.garbelix.operations.sdk.R
import com.garbelix.operations.service.upload.UploadFileManager
import com.garbelix.operations.utils.AndroidBug5497Workaround
import com.garbelix.operations.utils.EventHub
import com.garbelix.operations.utils.KeyboardStatusDetector
import com.garbelix.operations.utils.KeyboardUtils
import com.garbelix.operations.utils.KeyboardVisibilityListener
import com.garbelix.operations.utils.LogUtils
import com.garbelix.operations.utils.generateWebUA
import com.garbelix.operations.web.WebState
import com.garbelix.operations.web.bridge.GPCJavaScriptUIBehaviour
import com.garbelix.photoselector.base.BaseActivity
import com.garbelix.photoselector.util.ImageLoaderHelper
import com.garbelix.photoselector.util.LanguageUtils
import com.garbelix.webapp.bean.CommonWebDataWrapper

import java.net.URLEncoder
import java.util.Locale

import org.json.JSONObject

abstract class BaseWebActivity : BaseActivity(), View.OnClickListener, KeyboardVisibilityListener,
    EventHub.OnEventListener, GPCJavaScriptUIBehaviour {

    private fun appendQueryParamManual(urlStr: String, queryStr: String?): String {
        var baseUrl = urlStr
        val hasQuery = baseUrl.contains("?")
        val sep = "?"
        if (queryStr.isNullOrEmpty()) return baseUrl
        queryStr.split("=").let {
            if (it.size == 2) {
                baseUrl += (if (hasQuery) "&" else sep) +
                        URLEncoder.encode(it[0], "UTF-8") +
                        "=" +
                        URLEncoder.encode(it[1], "UTF-8")
            }

        }
        return baseUrl
    }

    /**
     * loadUrl and homepage pass their URLs through here so the bridge's query pair is attached;
     * reload() bypasses it and relies on the WebView reloading the URL it already has.
     */
    private fun getProcessingURL(urlStr: String): String {
        return (appendQueryParamManual(urlStr, jsHandler?.getJSBridgeInQueries())).apply {
            LogUtils.d(TAG, "processingUrl:$this")
        }
    }

    /**
     * KEY_DATA_WRAPPER is the intent extra that parseData reads. setNavBarButtonStyle compares
     * against the style constants, and any value other than "0" is treated as white.
     */
    companion object {
        const val TAG = "BaseWebActivity"
        const val KEY_DATA_WRAPPER = "data_wrapper"
        const val NAVBAR_BUTTON_STYLE_BLACK = "0"
        const val NAVBAR_BUTTON_STYLE_WHITE = "1"
    }

    /**
     * Stays true until the first keyboard-hidden notice; until then onVisibilityChanged never adds
     * a bottom margin when the keyboard shows.
     */
    open var isFirstShowIme: Boolean = true
    open var keyboardStatusDetector: KeyboardStatusDetector = KeyboardStatusDetector()
    /**
     * Set by the page through setCloseButtonDefaultBehaviour. While true, the next close tap is
     * reported to the page instead of closing, and the flag then resets, so each opt-in covers one
     * tap.
     */
    open var closeButtonDefaultBehavior: Boolean = false
    /**
     * currentURL is refreshed on every onPageFinished, originalURL holds the last URL given to
     * loadUrl, and homeURL comes from the wrapper and is used by homepage().
     */
    open var currentURL: String = ""
    open var originalURL: String = ""
    open var homeURL: String = ""
    open var keyboardUtils: KeyboardUtils? = null
    /**
     * Assigned in initJsHandler during init(), so any read before that point throws
     * UninitializedPropertyAccessException.
     */
    lateinit var jsHandler: JavaScriptHandlerImpl
    /**
     * Filled from the wrapper's headers (parseData), then from the bridge's headers
     * (initJsHandler), then from each loadUrl argument. Nothing is removed, so a later put with
     * the same key overwrites the earlier value, and every load sends the merged set.
     */
    open val commonHeaders = HashMap<String, String>()
    /**
     * One-shot flag. A home-button tap sets it, and doUpdateVisitedHistory consumes it once the
     * next entry is recorded, so the home page is left as the only history entry.
     */
    open var needClearHistory: Boolean = false

    open var webView: WebView? = null
    open var progress: ProgressBar? = null
    open var layoutRootView: LinearLayout? = null
    open var layoutErrorView: RelativeLayout? = null
    open var layoutHeaderView: RelativeLayout? = null
    open var layoutStatusBar: RelativeLayout? = null
    open var btnReload: Button? = null
    open var ivClose: ImageView? = null
    open var ivBack: ImageView? = null
    open var ivHomePage: ImageView? = null
    open var tvReloadTip: TextView? = null
    open var tvTitle: TextView? = null
    open var wrapper: CommonWebDataWrapper? = null
    /**
     * Starts at LOADING, so the first loadUrl's updateWebViewState(LOADING) returns early and the
     * views keep their layout defaults until the state changes.
     */
    open var webLoadState: WebState = WebState.LOADING

    /**
     * The order matters. setContentView must come before init because initView uses findViewById.
     * parseData must come before init because initView reads the wrapper's colours and icons. load
     * must come last because it needs jsHandler to build the URL.
     */
    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.d(TAG, "onCreate")
        setDecorViewRTL()
        setSystemUiVisibilityBelow15(this)
        setNavigationBarPadding()
        setContentView(R.layout.ops_a_activity_web)
        ImageLoaderHelper.initImageLoader(this)
        AndroidBug5497Workaround.assistActivity(this)
        registerEventHub()
        parseData()
        beforeInit()
        init()
        afterInit()
        load()
    }

    @CallSuper
    override fun attachBaseContext(newBase: Context) {
        try {
            super.attachBaseContext(
                LanguageUtils.attachLanguages(
                    newBase,
                    Locale(I18NHelper.getCurrentI18NItem().locale)
                )
            )
        } catch (e: Exception) {
            LogUtils.e(TAG, e.message)
            super.attachBaseContext(newBase)
        }
    }

    /**
     * Only the locale equal to I18NItem.ARB's switches the window to RTL. Every other locale
     * forces LTR, whatever the system direction is.
     */
    private fun setDecorViewRTL() {
        if (I18NHelper.getCurrentI18NItem().locale.equals(I18NItem.ARB.locale)) {
            window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
        } else {
            window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
    }

    /**
     * Mirrors the back icon for that same locale so the arrow points along the RTL direction. It
     * must run after initView has found ivBack.
     */
    private fun initRTLUI() {
        if (I18NHelper.getCurrentI18NItem().locale.equals(I18NItem.ARB.locale)) {
            ivBack?.scaleX = -1f
        } else {
            ivBack?.scaleX = 1f
        }
    }

    /**
     * Requires webView to be non-null, so it must run after initView. The bridge's headers are
     * merged before any load, and the handler is exposed to page script under the namespace it
     * reports.
     */
    private fun initJsHandler() {
        LogUtils.d(TAG, "before js handler")
        jsHandler = JavaScriptHandlerImpl(this, webView!!, getAppName(), this)
        val headers = jsHandler.getJSBridgeInHeaders()
        commonHeaders.putAll(headers)
        webView?.addJavascriptInterface(jsHandler, jsHandler.getJSNameSpace())
        LogUtils.d(TAG, "after js handler")
    }

    /**
     * Forwards keyboard visibility and height to the bridge so the page can adjust its own layout.
     */
    private fun initKeyboard() {
        keyboardUtils = KeyboardUtils(this)
        keyboardUtils?.addOnSoftKeyBoardVisibleListener(object :
            KeyboardUtils.KeyboardListener {
            override fun onKeyboardVisible(isVisible: Boolean, keyboardHeight: Int) {
                jsHandler?.onKeyboardVisible(isVisible, keyboardHeight)
            }
        })
    }

    /**
     * Builds the user agent from the WebView's current one plus the bridge's marker. It reads
     * jsHandler, so it runs after initJsHandler, and it runs before load so the first request
     * already carries it.
     */
    private fun initUserAgent() {
        webView!!.settings.apply {
            userAgentString = generateWebUA(
                this@BaseWebActivity,
                userAgentString,
                jsHandler.getJSBridgeInUserAgent()
            )
        }
    }

    private fun initView() {
        layoutRootView = findViewById(R.id.rl_root_content_view)
        webView = findViewById(R.id.wv_tsh)
        progress = findViewById(R.id.pb_web_content_load_progress)
        layoutErrorView = findViewById(R.id.rl_load_error)
        layoutErrorView?.visibility = View.GONE
        btnReload = findViewById(R.id.bt_reload)
        btnReload?.text = I18NHelper.getString("ops_a_reload")
        btnReload?.setOnClickListener(this)
        tvReloadTip = findViewById(R.id.tv_load_error_tip)
        tvReloadTip?.text = I18NHelper.getString("ops_a_load_failed")
        ivClose = findViewById(R.id.iv_close)
        ivClose?.setOnClickListener(this)
        ivBack = findViewById(R.id.iv_back_content)
        ivBack?.setOnClickListener(this)
        ivBack?.visibility = View.INVISIBLE
        ivHomePage = findViewById(R.id.iv_homepage)
        ivHomePage?.setOnClickListener(this)
        ivHomePage?.visibility = View.GONE
        tvTitle = findViewById(R.id.tv_title)
        // A resource id of 0, whether from a missing wrapper or from the wrapper itself, keeps the
        // icon set in the layout.
        val backResId = wrapper?.getBackBtnResourceId() ?: 0
        if (backResId != 0) ivBack?.setImageResource(backResId)
        val closeResId = wrapper?.getCloseBtnResourceId() ?: 0
        if (closeResId != 0) ivClose?.setImageResource(closeResId)

        layoutHeaderView = findViewById(R.id.rl_header)
        layoutHeaderView?.setOnClickListener { scrollToTop() }

        // Falls back to "#333333" both when the wrapper or its colour is null and when the colour
        // is an empty string. The result colours the header, the status-bar strip and the reload
        // button's ripple. A malformed string makes Color.parseColor throw
        // IllegalArgumentException, which is not caught here.
        val headerColor = wrapper?.getHeaderBarBackgroundColor() ?: "#333333"
        val barColor = if (TextUtils.isEmpty(headerColor)) "#333333" else headerColor
        layoutHeaderView?.setBackgroundColor(Color.parseColor(barColor))
        layoutStatusBar = findViewById(R.id.view_status_bar)
        layoutStatusBar?.setBackgroundColor(Color.parseColor(barColor))
        // Sizes the status-bar strip to getStatusBarHeight so the header begins below the system
        // status bar.
        layoutStatusBar?.layoutParams?.let {
            it.height = getStatusBarHeight(this)
            layoutStatusBar?.layoutParams = it
        }

        ivBack?.background = ContextCompat.getDrawable(
            this,
            R.drawable.ops_a_bg_ripple_gray_radius_100
        )
        ivClose?.background =
            ContextCompat.getDrawable(this, R.drawable.ops_a_bg_ripple_gray_radius_100)

        // The casts expect this resource to be a RippleDrawable whose first layer is a
        // GradientDrawable. That layer is recoloured to the bar colour so the reload button
        // matches the header.
        val rippleDrawable =
            ContextCompat.getDrawable(this, R.drawable.ops_a_bg_ripple_gray) as RippleDrawable
        if (rippleDrawable.numberOfLayers > 0) {
            (rippleDrawable.getDrawable(0) as GradientDrawable).color =
                ColorStateList.valueOf(Color.parseColor(barColor))
        }
        btnReload?.background = rippleDrawable
    }

    /**
     * On API 30 and above, pads the bottom of the decor view by the navigation-bar inset (for
     * example 48px), so content is not drawn under that bar. It returns the insets unchanged so
     * child views still receive them. Below API 30 nothing is installed.
     */
    private fun setNavigationBarPadding() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.setOnApplyWindowInsetsListener { view, windowInsets ->
                view.setPadding(
                    0,
                    0,
                    0,
                    windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom
                )
                windowInsets
            }
        }
    }

    private fun initWebView() {
        // JavaScript is needed for the bridge and DOM storage for page state. Mixed content is
        // refused, and passwords and form data are not saved.
        webView!!.settings.apply {
            this.javaScriptEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            this.savePassword = false
            this.domStorageEnabled = true
            this.saveFormData = false
            this.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        }
        webView?.webViewClient = object : WebViewClient() {
            // Clearing history here, after the new entry is recorded, rather than when the load
            // starts, keeps the page that is loading and drops everything before it.
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                if (needClearHistory) {
                    LogUtils.i(TAG, "doUpdateVisitedHistory clearHistory")
                    needClearHistory = false
                    webView?.clearHistory()
                }
            }

            // Records the URL, lets the bridge check the page's meta, and runs the subclass hook
            // before resolving state. Only LOADING is promoted to SUCCESS, so a main-frame error
            // stays ERROR. The back button shows only in SUCCESS when the WebView has history to
            // go back to.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                LogUtils.i(TAG, "onPageFinished url:$url")
                currentURL = url.toString()
                jsHandler.checkGPCBridgeMeta()
                onPageFinished(url)
                LogUtils.d(TAG, "MODEL:" + Build.MODEL)
                val manufacturer = Build.MANUFACTURER
                LogUtils.d(TAG, "MANUFACTURER:$manufacturer")
                // The keyboard detector is attached only when Build.MANUFACTURER matches this
                // value, and it is registered again on every finished page.
                if (TextUtils.equals("OnePlus", manufacturer)) {
                    keyboardStatusDetector.setVisibilityListener(this@BaseWebActivity)
                    keyboardStatusDetector.registerActivity(this@BaseWebActivity)
                }
                if (webLoadState == WebState.LOADING) {
                    updateWebViewState(WebState.SUCCESS)
                }
                if (webLoadState == WebState.SUCCESS) {
                    setNavBarBackButton(view?.canGoBack() != true)
                } else {
                    setNavBarBackButton(true)
                }
            }

            // Only main-frame failures switch the state to ERROR. Failed sub-resources such as
            // images or scripts are only logged.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                LogUtils.e(TAG, "onReceivedError:" + error.errorCode + ";" + error.description)
                if (request.isForMainFrame) {
                    updateWebViewState(WebState.ERROR)
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                LogUtils.d(TAG, "SDK_INT:" + Build.VERSION.SDK_INT)
                LogUtils.d(TAG, "shouldOverrideUrlLoading url:$url")
                if (OperationsSDKApplication.isDebug()) {
                    val uri = Uri.parse(url)
                    val debug = uri.getQueryParameter("debug")
                    if (debug.isNullOrEmpty()) {
                        val newUri = uri.buildUpon()
                            .appendQueryParameter("debug", "1")
                            .build()
                        val newUrl = newUri.toString()
                        LogUtils.d(TAG, "shouldOverrideUrlLoading debug url:$newUrl")
                        view?.loadUrl(newUrl)
                        return true
                    }
                }
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
        webView?.webChromeClient = (object : WebChromeClient() {
            override fun onConsoleMessage(msg: ConsoleMessage?): Boolean {
                LogUtils.d(TAG, "console msg:${msg?.message()}")
                return super.onConsoleMessage(msg)
            }

            // In SUCCESS, the bar is shown at 50% or below and hidden at 90% or above; between 51
            // and 89 it keeps whatever visibility it had. For example, a reload reported at 30, 70
            // and 95 shows the bar, keeps it, then hides it and refreshes the back button. In
            // LOADING, visibility is left to showLoadingView. In ERROR, 90% or more only hides the
            // back button.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                if (webLoadState == WebState.SUCCESS && newProgress <= 50) {
                    progress?.visibility = View.VISIBLE
                }
                if (webLoadState == WebState.SUCCESS && newProgress >= 90) {
                    progress?.visibility = View.GONE
                }
                progress?.progress = newProgress
                if (webLoadState == WebState.SUCCESS && newProgress >= 90) {
                    LogUtils.d(TAG, "onProgressChanged: newProgress >= 70")
                    setNavBarBackButton(view.canGoBack() != true)
                }
                if (webLoadState == WebState.ERROR && newProgress >= 90) {
                    LogUtils.d(TAG, "onProgressChanged: newProgress >= 70")
                    setNavBarBackButton(true)
                }
                super.onProgressChanged(view, newProgress)
            }
        })
    }

    /**
     * Uses the typed getParcelableExtra on API 33 and above and the untyped one below. A missing
     * intent or wrapper calls finish(), but onCreate continues after this returns, so init and
     * load still run with wrapper null and originalURL still empty.
     */
    private fun parseData() {

        intent?.let {
            wrapper =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) it.getParcelableExtra(
                    KEY_DATA_WRAPPER,
                    CommonWebDataWrapper::class.java
                )
                else it.getParcelableExtra(KEY_DATA_WRAPPER)
            wrapper?.let { dataWrapper ->
                LogUtils.d(TAG, "CommonWebViewDataWrapper: $dataWrapper")
                originalURL = dataWrapper.getUrl().toString()
                homeURL = dataWrapper.getHomeUrl().toString()
                dataWrapper.getHeaders()?.let {
                    commonHeaders.putAll(it)
                }
            } ?: run {
                LogUtils.e(TAG, "CommonWebViewDataWrapper is null")
                finish()
            }
        } ?: kotlin.run {
            LogUtils.e(TAG, "Intent is null")
            finish()
        }

    }

    /**
     * The given headers are merged into commonHeaders for good, not only for this request. load()
     * passes commonHeaders itself, which makes the putAll a no-op.
     */
    fun loadUrl(url: String, headers: HashMap<String, String> = HashMap()) {
        originalURL = url
        commonHeaders.putAll(headers)
        updateWebViewState(WebState.LOADING)
        webView?.loadUrl(getProcessingURL(url), commonHeaders)
    }

    /**
     * Runs after the WebView and bridge are configured and before the first load.
     */
    open fun afterInit() {

    }

    /**
     * Runs after parseData and before any view has been looked up, so views and jsHandler are not
     * yet available.
     */
    open fun beforeInit() {

    }

    private fun init() {
        LogUtils.d(TAG, "init start")
        initView()
        initKeyboard()
        initRTLUI()
        initJsHandler()
        initWebView()
        initUserAgent()
        LogUtils.d(TAG, "init end")
    }

    /**
     * Called from the WebViewClient after the bridge's meta check and before the load state is
     * resolved, so webLoadState may still be LOADING here.
     */
    open fun onPageFinished(urlStr: String?) {

    }

    @CallSuper
    override fun onVisibilityChanged(
        visible: Boolean,
        keyboardHeightInPx: Int,
        windowStableHeight: Int
    ) {
        LogUtils.d(TAG, "onVisibilityChanged:$visible")
        if (!visible) {
            isFirstShowIme = false
            layoutRootView?.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        } else {
            val bottom = layoutRootView?.bottom ?: 0
            LogUtils.d(TAG, "findRootView().bottom:$bottom")
            LogUtils.d(TAG, "findRootView().rootViewHeight:$keyboardHeightInPx")
            LogUtils.d(TAG, "findRootView().imeHeight:$windowStableHeight")

            if (!isFirstShowIme && bottom == keyboardHeightInPx) {
                val newBottom = bottom - windowStableHeight
                LogUtils.d(TAG, "findRootView().newBottom:$newBottom")
                val layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                layoutParams.setMargins(0, 0, 0, windowStableHeight)
                layoutRootView?.layoutParams = layoutParams
            }
        }
    }

    /**
     * Does not clear history itself; the home-button branch of onClick sets needClearHistory
     * before calling this.
     */
    open fun homepage() {
        updateWebViewState(WebState.LOADING)
        webView?.loadUrl(getProcessingURL(homeURL), commonHeaders)
    }

    @CallSuper
    open fun reload() {
        updateWebViewState(WebState.LOADING)
        webView?.reload()
    }


    /**
     * The three show methods keep the error layout, the WebView and the progress bar mutually
     * exclusive, with exactly one of them visible.
     */
    private fun showWebView() {
        layoutErrorView?.visibility = View.GONE
        webView?.visibility = View.VISIBLE
        progress?.visibility = View.GONE
    }

    private fun showLoadingView() {
        layoutErrorView?.visibility = View.GONE
        webView?.visibility = View.GONE
        progress?.visibility = View.VISIBLE
    }

    private fun showErrorView() {
        layoutErrorView?.visibility = View.VISIBLE
        webView?.visibility = View.GONE
        progress?.visibility = View.GONE
    }

    /**
     * Setting the current state again does nothing, so a second LOADING while already loading does
     * not re-run showLoadingView.
     */
    private fun updateWebViewState(state: WebState) {
        if (state == webLoadState) {
            LogUtils.d(TAG, "updateWebViewState: state == webLoadState")
            return
        }
        webLoadState = state
        if (webLoadState == WebState.LOADING) {
            showLoadingView()
        } else if (webLoadState == WebState.ERROR) {
            showErrorView()
        } else if (webLoadState == WebState.SUCCESS) {
            showWebView()
        }
    }

    @CallSuper
    open fun load() {
        loadUrl(originalURL, commonHeaders)
    }


    /**
     * A back tap makes the WebView visible again even from the error layout, but webLoadState is
     * not changed. A home tap arms the history clear, hides the home and back buttons, then loads
     * the home URL.
     */
    override fun onClick(v: View?) {
        if (v == ivClose) {
            if (closeButtonDefaultBehavior) {
                jsHandler?.sendCloseButtonDefaultBehaviourResponser()
                closeButtonDefaultBehavior = false
            } else {
                closeView()
            }
        } else if (v == ivBack) {
            LogUtils.d(TAG, "v == back")
            showWebView()
            handleOnBackPressed()
        } else if (v == ivHomePage) {
            LogUtils.d(TAG, "v == homepage")
            needClearHistory = true
            setHomePageHidden(true)
            setNavBarBackButton(true)
            homepage()
        } else if (v == btnReload) {
            reload()
        }
    }

    /**
     * Forwards the result to the bridge, which is what starts pickers and other activities for the
     * page.
     */
    @CallSuper
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        jsHandler?.onActivityResult(requestCode, resultCode, data)
    }

    @Suppress("DEPRECATION")
    @CallSuper
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so the bridge can complete permission requests made for the page.
        jsHandler?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Detaches keyboard listeners and events before destroying the bridge and the WebView. Setting
     * webView to null turns later posted webView?. calls into no-ops.
     */
    override fun onDestroy() {
        super.onDestroy()
        LogUtils.i(TAG, "onDestroy")
        keyboardUtils?.removeOnSoftKeyBoardVisibleListener()
        keyboardStatusDetector.destory()
        unregisterEventHub()
        jsHandler.onDestroy()
        webView?.destroy()
        webView = null
    }

    /**
     * These two subscriptions must match unregisterEventHub, which onDestroy calls.
     */
    private fun registerEventHub() {
        EventHub.register("ACTION_WEB_APP_NOTIFICATION", this)
        EventHub.register("ACTION_PANEL_CLOSE", this)
    }

    private fun unregisterEventHub() {
        EventHub.unRegister("ACTION_WEB_APP_NOTIFICATION", this)
        EventHub.unRegister("ACTION_PANEL_CLOSE", this)
    }

    /**
     * A notification's JSON must carry "m_web_app" and "web_app_payload", and it is passed to the
     * page only when m_web_app equals this activity's app name; parse errors are logged. Every
     * notification event returns true, even one meant for another app. A panel-close event is
     * consumed only when its message equals the app name; otherwise false is returned.
     */
    override fun onReceive(event: String, messageInfo: String?): Boolean {
        LogUtils.i(TAG, "onReceive Event:$event")
        if ("ACTION_WEB_APP_NOTIFICATION".equals(event)) {
            runOnUiThread {
                try {
                    val jo = JSONObject(messageInfo.toString())
                    val webApp = jo.optString("m_web_app")
                    val notice = jo.optString("web_app_payload")
                    if (webApp.equals(getAppName())) {
                        jsHandler.didReceivedRemoteNotification(notice)
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, e.message)
                }
            }
            return true
        }
        if ("ACTION_PANEL_CLOSE".equals(event)) {
            if (getAppName().equals(messageInfo)) {
                runOnUiThread {
                    closeView()
                }
                return true
            }

        }
        return false
    }


    /**
     * Always reports the press as handled. With history, the decision goes to the page; with none,
     * the activity closes.
     */
    override fun handleOnBackPressed(): Boolean {
        if (webView != null && webView!!.canGoBack()) {
            goBackByJS()
        } else {
            closeView()
        }
        return true
    }

    /**
     * 交由H5最终控制回退跳转
     */
    open fun goBackByJS() {
        LogUtils.d(TAG, "goBackByJS")
        jsHandler?.goBack()
    }

    /**
     * Checks canGoBack again on the UI thread because history may have changed since the request.
     * With nothing to go back to, it closes.
     */
    override fun goBack() {
        runOnUiThread {
            if (webView?.canGoBack() == true) {
                webView?.goBack()
            } else {
                closeView()
            }
        }
    }

    /**
     * A null wrapper or app name yields the text "null", since Kotlin's toString on a null
     * receiver returns that.
     */
    fun getAppName(): String {
        return wrapper?.getAppName().toString()
    }

    /**
     * onPreClose runs before finish() on the UI thread, so cleanup and the pre-close event always
     * come before the activity ends.
     */
    override fun closeView() {
        runOnUiThread {
            onPreClose()
            finish()
        }
    }

    @CallSuper
    open fun onPreClose() {
        UploadFileManager.sharedInstance()?.clear()
        jsHandler?.disappear()
        EventHub.postEvent("ACTION_MODULE_PRE_CLOSE", "${getAppName()}")
    }

    /**
     * A hidden back button keeps its slot (INVISIBLE) only while the home button is hidden.
     * Showing home turns an INVISIBLE back into GONE so home takes that space, and hiding home
     * does the reverse. A VISIBLE back is never touched.
     */
    override fun setHomePageHidden(isHidden: Boolean) {
        runOnUiThread {
            try {
                //H5控制首页的显示或隐藏
                if (isHidden) {
                    ivHomePage?.visibility = View.GONE
                    if (ivBack?.visibility == View.GONE) {
                        ivBack?.visibility = View.INVISIBLE
                    }
                } else {
                    ivHomePage?.visibility = View.VISIBLE
                    if (ivBack?.visibility == View.INVISIBLE) {
                        ivBack?.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, e.message)
            }
        }
    }

    /**
     * "0" tints back, close and home icons dark grey. Any other value, null included, tints them
     * white.
     */
    override fun setNavBarButtonStyle(style: String?) {
        if (NAVBAR_BUTTON_STYLE_BLACK == style) {
            ivBack?.imageTintList = ColorStateList.valueOf(Color.parseColor("#333333"))
            ivClose?.imageTintList = ColorStateList.valueOf(Color.parseColor("#333333"))
            ivHomePage?.imageTintList = ColorStateList.valueOf(Color.parseColor("#333333"))
        } else {
            ivBack?.imageTintList = ColorStateList.valueOf(Color.parseColor("#FFFFFF"))
            ivClose?.imageTintList = ColorStateList.valueOf(Color.parseColor("#FFFFFF"))
            ivHomePage?.imageTintList = ColorStateList.valueOf(Color.parseColor("#FFFFFF"))
        }
    }

    /**
     * Header and status-bar strip take the same colour. A null or malformed colour is logged and
     * both keep their current colour.
     */
    override fun setNavBarBackground(color: String?) {
        runOnUiThread {
            try {
                layoutHeaderView?.setBackgroundColor(Color.parseColor(color))
                layoutStatusBar?.setBackgroundColor(Color.parseColor(color))
            } catch (e: Exception) {
                LogUtils.e(TAG, e.message)
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun setRippleColor(color: String?) {
        runOnUiThread {
            try {
                // 创建 ripple
                val ripple1 = ContextCompat.getDrawable(
                    this,
                    R.drawable.ops_a_bg_ripple_gray_radius_100
                ) as RippleDrawable?
                ripple1!!.setColor(ColorStateList.valueOf(Color.parseColor(color)))
                val ripple2 = ContextCompat.getDrawable(
                    this,
                    R.drawable.ops_a_bg_ripple_gray_radius_100
                ) as RippleDrawable?
                ripple2!!.setColor(ColorStateList.valueOf(Color.parseColor(color)))
                ivBack?.background = ripple1
                ivClose?.background = ripple2
            } catch (e: Exception) {
                LogUtils.e(TAG, e.message)
            }
        }
    }

    /**
     * Triggered by a tap on the header; the bridge passes it on to the page.
     */
    fun scrollToTop() {
        LogUtils.d(TAG, "scrollToTop")
        jsHandler?.scrollToTop()
    }

    /**
     * Empty bridge callbacks that subclasses may override.
     */
    override fun onQueryProducts() {

    }

    override fun onRepay(s: String?) {

    }

    /**
     * Arms or disarms the one-tap close interception used in onClick.
     */
    override fun setCloseButtonDefaultBehaviour(isDefault: Boolean) {
        closeButtonDefaultBehavior = isDefault
    }

    /**
     * A hidden back button becomes INVISIBLE, keeping header spacing, unless the home button is
     * visible; in that case it becomes GONE so the home icon takes its place.
     */
    override fun setNavBarBackButton(isHidden: Boolean) {
        runOnUiThread {
            if (isHidden) {
                if (ivHomePage == null || ivHomePage?.visibility != View.VISIBLE) {
                    ivBack?.visibility = View.INVISIBLE
                } else {
                    ivBack?.visibility = View.GONE
                }
            } else {
                ivBack?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * INVISIBLE keeps the header layout steady, and clickability is switched together with
     * visibility.
     */
    override fun setNavBarCloseButton(isHidden: Boolean) {
        runOnUiThread {
            if (isHidden) {
                ivClose?.visibility = View.INVISIBLE
                ivClose?.isClickable = false
            } else {
                ivClose?.visibility = View.VISIBLE
                ivClose?.isClickable = true
            }
        }
    }

    /**
     * A null or malformed colour is logged and the title keeps its colour.
     */
    override fun setTitleColor(color: String?) {
        runOnUiThread {
            try {
                tvTitle?.setTextColor(Color.parseColor(color))
            } catch (e: Exception) {
                LogUtils.e(TAG, e.message)
            }
        }
    }

    override fun setTitle(title: String?) {
        runOnUiThread {
            tvTitle?.text = title
        }
    }

    /**
     * Maps four ids to built-in panels and opens any other id as a generic web app at the given
     * path. closeButtonVisible 0 then closes this activity, and any other value keeps it. A null
     * id does nothing, not even closing.
     */
    override fun openWebApp(webAppId: String?, path: String, closeButtonVisible: Int) {
        webAppId?.let {
            when (webAppId) {
                "ticket" -> {
                    OperationsSDK.sharedInstance().ticketService()
                        .showPanel(this@BaseWebActivity)
                }

                "livechat" -> {
                    OperationsSDK.sharedInstance().liveChat()
                        .showPanel(this@BaseWebActivity)
                }

                "game_community" -> {
                    OperationsSDK.sharedInstance().gameCommunity()
                        .showPanel(this@BaseWebActivity, "")

                }

                "prime" -> {
                    OperationsSDK.sharedInstance().primeMembership()
                        .showPanel(this@BaseWebActivity)

                }

                else -> OperationsSDK.sharedInstance().webApp
                    .openWithPath(this@BaseWebActivity, webAppId, path, null, -1)

            }
            if (closeButtonVisible == 0) {
                closeView()
            }
        }
    }

    /**
     * Each target accepts two spellings. An unknown type is only logged, yet a closeButtonVisible
     * of 0 still closes this activity. A null type does nothing.
     */
    override fun turnTo(type: String?, closeButtonVisible: Int) {
        type?.let {
            when (it) {
                "ticket", "TSH" -> {
                    OperationsSDK.sharedInstance().ticketService()
                        .showPanel(this@BaseWebActivity)
                }

                "livechat", "LiveChat" -> {
                    OperationsSDK.sharedInstance().liveChat()
                        .showPanel(this@BaseWebActivity)

                }

                "prime", "PrimeMembership" -> {
                    OperationsSDK.sharedInstance().primeMembership()
                        .showPanel(this@BaseWebActivity)
                }

                "game_community","GAME_COMMUNITY" -> {
                    OperationsSDK.sharedInstance().gameCommunity()
                        .showPanel(this@BaseWebActivity, "")
                }

                else -> {
                    LogUtils.e(TAG, "turnTo: type is not supported")
                }
            }
            if (closeButtonVisible == 0) {
                closeView()
            }
        }
    }

    /**
     * Posts the count as JSON text. For example, app "abc" and count 3 give
     * {"webAppId":"abc","count":3}.
     */
    override fun updateUnreadCount(count: Int) {
        runOnUiThread {
            try {
                val jo = JSONObject()
                jo.put("webAppId", getAppName())
                jo.put("count", count)
                EventHub.postEvent(
                    "ACTION_MODULE_NOTICE_COUNT_UPDATE",
                    "${jo}"
                )
            } catch (e: Exception) {
                LogUtils.e(TAG, e.message)
            }
        }
    }

    /**
     * A null or empty maxDuration opens the image picker; any other value opens the media picker
     * with that duration. A null size limit is passed as 0L.
     */
    override fun pickupMedia(
        requestCode: Int,
        identifier: String,
        uploadToken: String,
        maxSizeInBytes: Long?,
        maxDuration: String?
    ) {
        if (TextUtils.isEmpty(maxDuration)) {
            jsHandler?.openImagePicker(
                requestCode,
                identifier,
                uploadToken,
                maxSizeInBytes ?: 0L
            )
        } else {
            jsHandler?.openMediaPicker(
                requestCode,
                identifier,
                maxDuration.toString(),
                uploadToken,
                maxSizeInBytes ?: 0L
            )
        }
    }

    /**
     * Shows the error layout without changing webLoadState. If the state was SUCCESS, a later
     * onPageFinished does not bring the WebView back, while reload() or homepage() passes through
     * LOADING first and does.
     */
    override fun showWebErrorPage() {
        webView?.post {
            setNavBarBackButton(true)
            showErrorView()
        }
    }

    /**
     * Posting to the WebView runs the clear on the UI thread, whichever thread the bridge calls
     * from.
     */
    override fun clearHistory() {
        webView?.post {
            webView?.clearHistory()
        }
    }

}
