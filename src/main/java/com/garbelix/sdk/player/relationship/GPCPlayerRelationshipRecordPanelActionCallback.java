package com.garbelix.sdk.player.relationship;

import com.garbelix.sdk.error.GPCException;

/**
 * Whether a panel action was recorded.
 */
public interface GPCPlayerRelationshipRecordPanelActionCallback {
    /**
     * From PlayerRelationshipService this is never null: a none exception means recorded.
     */
    void onResult(GPCException exception);
}
