/*
 * Helpers shared by the service tests. start brings up the test server and initialises
 * ModulesManager with GAME_ID as an app would. It marks the network as available and then waits
 * until initialisation completes. The other helpers give each test the network state, host strings
 * and gateway server list it needs, and await polls the main looper so that callbacks posted there
 * run.
 */
package com.garbelix.sdk.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.bean.GPCEasternStandardTime;
import com.garbelix.sdk.bean.GPCPrimaryAppConfig;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.notification.bean.LoadedPrimaryAppConfigEvent;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.standin.StandInServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server and the SDK as the program does, and waits for callbacks.
 */
public final class SdkServiceTestSupport {

    /**
     * Game id given to the SDK; the app-config tests build their request paths from it.
     */
    public static final String GAME_ID = "10250101021";

    private SdkServiceTestSupport() {
    }

    public static Application start() throws IOException {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ModulesManager.init(app, new GPCConfiguration(GAME_ID));
        // Marks the network as available, so requests are not held back as offline.
        setNetworkAvailable(app, true);
        // The device id is resolved off the main thread; the requests carry it.
        try {
            // Polls with await, so a start that never finishes fails after 10 s.
            await(ModulesManager::isInited);
        } catch (InterruptedException e) {
            // Rethrown as IOException, so start keeps a single checked exception.
            throw new IOException(e);
        }
        return app;
    }

    public static void setNetworkAvailable(Context context, boolean available) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // Capabilities start empty; with available false they stay empty and the active network
        // reports no internet.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (available) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** "host:port" on the loopback where nothing listens. */
    public static String closedHost() throws IOException {
        // Port 0 lets the OS pick a free loopback port; closing the socket at the end of the try
        // leaves that port with no listener, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort();
        }
    }

    /** "host:port" of the stand-in server. */
    public static String serverHost() {
        return StandInServer.BASE_URL.substring("http://".length());
    }

    /**
     * Posts a primary app config whose meta data gives the API gateway this server list (plain
     * http prefixes, in order), as the loaded config does.
     */
    public static void postGatewayServerList(String mode, String updatedAt, String... hosts) {
        StringBuilder prefixes = new StringBuilder();
        for (String host : hosts) {
            // Each host becomes [0,"host",1], with a comma before all but the first; hosts a and b
            // give [0,"a",1],[0,"b",1].
            prefixes.append(prefixes.length() == 0 ? "" : ",").append("[0,\"").append(host).append("\",1]");
        }
        GPCPrimaryAppConfig config = new GPCPrimaryAppConfig();
        config.setMetaData("{\"apis\":{\"v1\":{\"prefixes\":[" + prefixes + "],\"mode\":\"" + mode
                + "\"},\"updated_at\":\"" + updatedAt + "\"}}");
        LoadedPrimaryAppConfigEvent event = new LoadedPrimaryAppConfigEvent();
        event.setPrimaryAppConfig(config);
        event.setTime(new GPCEasternStandardTime());
        event.setRequestTime(-1);
        // Posted under the same name as a real primary-config load, so the gateway takes up the
        // list as if it came from the server.
        ModulesManager.notificationCenter().postNotification(new GPCNotification("primary_app_config_notification", event));
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 10 000 ms from now.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Running the main looper each round lets callbacks posted to it fire; the 10 ms sleep
            // leaves time for background threads.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks the condition once more, so a condition that turns true just at the deadline
        // still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
