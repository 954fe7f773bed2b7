package com.garbelix.operations.web.bridge;

/**
 * What a page may ask of the web Activity that shows it, through the JavaScript bridge.
 */
public interface GPCJavaScriptUIBehaviour {
    void clearHistory();

    void closeView();

    void goBack();

    void setCloseButtonDefaultBehaviour(boolean isDefault);

    void setHomePageHidden(boolean isHidden);

    void setNavBarBackButton(boolean isHidden);

    void setNavBarBackground(String color);

    void setNavBarButtonStyle(String style);

    void setNavBarCloseButton(boolean isHidden);

    void setRippleColor(String color);

    void setTitle(String title);

    void setTitleColor(String color);

    void showWebErrorPage();

    /**
     * Opens another web app (ticket, livechat, ...); closeButtonVisible 0 closes this one.
     */
    void openWebApp(String webAppId, String path, int closeButtonVisible);

    /**
     * Opens another module by its type; closeButtonVisible 0 closes this one.
     */
    void turnTo(String type, int closeButtonVisible);

    void updateUnreadCount(int count);

    void onQueryProducts();

    void onRepay(String s);

    /**
     * maxSizeInBytes is a boxed Long, so it may arrive as null, while maxDuration comes as a
     * String rather than a number.
     */
    void pickupMedia(int requestCode, String identifier, String uploadToken, Long maxSizeInBytes, String maxDuration);
}
