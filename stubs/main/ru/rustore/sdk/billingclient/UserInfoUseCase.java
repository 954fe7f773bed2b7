// Stand-in for RuStore billing's user info use case (RuStoreBillingClient.getUserInfo()): only the members this
// project calls.
package ru.rustore.sdk.billingclient;

import ru.rustore.sdk.billingclient.model.user.UserAuthorizationStatus;
import ru.rustore.sdk.core.tasks.Task;

public class UserInfoUseCase {
    UserInfoUseCase() {
    }

    public Task<UserAuthorizationStatus> getAuthorizationStatus() {
        // This task never fails here; RuStore's task fails when the RuStore app is not installed.
        return Task.completed(new UserAuthorizationStatus(StandInRuStore.isAuthorized()));
    }
}
