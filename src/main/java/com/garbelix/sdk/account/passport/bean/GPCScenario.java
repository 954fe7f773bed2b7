package com.garbelix.sdk.account.passport.bean;

/**
 * What the passport page is opened for; the value travels with the page's parameters.
 */
public enum GPCScenario {
    /**
     * The int, not the name or ordinal, is what reaches the page, so keep these numbers stable.
     */
    PassportScenarioLogin(1),
    PassportScenarioBinding(2);

    private final int scenario;

    GPCScenario(int scenario) {
        this.scenario = scenario;
    }

    public int getScenario() {
        return scenario;
    }
}
