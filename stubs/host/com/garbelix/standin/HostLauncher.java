// The host launcher: runs the game app the way Android and the engine would, here under Robolectric. It starts the
// stand-in server, creates MagicCardDeluxe (the start), sends it the engine's messages of a script file through the
// game's message channel (MsgMgr), runs the services the game starts, and prints what comes back: messages to the
// engine, started Activities and Services, notifications, and the web views and dialogs the game shows.
package com.garbelix.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;

import com.garbelix.sdk.utils.common.webview.CommonWebViewLayout;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.syvitia.bzbee.magiccarddeluxe.MagicCardDeluxe;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgMgr;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.GameEngine;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A script line is one message of the engine: its id, then its fields in order, separated by spaces. A field with
 * spaces is written in double quotes (\" and \\ inside), "" is empty, an int array is a comma list (3600,7200), a
 * boolean true or false. Lines starting with # are comments. The script is the file named by the first argument, else
 * by the system property host.script, else the sample beside this class.
 */
@RunWith(RobolectricTestRunner.class)
public class HostLauncher {
    private static final String SCRIPT_PROPERTY = "host.script";
    private static final String SAMPLE_SCRIPT = "stubs/host/com/garbelix/standin/sample.script";

    /** The messages the game knows: id -> name and field types (str, bool, short, int, long, int[]). */
    private static final Map<Integer, String[]> MESSAGES = new HashMap<>();
    /** The messages the game sends to the engine, the same way. */
    private static final Map<Integer, String[]> ANSWERS = new HashMap<>();

    static {
        MESSAGES.put(10017, new String[]{"MsgLocUpdateRequest", "str"});
        MESSAGES.put(10023, new String[]{"MsgLocShowView", "str", "str", "bool"});
        MESSAGES.put(10024, new String[]{"MsgLocSendingIoRequest", "str", "str", "str", "str"});
        MESSAGES.put(10029, new String[]{"MsgLocRoleInfo", "str", "str"});
        MESSAGES.put(10038, new String[]{"MsgSendEmail", "str", "str", "str"});
        MESSAGES.put(10085, new String[]{"ExitGame"});
        MESSAGES.put(10086, new String[]{"RestartGame"});
        MESSAGES.put(10089, new String[]{"MsgLocNoticeView", "str", "str"});
        MESSAGES.put(10090, new String[]{"MsgLocPushService", "int", "int", "int", "int", "str", "str", "int", "int",
                "int[]", "int", "int", "int", "int", "str", "str", "int", "int[]"});
        MESSAGES.put(10091, new String[]{"MsgLocPushSetting", "int", "bool"});
        MESSAGES.put(10092, new String[]{"MsgLocActivityView", "str"});
        MESSAGES.put(10120, new String[]{"MsgLocTapjoyActionComplete", "str"});
        MESSAGES.put(10140, new String[]{"MsgLocActivityCloseBtn", "bool"});
        MESSAGES.put(10141, new String[]{"MsgLocLinkLiveSupport", "str"});
        MESSAGES.put(10151, new String[]{"MsgLocCheckPackageInstalledRequest", "str"});
        MESSAGES.put(10200, new String[]{"MsgLocAction", "short", "long", "str", "long"});
        MESSAGES.put(10301, new String[]{"MsgLocUpdateGpcSessionRes", "str", "str"});
        MESSAGES.put(10303, new String[]{"MsgLocOpenTshRes"});
        ANSWERS.put(10025, new String[]{"MsgLocSendingIoResponse", "int", "str"});
        ANSWERS.put(10039, new String[]{"MsgNotEmailTool"});
        ANSWERS.put(10142, new String[]{"MsgLocLinkLiveSupportRet", "int"});
        ANSWERS.put(10152, new String[]{"MsgLocCheckPackageInstalledResponse", "str", "bool"});
        ANSWERS.put(10302, new String[]{"MsgLocUpdateGpcSessionRet", "int"});
    }

    public static void main(String[] args) {
        String script = args.length > 0 ? args[0] : System.getProperty(SCRIPT_PROPERTY, SAMPLE_SCRIPT);
        System.setProperty(SCRIPT_PROPERTY, new File(script).getAbsolutePath());
        Result result = new JUnitCore().run(HostLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's threads would keep the JVM for minutes.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Application app;
    private MagicCardDeluxe activity;
    private int engineMessagesSeen;
    private int terminateCalls;
    private boolean finished;
    private String webUrl;
    private AlertDialog dialog;
    private final Map<Integer, Notification> notifications = new HashMap<>();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(new File(System.getProperty(SCRIPT_PROPERTY)).toPath(),
                StandardCharsets.UTF_8);
        StandInServer.start();
        GameEngine.setData(2, StandInServer.BASE_URL + "/game/dump");
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        // The device has Play services and an advertising id.
        AdvertisingIdClient.setAdvertisingIdInfo(new AdvertisingIdClient.Info(UUID.randomUUID().toString(), false));
        engineMessagesSeen = GameEngine.received().size();
        terminateCalls = Cocos2dxHelper.terminateCalls();

        System.out.println("== start: MagicCardDeluxe");
        activity = Robolectric.buildActivity(MagicCardDeluxe.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        settle();
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            List<String> tokens = tokens(trimmed);
            int id = Integer.parseInt(tokens.get(0));
            String[] layout = MESSAGES.get(id);
            if (layout == null) {
                System.out.println("> " + trimmed + "\n  ! no message " + id + " in the game");
                continue;
            }
            System.out.println("> " + id + " " + layout[0] + " " + tokens.subList(1, tokens.size()));
            try {
                MsgMgr.getInstance().dispatchMessage(id, encode(layout, tokens.subList(1, tokens.size())));
            } catch (RuntimeException e) {
                System.out.println("  ! " + e);
            }
            settle();
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        System.out.println("== end of the script");
    }

    /** Runs the main looper and prints what came back, until nothing more comes for a while. */
    private void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 700) {
            shadowOf(Looper.getMainLooper()).idle();
            if (report()) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
    }

    private boolean report() {
        boolean any = false;
        List<GameEngine.Message> received = GameEngine.received();
        for (; engineMessagesSeen < received.size(); engineMessagesSeen++) {
            GameEngine.Message message = received.get(engineMessagesSeen);
            String[] layout = ANSWERS.get(message.id);
            System.out.println("  < to the engine: " + message.id + " " + (layout == null
                    ? Arrays.toString(message.data) : layout[0] + " " + decode(layout, message.data)));
            any = true;
        }
        List<Intent> activities = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            activities.add(intent);
        }
        Collections.reverse(activities);
        for (Intent intent : activities) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                System.out.println("  < permissions asked: " + Arrays.toString(
                        intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
            } else {
                System.out.println("  < activity started: " + intent.toUri(0));
            }
            any = true;
        }
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        Collections.reverse(started);
        for (Intent intent : started) {
            System.out.println("  < service started: " + intent.toUri(0));
            runService(intent);
            any = true;
        }
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            if (notifications.get(posted.getId()) != notification) {
                notifications.put(posted.getId(), notification);
                System.out.println("  < notification " + posted.getId() + ": "
                        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                any = true;
            }
        }
        CommonWebViewLayout web = findWebView(activity.getWindow().getDecorView());
        String url = web == null ? null : shadowOf(web.getWebView()).getLastLoadedUrl();
        if (url == null ? webUrl != null : !url.equals(webUrl)) {
            System.out.println(url == null ? "  < web view closed" : "  < web view shows: " + url);
            webUrl = url;
            any = true;
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest != null && latest != dialog) {
            dialog = latest;
            System.out.println("  < dialog: " + shadowOf(latest).getTitle() + " | " + shadowOf(latest).getMessage());
            any = true;
        }
        if (Cocos2dxHelper.terminateCalls() != terminateCalls) {
            terminateCalls = Cocos2dxHelper.terminateCalls();
            System.out.println("  < the game asked the engine to end its process");
            any = true;
        }
        if (activity.isFinishing() && !finished) {
            finished = true;
            System.out.println("  < the game's Activity finished");
            any = true;
        }
        return any;
    }

    /**
     * Runs a service of the app as Android does: created on its first start, then given each start; both before the
     * main looper runs again.
     */
    private void runService(Intent intent) {
        try {
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                return;
            }
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                service = Robolectric.buildService(type).get();
                service.onCreate();
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            System.out.println("  ! no service " + intent.getComponent());
        }
    }

    private static CommonWebViewLayout findWebView(View view) {
        if (view instanceof CommonWebViewLayout) {
            return (CommonWebViewLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CommonWebViewLayout found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static byte[] encode(String[] layout, List<String> values) {
        if (values.size() != layout.length - 1) {
            throw new IllegalArgumentException(layout[0] + " has " + (layout.length - 1) + " fields, the line "
                    + values.size());
        }
        RawDataOutputStream out = new RawDataOutputStream();
        for (int i = 1; i < layout.length; i++) {
            String value = values.get(i - 1);
            switch (layout[i]) {
                case "str":
                    out.writeString(value);
                    break;
                case "bool":
                    out.writeBoolean(Boolean.parseBoolean(value) || "1".equals(value));
                    break;
                case "short":
                    out.writeShort(Integer.parseInt(value));
                    break;
                case "int":
                    out.writeInt(Integer.parseInt(value));
                    break;
                case "long":
                    out.writeLong(Long.parseLong(value));
                    break;
                default:
                    String[] items = value.isEmpty() ? new String[0] : value.split(",");
                    int[] array = new int[items.length];
                    for (int j = 0; j < items.length; j++) {
                        array[j] = Integer.parseInt(items[j].trim());
                    }
                    out.writeIntArray(array);
            }
        }
        return out.toByteArray();
    }

    private static List<Object> decode(String[] layout, byte[] data) {
        RawDataInputStream in = new RawDataInputStream(data);
        List<Object> values = new ArrayList<>();
        for (int i = 1; i < layout.length; i++) {
            values.add("str".equals(layout[i]) ? in.readString()
                    : "bool".equals(layout[i]) ? in.readBoolean() : in.readInt());
        }
        return values;
    }

    /** The tokens of a line: separated by spaces, a double-quoted token may hold spaces, \" and \\. */
    private static List<String> tokens(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        boolean inToken = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '\\' && i + 1 < line.length()) {
                    token.append(line.charAt(++i));
                } else if (c == '"') {
                    quoted = false;
                } else {
                    token.append(c);
                }
            } else if (c == '"') {
                quoted = true;
                inToken = true;
            } else if (Character.isWhitespace(c)) {
                if (inToken) {
                    tokens.add(token.toString());
                    token.setLength(0);
                    inToken = false;
                }
            } else {
                token.append(c);
                inToken = true;
            }
        }
        if (inToken) {
            tokens.add(token.toString());
        }
        return tokens;
    }
}
