package com.garbelix.operations.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Android issue 5497: in a full-screen window, adjustResize does not shrink the content when the
 * soft keyboard shows, so a web page's input stays under it. This sizes the Activity's content to
 * the visible part of the window while the keyboard covers more than a quarter of it.
 */
public class AndroidBug5497Workaround {

    private final View childOfContent;
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        // The instance lives on through the layout listener it registers. Nothing keeps or removes
        // it.
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        childOfContent = content.getChildAt(0);
        // With no content view yet nothing is watched, so this has to run after setContentView.
        if (childOfContent == null) {
            return;
        }
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect frame = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(frame);
        int usableHeightNow = frame.bottom - frame.top;
        // Only a change of the visible height resizes, so the requestLayout below does not loop.
        if (usableHeightNow != usableHeightPrevious) {
            int fullHeight = childOfContent.getRootView().getHeight();
            int covered = fullHeight - usableHeightNow;
            // Read each time: the Activity may give the view new layout params.
            ViewGroup.LayoutParams layoutParams = childOfContent.getLayoutParams();
            // Example: 2000 px with 1200 visible is 800 covered, over 500, so the content gets
            // 1200 px. Only 300 covered keeps MATCH_PARENT.
            if (covered > fullHeight / 4) {
                layoutParams.height = fullHeight - covered;
            } else {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            childOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
