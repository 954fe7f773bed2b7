/*
 * Watches an Activity's decor view on each global layout and tells its one listener when the
 * keyboard shows, hides or changes height while shown. Adding a listener drops the last one, whose
 * state goes with it.
 */
package com.garbelix.operations.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells one listener when the soft keyboard of an Activity shows (with its height) or hides. It
 * counts as shown when it covers more than 15% of the window.
 */
public class KeyboardUtils {

    private static final float KEYBOARD_MIN_SHARE = 0.15f;

    private final View decorView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public interface KeyboardListener {
        void onKeyboardVisible(boolean isVisible, int keyboardHeight);
    }

    public KeyboardUtils(Activity activity) {
        this.decorView = activity.getWindow().getDecorView();
    }

    /**
     * Replaces the listener there was.
     */
    public void addOnSoftKeyBoardVisibleListener(final KeyboardListener listener) {
        removeOnSoftKeyBoardVisibleListener();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Kept per listener, so a new one starts from hidden at 0 and a first hidden layout
            // tells nothing.
            private boolean visible = false;
            private int height = 0;

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                decorView.getWindowVisibleDisplayFrame(frame);
                int windowHeight = decorView.getRootView().getHeight();
                int keyboardHeight = Math.max(0, windowHeight - frame.bottom);
                boolean nowVisible = keyboardHeight > windowHeight * KEYBOARD_MIN_SHARE;
                if (!nowVisible) {
                    // A gap under the share counts as none: 100 px at the bottom of a 2000 px
                    // window is below 300 px, so 0 is kept and nothing changes.
                    keyboardHeight = 0;
                }
                // Unlike KeyboardStatusDetector, a height change alone tells again: a shown
                // keyboard growing from 800 to 900 px calls with true and 900.
                if (nowVisible != visible || keyboardHeight != height) {
                    visible = nowVisible;
                    height = keyboardHeight;
                    listener.onKeyboardVisible(nowVisible, keyboardHeight);
                }
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void removeOnSoftKeyBoardVisibleListener() {
        if (layoutListener != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
    }
}
