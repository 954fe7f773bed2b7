package com.garbelix.sdk.blacklistedword;

/**
 * A holder for the two enums; it has no members of its own.
 */
public class GPCUserGeneratedContentConst {

    /**
     * What to do with the content: show it, hold it for review, or block it.
     */
    public enum GPCUserGeneratedContentDetectSuggestion {
        Pass,
        Review,
        Block
    }

    /**
     * How the user's content is checked: not at all (it passes at once), or by the server under
     * its normal or strict rules.
     */
    public enum GPCUserGeneratedContentPolicyType {
        None,
        Normal,
        Strict
    }
}
