package com.garbelix.ops;

import com.garbelix.operations.utils.LogUtils;

/**
 * The repayment module's committer; shutdown() ends it when the module is destroyed.
 */
public class RepaymentCommitter {
    private static final String TAG = "RepaymentCommitter";

    private boolean ended;

    public void shutdown() {
        // Only the first call ends the committer and logs, so later calls do nothing.
        if (!ended) {
            ended = true;
            LogUtils.d(TAG, "committer ended");
        }
    }
}
