package com.garbelix.sdk.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.account.bean.GPCThirdPartyAuthorizationProfile;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.standin.StandInServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server and the SDK as the program does, logs players in, and waits for
 * callbacks.
 */
public final class AccountTestSupport {

    public static final String GAME_ID = "10250101021";

    private AccountTestSupport() {
    }

    /** The SDK started for the game, its device id resolved. */
    public static Application start(String gameId) throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ModulesManager.init(app, new GPCConfiguration(gameId));
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // The active network must report internet and validated before init is awaited.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        await(ModulesManager::isInited);
        // Nothing stored yet: no session is current.
        GPCSessionManager.sharedInstance().restoreAsCurrent();
        return app;
    }

    public static Application start() throws Exception {
        return start(GAME_ID);
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 10 s of wall-clock time. The condition is checked again after the loop, so a timeout
        // fails the test with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A "googleplay" authorization of the platform account with this id. */
    public static GPCThirdPartyAuthorizationProfile googlePlay(String accountId, String name) {
        // id and name go into the JSON unescaped, so they must hold no quotes or backslashes.
        return new GPCThirdPartyAuthorizationProfile("googleplay",
                "{\"id\":\"" + accountId + "\",\"name\":\"" + name + "\",\"token\":\"gp-token-" + accountId + "\"}");
    }

    /** What a login listener was told. */
    public static final class LoginResult implements GPCLoginListener {
        /**
         * await ends only on a non-null exception. Success arrives as an exception whose isNone()
         * is true.
         */
        public final AtomicReference<GPCException> exception = new AtomicReference<>();
        public GPCSession session;

        @Override
        public void onLoginFinished(GPCException e, GPCSession s) {
            // The session is set before the exception, so it is already there once await sees the
            // exception.
            session = s;
            exception.set(e);
        }

        public LoginResult await() throws InterruptedException {
            AccountTestSupport.await(() -> exception.get() != null);
            return this;
        }
    }

    /** Logs a new guest of this device in (the current session). */
    public static GPCSession loginNewGuest() throws Exception {
        LoginResult result = new LoginResult();
        new GPCLogin(ModulesManager.getContext()).createAndLoginWithDevice(result);
        result.await();
        assertTrue(result.exception.get().isNone());
        return result.session;
    }
}
