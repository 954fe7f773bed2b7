package com.garbelix.sdk.utils.common.webview.bridge;

/**
 * What a page may ask of the view that shows it, through the common bridge.
 */
public interface GPCJavaScriptUIBehaviour {
    /**
     * Bridge handlers run inside the post to the view's thread, so these run there unless a
     * handler defers them.
     */
    void clearHistory();

    void closeView();

    void goBack();

    void setCloseButtonDefaultBehaviour(boolean mode);

    void setHomePageHidden(boolean isHidden);

    void setNavBarBackButton(boolean isHidden);

    void setNavBarBackground(String backgroundColor);

    void setNavBarButtonStyle(String style);

    void setNavBarCloseButton(boolean isHidden);

    void setRippleColor(String color);

    void setTitle(String title);

    void setTitleColor(String color);

    void showWebErrorPage();
}
