/*
 * Parses an instant-messaging contact block from a JSON object: icon URL, label texts, an official
 * account name and link, a display style and two nested buttons. Each key that is absent or JSON
 * null leaves its field null. Parsing stops at the first failing key and keeps the fields read
 * before it.
 */
package com.garbelix.sdk.player.relationship.bean;

import com.garbelix.util.LogUtils;

import org.json.JSONObject;

public class GPCPlayerRelationshipIM {
    public static final String TAG = "GPCPlayerRelationshipIM";

    /**
     * Null when "type" is absent or outside 1 to 3.
     */
    public GPCIMStyle imStyle;
    public String localizedOfficialAccountLabel;
    public String localizedCopySuccessLabel;
    public String iconURL;
    public String officialAccount;
    /**
     * Read from the "link" key.
     */
    public String officialAccountUrl;
    /**
     * Parsed from "btn_copy"; officialAccountButton comes from "btn_link".
     */
    public GPCPlayerRelationshipButton copyButton;
    public GPCPlayerRelationshipButton officialAccountButton;

    /**
     * A null argument is caught like any parse error, logged, and yields an empty object.
     */
    public static GPCPlayerRelationshipIM fromJSONObject(JSONObject o) {
        GPCPlayerRelationshipIM relationshipIM = new GPCPlayerRelationshipIM();
        try {
            if (!o.isNull("icon")) {
                relationshipIM.setIconURL(o.getString("icon"));
            }
            if (!o.isNull("text_official_account")) {
                relationshipIM.setLocalizedOfficialAccountLabel(o.getString("text_official_account"));
            }
            if (!o.isNull("text_copy_success")) {
                relationshipIM.setLocalizedCopySuccessLabel(o.getString("text_copy_success"));
            }
            // Maps 1 to Copy, 2 to Link and 3 to Both. For example, a type of 4 matches no case
            // and leaves imStyle null, while later keys are still read.
            if (!o.isNull("type")) {
                // A non-numeric "type" throws here, so the account, the link and both buttons are
                // then skipped.
                int type = o.getInt("type");
                switch (type) {
                    case 1:
                        relationshipIM.setImStyle(GPCIMStyle.Copy);
                        break;
                    case 2:
                        relationshipIM.setImStyle(GPCIMStyle.Link);
                        break;
                    case 3:
                        relationshipIM.setImStyle(GPCIMStyle.Both);
                        break;
                }
            }
            if (!o.isNull("official_account")) {
                relationshipIM.setOfficialAccount(o.getString("official_account"));
            }
            if (!o.isNull("link")) {
                relationshipIM.setOfficialAccountUrl(o.getString("link"));
            }
            if (!o.isNull("btn_copy")) {
                // The nested parser catches its own errors, but a "btn_copy" that is not an object
                // throws here and also skips "btn_link".
                relationshipIM.setCopyButton(GPCPlayerRelationshipButton.fromJSONObject(o.getJSONObject("btn_copy")));
            }
            if (!o.isNull("btn_link")) {
                relationshipIM.setOfficialAccountButton(GPCPlayerRelationshipButton.fromJSONObject(o.getJSONObject("btn_link")));
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "fromJSONObject", e);
        }
        return relationshipIM;
    }

    public GPCPlayerRelationshipButton getCopyButton() {
        return copyButton;
    }

    public String getIconURL() {
        return iconURL;
    }

    public GPCIMStyle getImStyle() {
        return imStyle;
    }

    public String getLocalizedCopySuccessLabel() {
        return localizedCopySuccessLabel;
    }

    public String getLocalizedOfficialAccountLabel() {
        return localizedOfficialAccountLabel;
    }

    public String getOfficialAccount() {
        return officialAccount;
    }

    public GPCPlayerRelationshipButton getOfficialAccountButton() {
        return officialAccountButton;
    }

    public String getOfficialAccountUrl() {
        return officialAccountUrl;
    }

    public void setCopyButton(GPCPlayerRelationshipButton copyButton) {
        this.copyButton = copyButton;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public void setImStyle(GPCIMStyle imStyle) {
        this.imStyle = imStyle;
    }

    public void setLocalizedCopySuccessLabel(String localizedCopySuccessLabel) {
        this.localizedCopySuccessLabel = localizedCopySuccessLabel;
    }

    public void setLocalizedOfficialAccountLabel(String localizedOfficialAccountLabel) {
        this.localizedOfficialAccountLabel = localizedOfficialAccountLabel;
    }

    public void setOfficialAccount(String officialAccount) {
        this.officialAccount = officialAccount;
    }

    public void setOfficialAccountButton(GPCPlayerRelationshipButton officialAccountButton) {
        this.officialAccountButton = officialAccountButton;
    }

    public void setOfficialAccountUrl(String officialAccountUrl) {
        this.officialAccountUrl = officialAccountUrl;
    }

    /**
     * Display style selected by the numeric "type" key in fromJSONObject.
     */
    public enum GPCIMStyle {
        Copy,
        Link,
        Both;

        /**
         * Returns a fresh array each call with the three styles in declaration order, so a caller
         * may change it without affecting others.
         */
        public static GPCIMStyle[] getAllStyles() {
            return new GPCIMStyle[]{
                    GPCIMStyle.Copy,
                    GPCIMStyle.Link,
                    GPCIMStyle.Both
            };
        }
    }
}
