package com.garbelix.sdk.agreementsigning.bean;

import com.garbelix.sdk.agreementsigning.auth.GuardianVerification;

/**
 * The player's agreement signing: the status value (1 everything signed, 2 agreements are pending
 * signing, 3 signed within the last 24 hours so not asked, 4 not asked for this inform type),
 * whether to pop the signing panel up (1) or not (0), the player's region, and what is known of
 * the guardian's verification.
 */
public class GPCAgreementSigningStatus {
    /**
     * One of 1 to 4 as listed above, stored as the server sent it, with no check.
     */
    private int agreementSigningStatusValue;
    /**
     * Compare with 1. 0 is also what a missing pop_up parses to.
     */
    private int popUp;
    /**
     * "" when the answer has no user_region.
     */
    private String userRegion;
    private GuardianVerificationInfo guardianVerification;

    public int getAgreementSigningStatusValue() {
        return agreementSigningStatusValue;
    }

    public void setAgreementSigningStatusValue(int agreementSigningStatusValue) {
        this.agreementSigningStatusValue = agreementSigningStatusValue;
    }

    public int getPopUp() {
        return popUp;
    }

    public void setPopUp(int popUp) {
        this.popUp = popUp;
    }

    public String getUserRegion() {
        return userRegion;
    }

    public void setUserRegion(String userRegion) {
        this.userRegion = userRegion;
    }

    /**
     * Null when the server told nothing of it.
     */
    public GuardianVerificationInfo getGuardianVerification() {
        return guardianVerification;
    }

    public void setGuardianVerification(GuardianVerificationInfo guardianVerification) {
        this.guardianVerification = guardianVerification;
    }

    /**
     * Present whenever the server sent guardian_verification, even if it told of no child.
     */
    public static class GuardianVerificationInfo {
        private Childhood childhood;

        /**
         * Null unless the player is a child whose guardian must verify.
         */
        public Childhood getChildhood() {
            return childhood;
        }

        public void setChildhood(Childhood childhood) {
            this.childhood = childhood;
        }
    }

    /**
     * Parsing creates this empty, so getGuardianVerification stays null until
     * setGuardianVerification is called.
     */
    public static class Childhood {
        private GuardianVerification guardianVerification;

        public GuardianVerification getGuardianVerification() {
            return guardianVerification;
        }

        public void setGuardianVerification(GuardianVerification guardianVerification) {
            this.guardianVerification = guardianVerification;
        }
    }
}
