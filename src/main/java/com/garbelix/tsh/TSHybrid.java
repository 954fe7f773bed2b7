/*
 * Contract of the ticket panel: open it with or without a payload, close it, and set its
 * appearance.
 */
package com.garbelix.tsh;

import android.app.Activity;

import com.garbelix.tsh.bean.TSHybridAppearance;

import java.util.Map;

/**
 * The ticket panel (customer service tickets).
 */
public interface TSHybrid {
    void showPanel(Activity activity);

    void showPanelWithPayload(Activity activity, Map<String, String> payload);

    void closePanel();

    void setAppearance(TSHybridAppearance appearance);
}
