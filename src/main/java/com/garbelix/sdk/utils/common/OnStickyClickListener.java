/*
 * Routes view clicks to onSingleClick only when more than timeInterval milliseconds have passed
 * since the last accepted click, and to onFastClick otherwise.
 */
package com.garbelix.sdk.utils.common;

import android.view.View;

public abstract class OnStickyClickListener implements View.OnClickListener {
    private long mLastClickTime;
    private long timeInterval = INTERVAL;
    public static final long INTERVAL=1000;//默认的间隔时间

    public OnStickyClickListener(long timeInterval) {
        this.timeInterval = timeInterval;
    }

    public OnStickyClickListener() {

    }

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        // mLastClickTime starts at 0, so the first click is accepted. Only accepted clicks reset
        // the timer, and a click exactly timeInterval later still counts as fast.
        if (currentTime-mLastClickTime>timeInterval){
            onSingleClick();
            mLastClickTime=currentTime;
        }else{
            onFastClick();
        }
    }

    /**
     * 单次点击事件
     */
    public abstract void onSingleClick();


    /**
     * 快速点击事件
     */
    public abstract void onFastClick();


}
