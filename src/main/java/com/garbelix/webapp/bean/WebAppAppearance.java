package com.garbelix.webapp.bean;

/**
 * How a web app's panel looks: the back and close button images (resource ids, 0 for the
 * default ones) and the header bar colour ("#RRGGBB", null for the default).
 */
public class WebAppAppearance {
    /**
     * Fields start at 0, 0 and null, which are the defaults, so an unset field keeps the default
     * look.
     */
    private int backBtnResourceId;
    private int closeBtnResourceId;
    private String headerBarBackgroundColor;

    public int getBackBtnResourceId() {
        return backBtnResourceId;
    }

    public void setBackBtnResourceId(int backBtnResourceId) {
        this.backBtnResourceId = backBtnResourceId;
    }

    public int getCloseBtnResourceId() {
        return closeBtnResourceId;
    }

    public void setCloseBtnResourceId(int closeBtnResourceId) {
        this.closeBtnResourceId = closeBtnResourceId;
    }

    public String getHeaderBarBackgroundColor() {
        return headerBarBackgroundColor;
    }

    /**
     * Stored unchecked. The "#RRGGBB" format is not enforced here.
     */
    public void setHeaderBarBackgroundColor(String headerBarBackgroundColor) {
        this.headerBarBackgroundColor = headerBarBackgroundColor;
    }
}
