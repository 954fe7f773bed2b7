/*
 * Helpers for service-level tests. start runs StandInServer, sets the application the operations
 * parts read, and inits ModulesManager with an empty Configuration and a connected network.
 * setNetworkAvailable sets the active network's capabilities through Robolectric's
 * ConnectivityManager shadow. closedAddress gives a loopback address where a connection fails.
 * Capture records the outcome of an HTTPServiceCallback and runs the main looper until a callback
 * comes.
 */
package com.garbelix.operations.migrate.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.garbelix.operations.OperationsSDKApplication;
import com.garbelix.operations.migrate.Configuration;
import com.garbelix.operations.migrate.service.network.http.HTTPException;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;
import com.garbelix.operations.migrate.service.request.api.HTTPServiceCallback;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.standin.StandInServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Starts the stand-in server and the operations modules, and waits for callbacks.
 */
public final class OpsServiceTestSupport {

    private OpsServiceTestSupport() {
    }

    public static Application start() throws IOException {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // As the operations SDK's start does: its parts read the application from here first.
        OperationsSDKApplication.sApplication = app;
        // Unlike OpsTestSupport.start, no game id is set here.
        ModulesManager.init(app, new Configuration());
        setNetworkAvailable(app, true);
        return app;
    }

    public static void setNetworkAvailable(Context context, boolean available) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // When not available, the capabilities stay empty, with neither internet nor validated, so
        // the network reads as offline.
        if (available) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** An address on the loopback where nothing listens. */
    public static String closedAddress() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort();
        }
    }

    /** Records the first outcome of a call. */
    public static class Capture implements HTTPServiceCallback {
        public HTTPRequest request;
        public HTTPResponse response;
        public HTTPException exception;
        /**
         * Every callback of either kind counts; await only needs the count above zero.
         */
        public int calls;

        @Override
        public void onResponse(HTTPRequest request, HTTPResponse response) {
            this.request = request;
            this.response = response;
            calls++;
        }

        @Override
        public void onConnectionError(HTTPRequest request, HTTPException exception) {
            this.request = request;
            this.exception = exception;
            calls++;
        }

        /** Runs the main looper until the callback came (at most 10 s). */
        public Capture await() throws InterruptedException {
            // If no callback arrives within 10 s, the assertion fails with "no callback".
            long end = System.currentTimeMillis() + 10000;
            while (calls == 0 && System.currentTimeMillis() < end) {
                // Idling runs the tasks posted to the main looper, which lets the callbacks be
                // delivered.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no callback", calls > 0);
            return this;
        }
    }
}
