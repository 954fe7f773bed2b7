package com.garbelix.sdk;

import com.garbelix.sdk.bean.GPCCharacter;
import com.garbelix.sdk.bean.GPCServerInfo;

/**
 * Given by the game: where the player is now (server and character).
 */
public interface GPCGameDelegate {
    /**
     * Asked each time; the answer may change as the player switches.
     */
    GPCCharacter getCharacter();

    GPCServerInfo getServerInfo();
}
