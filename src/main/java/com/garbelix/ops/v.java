package com.garbelix.ops;

import com.garbelix.operations.utils.LogUtils;

/**
 * The repayment module's committer; b() ends it when the module is destroyed.
 */
public class v {
    private static final String TAG = "RepaymentCommitter";

    private boolean ended;

    public void b() {
        if (!ended) {
            ended = true;
            LogUtils.d(TAG, "committer ended");
        }
    }
}
