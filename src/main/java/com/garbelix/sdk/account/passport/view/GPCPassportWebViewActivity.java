/*
 * Hosts the account web page in a CommonWebViewLayout and hands its outcome back to the caller as
 * an activity result. startActivityForResult passes an IGPCPassportParamsProxy in the intent.
 * onCreate reads it, builds the entry URL for the sign-in or bind scenario, assembles the request
 * headers and loads the page. A navigation to an /embed/result URL is parsed for code, msg, token
 * and is_new_user, and back, close and login-page load errors also end the activity. Each result
 * set here goes through setPassportResult, whose extras and result codes are the ones
 * GPCPassportLoginManager.onActivityResult reads.
 */
package com.garbelix.sdk.account.passport.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.garbelix.sdk.GPCBaseActivity;
import com.garbelix.sdk.GPCWebViewLayout;
import com.garbelix.sdk.account.passport.GPCPassportLoginManager;
import com.garbelix.sdk.account.passport.bean.GPCScenario;
import com.garbelix.sdk.i18n.GPCI18NHelper;
import com.garbelix.sdk.i18n.GPCI18NItem;
import com.garbelix.sdk.misc.R;
import com.garbelix.sdk.utils.common.webview.CommonWebViewLayout;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.sdk.utils.modules.matcher.IURLMatcher;
import com.garbelix.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 账号中心的 webview handle类
 */
public class GPCPassportWebViewActivity extends GPCBaseActivity {

    public static final String LOG_TAG = "GPCPassportWebViewActivity";
    public static final String PARAMS_PROXY_KEY = "passportParamsProxy";
    public RelativeLayout contentLayout;

    /**
     * Query keys read from the /embed/result URL; a code equal to SUCCESS_CODE marks success.
     */
    public static final String QUERY_CODE = "code";
    public static final String QUERY_MSG = "msg";
    public static final String QUERY_TOKEN = "token";
    public static final String IS_NEW_USER = "is_new_user";
    public static final String SUCCESS_CODE = "0";
    /**
     * Written into the for_audting query parameter of the sign-in URL.
     */
    public static final int FALSE = 0;
    public static final int TRUE = 1;

    public IGPCPassportParamsProxy paramsProxy;
    public CommonWebViewLayout webViewLayout;
    public IURLMatcher urlMatcher;

    /**
     * The proxy is stored through the Serializable extra overload and read back in onCreate with
     * getSerializableExtra; requestCode is the value GPCPassportLoginManager later matches.
     */
    public static void startActivityForResult(Activity activity, int requestCode, IGPCPassportParamsProxy passportParamsProxy) {
        Intent intent = new Intent(activity, GPCPassportWebViewActivity.class);
        intent.putExtra(PARAMS_PROXY_KEY, passportParamsProxy);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean handleOnBackPressed() {
        // Back walks the web view history first, and only when there is none does it report a
        // cancel and close.
        if (webViewLayout.getWebView().canGoBack()) {
            webViewLayout.getWebView().goBack();
        } else {
            setPassportResult(GPCPassportLoginManager.RESULT_CODE_CANCEL, "", "", "", false);
            finish();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        applyLayoutDirection();

        setContentView(R.layout.gpc_a_misc_activity_passport_webview);


        paramsProxy = (IGPCPassportParamsProxy) getIntent().getSerializableExtra(PARAMS_PROXY_KEY);
        // The page's base URL comes from the local web URL configuration entry for "account".
        urlMatcher  = ModulesManager.getLocalConfigManager().getWebUrl("account");
        webViewLayout = new CommonWebViewLayout(context);
        boolean isForAudting = paramsProxy.getIsForAudting();
        // In compliance-review mode the header takes the caller's background colour and white
        // title text.
        if (isForAudting) {
            webViewLayout.setHeaderViewBackgroundColor(paramsProxy.getHeaderBackground());
            webViewLayout.setWebViewNavBarButtonStyle("1");
            webViewLayout.setWebViewTitleColor("#FFFFFF");
        }
        this.contentLayout = (RelativeLayout) findViewById(R.id.rl_content);
        this.contentLayout.addView(webViewLayout);

        webViewLayout.setWebViewState(new GPCWebViewLayout.WebViewState() {
            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Load errors and HTTP errors share one handler, which reacts only to the login
                // page itself.
                onRequestError(request);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                onRequestError(request);
            }

            @Override
            public void shouldOverrideUrlLoading(WebView view, String url) {
                LogUtils.d(LOG_TAG, url);
                // Any URL containing /embed/result ends the page; for example
                // ...?code=0&token=abc&is_new_user=1 gives success with token abc and a new user,
                // while code=1002 gives a failed result carrying "1002".
                if (url.contains("/embed/result")) {
                    String queryStr = URI.create(url).getQuery();
                    if (queryStr != null) {
                        String[] params = queryStr.split("&");
                        try {
                            // Missing keys stay empty, and is_new_user defaults to "0", so only an
                            // explicit "1" marks a new user.
                            String code = "", msg = "", token = "", isNewUser = SUCCESS_CODE;
                            for (String param : params) {
                                // A parameter without "=" makes indexOf return -1 and substring
                                // throw, and the catch below turns that into a failed result with
                                // code 114101.
                                int index = param.indexOf("=");
                                String key = param.substring(0, index);
                                String value = param.substring(index + 1);
                                if (QUERY_CODE.equals(key)) {
                                    code = value;
                                } else if (QUERY_MSG.equals(key)) {
                                    msg = value;
                                } else if (QUERY_TOKEN.equals(key)) {
                                    token = value;
                                } else if (IS_NEW_USER.equals(key)) {
                                    isNewUser = value;
                                }
                            }

                            if (SUCCESS_CODE.equals(code)) {
                                finishWithResult(GPCPassportLoginManager.RESULT_CODE_SUCEESS, code, msg, token, TextUtils.equals("1", isNewUser));
                            } else {
                                finishWithResult(GPCPassportLoginManager.RESULT_CODE_FAILED, code, msg, token, false);
                            }

                        } catch (Exception e) {
                            LogUtils.e(LOG_TAG, "", e);
                            finishWithResult(GPCPassportLoginManager.RESULT_CODE_FAILED, "114101", "", "", false);
                        }
                    }
                    // The activity finishes even when the URL has no query; in that case no result
                    // was set on this path.
                    GPCPassportWebViewActivity.this.finish();
                }
            }

            @Override
            public void closeButtonClickListener() {
                // The close button reports a cancel, which the manager maps to 114103.
                finishWithResult(GPCPassportLoginManager.RESULT_CODE_CANCEL, "", "", "", false);
                GPCPassportWebViewActivity.this.finish();
            }
        });

        // Sign-in replaces this template with one that also carries for_audting as 1 or 0, binding
        // fills in scenario=bind, and Locale.US keeps the formatted digits ASCII.
        String url = urlMatcher.URL() + "/embed/entry?scenario=%s";
        if (GPCScenario.PassportScenarioLogin.getScenario() == paramsProxy.getScenario()) {
            url = String.format(Locale.US, urlMatcher.URL() + "/embed/entry?scenario=%s&for_audting=%d",
                    "sign_in", paramsProxy.getIsForAudting() ? TRUE : FALSE);
        } else if (GPCScenario.PassportScenarioBinding.getScenario() == paramsProxy.getScenario()) {
            url = String.format(Locale.US, url, "bind");
        } else {
            LogUtils.e(LOG_TAG, "unknown scenario:" + paramsProxy.getScenario());
        }

        // 获取headers时使用decode后的url
        String realUrl = url;
        try {
            // The decoded output of getProcessingURL is used only for the header lookup; loadUrl
            // below still receives the undecoded url.
            realUrl = URLDecoder.decode(webViewLayout.getProcessingURL(realUrl), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // 解码失败时使用原url
        }
        Map<String, String> headersTmp = paramsProxy.getHeaders(realUrl);
        Map<String, String> headers = new HashMap<>(headersTmp.size());
        // Per-URL header names are lower-cased with Locale.US, so Content-Type becomes
        // content-type; common headers are added afterwards unchanged and replace an entry only
        // when their key matches exactly.
        for (String tmpKey : headersTmp.keySet()) {
            headers.put(tmpKey.toLowerCase(Locale.US), headersTmp.get(tmpKey));
        }
        Map<String, String> commonHeaders = paramsProxy.getCommonWebViewRequestHeaders();
        if (commonHeaders != null) {
            headers.putAll(commonHeaders);
        }
        webViewLayout.loadUrl(url, headers);
    }

    /**
     * Sets failure code 114107, which GPCPassportLoginManager reports as 114105 because it is
     * above 1000 and is neither 1001 nor 1002.
     */
    public final void onRequestError(WebResourceRequest request) {
        // 如果登录注册请求失败，触发回退逻辑
        if (isNotLoginPage(request)) {
            return;
        }
        setPassportResult(GPCPassportLoginManager.RESULT_CODE_FAILED, "114107", "", "", false);
        GPCPassportWebViewActivity.this.finish();
    }

    /**
     * Only sets the result; the callers call finish themselves.
     */
    private void finishWithResult(int resultCode, String errorCode, String msg, String token, boolean isNewUser) {
        setPassportResult(resultCode, errorCode, msg, token, isNewUser);
    }

    public void applyLayoutDirection() {
        // Right-to-left layout applies only when the current locale equals that of
        // GPCI18NItem.ARB; every other locale gets left-to-right.
        if (GPCI18NHelper.getCurrentI18NItem().getLocale().equals(GPCI18NItem.ARB.getLocale())) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

    public final boolean isNotLoginPage(WebResourceRequest request) {
        // True for an empty URL or for any URL lacking embed/login/index, so errors from other
        // resources are ignored.
        return TextUtils.isEmpty(request.getUrl().toString())
                || !request.getUrl().toString().contains("embed/login/index");
    }

    public final void setPassportResult(int resultCode, String errorCode, String msg, String token, boolean isNewUser) {
        // Every result carries all three extras, even blank ones, so the manager's check for
        // missing extras passes.
        Intent intent = new Intent();
        intent.putExtra(GPCPassportLoginManager.KEY_EXCEPTION_CODE, errorCode);
        intent.putExtra(GPCPassportLoginManager.KEY_TOKEN, token);
        intent.putExtra(GPCPassportLoginManager.KEY_IS_NEW_USER, isNewUser);
        setResult(resultCode, intent);
    }
}
