// Stand-in for RuStore billing's UserAuthorizationStatus: only the members this project calls.
package ru.rustore.sdk.billingclient.model.user;

public class UserAuthorizationStatus {
    private final boolean authorized;

    public UserAuthorizationStatus(boolean authorized) {
        this.authorized = authorized;
    }

    /** Whether the player is signed in to RuStore. */
    public boolean getAuthorized() {
        return authorized;
    }
}
