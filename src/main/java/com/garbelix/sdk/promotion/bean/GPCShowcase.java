/*
 * A plain mutable bean for one promotion. Setters store values as given with no checks. Object
 * fields stay null until set, and id stays 0.
 */
package com.garbelix.sdk.promotion.bean;

/**
 * One promotion to show: an app to install (its sign and the URL to open), with a banner and a
 * reward.
 */
public class GPCShowcase {

    /**
     * Defaults to 0 until setId; nothing here keeps ids unique.
     */
    private int id;
    private String title;
    private String content;
    private String bannerImageURL;
    /**
     * Holds the points and reward name; null until setReward.
     */
    private GPCPromotionReward reward;
    private String targetApp;
    /**
     * The URL to open for the promoted app, kept as an unchecked string.
     */
    private String targetURL;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getBannerImageURL() {
        return bannerImageURL;
    }

    public void setBannerImageURL(String bannerImageURL) {
        this.bannerImageURL = bannerImageURL;
    }

    public GPCPromotionReward getReward() {
        return reward;
    }

    public void setReward(GPCPromotionReward reward) {
        this.reward = reward;
    }

    public String getTargetApp() {
        return targetApp;
    }

    public void setTargetApp(String targetApp) {
        this.targetApp = targetApp;
    }

    public String getTargetURL() {
        return targetURL;
    }

    public void setTargetURL(String targetURL) {
        this.targetURL = targetURL;
    }
}
