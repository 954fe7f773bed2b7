package com.garbelix.operations.utils;

/**
 * Told when the soft keyboard shows or hides.
 */
public interface KeyboardVisibilityListener {

    /**
     * @param rootViewHeight the height of the Activity's content view
     * @param imeHeight      the height the keyboard covers (0 when hidden)
     */
    void onVisibilityChanged(boolean visible, int rootViewHeight, int imeHeight);
}
