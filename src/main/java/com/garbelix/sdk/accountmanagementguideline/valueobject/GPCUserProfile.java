package com.garbelix.sdk.accountmanagementguideline.valueobject;

import com.garbelix.sdk.realname.bean.GPCRealNameVerificationState;

import java.util.List;

/**
 * The logged-in player as the guideline shows it: user id, login type, bindings and, on mainland
 * China configurations, the real-name verification state.
 */
public class GPCUserProfile {
    private String userId;
    /**
     * Holds the server name of the login type, e.g. "googleplay", not an enum.
     */
    private String loginType;
    /**
     * Null until set. The list is held as given, not copied.
     */
    private List<GPCUserBindingProfile> bindingProfiles;
    /**
     * Null when not set, e.g. on configurations outside mainland China.
     */
    private GPCRealNameVerificationState realNameVerificationState;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The login type's server name (GPCLoginType.getLoginTypeValue).
     */
    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public List<GPCUserBindingProfile> getBindingProfiles() {
        return bindingProfiles;
    }

    public void setBindingProfiles(List<GPCUserBindingProfile> bindingProfiles) {
        this.bindingProfiles = bindingProfiles;
    }

    public GPCRealNameVerificationState getRealNameVerificationState() {
        return realNameVerificationState;
    }

    public void setRealNameVerificationState(GPCRealNameVerificationState realNameVerificationState) {
        this.realNameVerificationState = realNameVerificationState;
    }
}
