package com.garbelix.sdk.account.passport.view;

import java.io.Serializable;
import java.util.Map;

/**
 * What the passport page is opened with; it travels to the activity inside the Intent.
 */
public interface IGPCPassportParamsProxy extends Serializable {
    /**
     * A GPCScenario's value.
     */
    int getScenario();

    /**
     * Implementations must keep their state serializable, since the proxy is carried inside the
     * Intent to the activity.
     */
    boolean getIsForAudting();

    /**
     * The header's colour, as "#aarrggbb"; used while in compliance review.
     */
    String getHeaderBackground();

    /**
     * The headers the page at this URL is loaded with.
     */
    Map<String, String> getHeaders(String url);

    /**
     * Headers added to those of getHeaders; null for none.
     */
    Map<String, String> getCommonWebViewRequestHeaders();
}
