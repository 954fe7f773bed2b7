package com.garbelix.sdk.promotion.bean;

/**
 * What the player gets for installing a promoted app: the points and their name.
 */
public class GPCPromotionReward {

    /**
     * Both fields stay 0 and null until set; the setters check nothing, so negative points are
     * accepted.
     */
    private int pointsAwarded;
    private String rewardName;

    public int getPointsAwarded() {
        return pointsAwarded;
    }

    public void setPointsAwarded(int pointsAwarded) {
        this.pointsAwarded = pointsAwarded;
    }

    public String getRewardName() {
        return rewardName;
    }

    public void setRewardName(String rewardName) {
        this.rewardName = rewardName;
    }
}
