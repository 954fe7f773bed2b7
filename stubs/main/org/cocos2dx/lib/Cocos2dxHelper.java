// Stand-in for Cocos2d-x's Cocos2dxHelper: only the members this project calls.
package org.cocos2dx.lib;

/**
 * The engine's helper. Ending the process would end the host that runs the game here, so the call
 * is only counted.
 */
public class Cocos2dxHelper {

    private static volatile int sTerminateCalls;

    public static void terminateProcess() {
        sTerminateCalls++;
    }

    /** How many times the game asked to end its process. */
    public static int terminateCalls() {
        return sTerminateCalls;
    }
}
