package com.garbelix.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Base of the SDK's activities. A subclass takes the back key by answering true from
 * handleOnBackPressed.
 */
public class GPCBaseActivity extends Activity {

    /**
     * This is null until onCreate has run.
     */
    public Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so subclasses can use it from their own onCreate on.
        context = this;
    }

    /**
     * @return true when the back key was handled here
     */
    public boolean handleOnBackPressed() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // The default handling runs only when the subclass declines the key.
        if (!handleOnBackPressed()) {
            super.onBackPressed();
        }
    }
}
