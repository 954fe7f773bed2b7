/*
 * The constructor builds the whole dialog: no title, the common web layout as content, then the
 * window pinned to the bottom and sized. Of the layout's state callbacks, only the close button
 * does anything; page loads, errors and navigations are ignored. loadUrl just forwards to the
 * layout.
 */
package com.garbelix.sdk.utils.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.garbelix.sdk.GPCWebViewLayout;
import com.garbelix.sdk.utils.common.webview.CommonWebViewLayout;

/**
 * A page in a sheet at the bottom of the screen (full width, 70% of its height), with the common
 * web view and its bridge; closing the page closes the sheet.
 */
public class BottomSheetWebDialog extends Dialog {
    private final CommonWebViewLayout webViewLayout;

    public BottomSheetWebDialog(Activity activity) {
        super(activity);
        // This must come before setContentView, because Android rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webViewLayout = new CommonWebViewLayout(activity);
        // The page, error and navigation callbacks are left empty, so the dialog reacts to none of
        // them.
        webViewLayout.setWebViewState(new GPCWebViewLayout.WebViewState() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            }

            @Override
            public void shouldOverrideUrlLoading(WebView view, String url) {
            }

            @Override
            public void closeButtonClickListener() {
                dismiss();
            }
        });
        setContentView(webViewLayout);
        Window window = getWindow();
        // When no window is returned, the default placement and size stay.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // The float product is truncated to int; for example, a 2400-pixel-tall display gives
            // a 1680-pixel sheet.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.7f));
        }
    }

    public void loadUrl(String url) {
        webViewLayout.loadUrl(url);
    }
}
