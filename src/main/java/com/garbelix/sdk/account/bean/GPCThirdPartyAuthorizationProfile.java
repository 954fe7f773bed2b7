package com.garbelix.sdk.account.bean;

/**
 * What a third-party platform (e.g. "googleplay") gave the player when it authorized the game:
 * the platform's name and its token, a JSON text that the account server checks with the
 * platform.
 */
public class GPCThirdPartyAuthorizationProfile {
    private final String platform;
    private final String tokenJson;

    /**
     * Both values are kept exactly as given. Nothing here checks the platform name or whether the
     * token is valid JSON.
     */
    public GPCThirdPartyAuthorizationProfile(String platform, String tokenJson) {
        this.platform = platform;
        this.tokenJson = tokenJson;
    }

    public String getPlatform() {
        return platform;
    }

    /**
     * The platform token as sent to the server ("platform_token").
     */
    public String toJson() {
        return tokenJson;
    }
}
