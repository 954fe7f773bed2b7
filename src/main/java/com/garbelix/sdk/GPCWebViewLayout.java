package com.garbelix.sdk;

import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;

/**
 * A view that shows SDK web pages with a title bar and the JavaScript bridge.
 */
public interface GPCWebViewLayout {
    WebView getWebView();

    void goBack();

    /**
     * The headers apply to this load only.
     */
    void loadUrl(String url, Map<String, String> headers);

    void loadUrl(String url);

    void reload();

    void setBackButtonHidden(boolean isHidden);

    void setCloseButtonHidden(boolean isHidden);

    void setHeaderViewBackgroundColor(String color);

    void setHomePageHidden(boolean isHidden);

    void setWebViewNavBarButtonStyle(String style);

    void setWebViewState(WebViewState webViewState);

    void setWebViewTitle(String title);

    void setWebViewTitleColor(String color);

    /**
     * The view to add to a layout; it holds the web view and its title bar.
     */
    View GetLayoutView();

    /**
     * What the owner of the view hears about its page loads and its close button.
     */
    interface WebViewState {
        void onPageFinished(WebView view, String url);

        void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error);

        void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse);

        /**
         * Only observes the navigation; it cannot stop it.
         */
        void shouldOverrideUrlLoading(WebView view, String url);

        /**
         * The view was closed (close button or the page's request); owners that do nothing then
         * need not implement it.
         */
        default void closeButtonClickListener() {
        }
    }
}
