package com.syvitia.bzbee.magiccarddeluxe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.garbelix.sdk.utils.common.webview.CommonWebViewLayout;
import com.garbelix.standin.StandInServer;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgMgr;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

import org.cocos2dx.lib.GameEngine;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the game as the program does (the stand-in server, the engine's values, MagicCardDeluxe
 * created), sends the engine's messages through the message channel and reads what the engine got.
 */
public final class GameTestSupport {

    /**
     * The game id the tests start with.
     */
    public static final String GAME_ID = "10250101021";

    private GameTestSupport() {
    }

    public static MagicCardDeluxe start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** A new start of the game's process, opened with the intent. */
    public static MagicCardDeluxe start(Intent intent) throws Exception {
        // The server must run first, because its BASE_URL builds the dump URL.
        StandInServer.start();
        GameEngine.setData(HandlerMisc.DUMPFILEURL_KEY, StandInServer.BASE_URL + "/game/dump");
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // The active network reports internet and validated capabilities, so the game sees itself
        // as online.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        // The handler of the process before is gone with it.
        HandlerMisc.Instance = null;
        // setup runs the Activity through create, start and resume.
        return Robolectric.buildActivity(MagicCardDeluxe.class, intent).setup().get();
    }

    /** A message of the engine with these fields. */
    public static void send(int msgId, RawDataOutputStream fields) {
        MsgMgr.getInstance().dispatchMessage(msgId, fields.toByteArray());
        // Idling the main looper runs the work the message posted before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static RawDataOutputStream fields() {
        return new RawDataOutputStream();
    }

    /** The fields of the messages with this id the engine got, oldest first. */
    public static List<RawDataInputStream> sentToEngine(int msgId) {
        // Messages are kept in the order GameEngine.received lists them.
        List<RawDataInputStream> messages = new ArrayList<>();
        for (GameEngine.Message message : GameEngine.received()) {
            if (message.id == msgId) {
                messages.add(new RawDataInputStream(message.data));
            }
        }
        return messages;
    }

    /** The SDK's web view the game shows, or null. */
    public static CommonWebViewLayout webView(MagicCardDeluxe activity) {
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search; it returns the first match and null when there is none.
     */
    private static CommonWebViewLayout find(View view) {
        if (view instanceof CommonWebViewLayout) {
            return (CommonWebViewLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CommonWebViewLayout found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds. The final check means a condition that becomes
        // true at the deadline still passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
