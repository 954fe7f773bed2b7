package com.garbelix.util;

/**
 * Logs the steps of a business flow (app config loading, login...) under the tag "Flow-" plus
 * the flow's name.
 */
public class BusinessFlowLogger {

    /**
     * Info lines go through LogUtils.logFlow; warnings build the tag here.
     */
    public static void logi(String flow, String msg) {
        LogUtils.logFlow(flow, msg);
    }

    public static void logw(String flow, String msg) {
        LogUtils.w("Flow-" + flow, msg);
    }
}
