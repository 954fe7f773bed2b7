package com.garbelix.operations;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.garbelix.operations.migrate.Configuration;
import com.garbelix.operations.migrate.service.OpsServiceTestSupport;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.standin.StandInServer;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Starts the operations side as the program does (ModulesManager with a Configuration of the
 * game, the family configuration read from the assets) and the stand-in server.
 */
public final class OpsTestSupport {

    public static final String GAME_ID = "1025010102";

    private OpsTestSupport() {
    }

    /**
     * Order: the server first, then the modules with the game id, then the network marked as
     * available.
     */
    public static Application start() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Configuration configuration = new Configuration();
        configuration.setGameId(GAME_ID);
        ModulesManager.init(app, configuration);
        OpsServiceTestSupport.setNetworkAvailable(app, true);
        return app;
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked once more after the 20 s deadline, so a late success still
        // passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // Idling the main looper runs posted callbacks; the sleep gives background threads
            // time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.call());
    }
}
