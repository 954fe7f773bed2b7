/*
 * Declares the live chat panel's calls: opening it on an Activity, optionally with a string
 * payload, closing it, and setting its appearance.
 */
package com.garbelix.livechat;

import android.app.Activity;

import com.garbelix.livechat.bean.LiveChatAppearance;

import java.util.Map;

/**
 * The live chat panel.
 */
public interface LiveChat {
    void showPanel(Activity activity);

    void showPanelWithPayload(Activity activity, Map<String, String> payload);

    void closePanel();

    void setAppearance(LiveChatAppearance appearance);
}
