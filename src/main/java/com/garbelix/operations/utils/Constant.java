package com.garbelix.operations.utils;

/**
 * Constants of the operations SDK's screens.
 */
public class Constant {

    /**
     * The request codes of the operations SDK's Activities.
     */
    public static class ACTIVITY_RESULT_CODE {
        /**
         * The permission result comes back with this code, so handlers compare against this
         * constant.
         */
        public static final int REQUEST_CODE_ASK_PERMISSIONS = 0x4f01;
    }
}
