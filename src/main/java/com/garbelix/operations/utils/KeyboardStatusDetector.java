/*
 * Compares the window's height with the bottom of its visible frame on each global layout of the
 * decor view, and tells the listener only when the shown or hidden state flips. registerActivity
 * and destory attach and detach the one layout listener, and both reset the state to hidden.
 */
package com.garbelix.operations.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches an Activity's window for the soft keyboard: it counts as shown when it covers more than
 * 15% of the window. The listener is told of each change.
 */
public class KeyboardStatusDetector {

    private static final float KEYBOARD_MIN_SHARE = 0.15f;

    private KeyboardVisibilityListener visibilityListener;
    private View decorView;
    private View contentView;
    /**
     * Starts hidden, so a first layout with the keyboard hidden tells nothing.
     */
    private boolean visible = false;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect frame = new Rect();
            decorView.getWindowVisibleDisplayFrame(frame);
            int windowHeight = decorView.getRootView().getHeight();
            // A 2000 px window whose visible frame ends at 1200 gives 800 px, above 300 px, so
            // shown.
            int imeHeight = Math.max(0, windowHeight - frame.bottom);
            boolean nowVisible = imeHeight > windowHeight * KEYBOARD_MIN_SHARE;
            if (nowVisible != visible) {
                visible = nowVisible;
                if (visibilityListener != null) {
                    // The content view's height at that layout is passed, and 0 as the keyboard
                    // height when hidden.
                    visibilityListener.onVisibilityChanged(nowVisible, contentView.getHeight(), nowVisible ? imeHeight : 0);
                }
            }
        }
    };

    public void setVisibilityListener(KeyboardVisibilityListener listener) {
        this.visibilityListener = listener;
    }

    /**
     * Watches this Activity (and stops watching the last one).
     */
    public void registerActivity(Activity activity) {
        destory();
        decorView = activity.getWindow().getDecorView();
        contentView = activity.findViewById(android.R.id.content);
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void destory() {
        if (decorView != null) {
            // Removal needs the same listener instance, hence the final field.
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            decorView = null;
            contentView = null;
        }
        visible = false;
    }
}
