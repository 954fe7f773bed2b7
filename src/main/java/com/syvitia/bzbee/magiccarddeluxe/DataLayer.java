package com.syvitia.bzbee.magiccarddeluxe;

import org.cocos2dx.lib.GameEngine;

/**
 * The values the engine hands to the Java side, by key (see the *_KEY constants of HandlerMisc).
 */
public class DataLayer {

    /** The engine's value for the key; "" when it has none. */
    public static String GetData(int key) {
        // The key is an int the engine defines; nothing checks it here.
        return GameEngine.getData(key);
    }
}
