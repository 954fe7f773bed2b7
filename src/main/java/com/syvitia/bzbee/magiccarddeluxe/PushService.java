/*
 * Runs as a started background service that raises local game notifications from a task
 * description delivered by intents. Each minute a daemon timer posts the current time to four
 * main-thread handlers, for energy, secret shop, tower volume and guild battle. Each handler
 * decides whether to notify from the shared task, the per-type enable map and its own last
 * notification time. The task, the enable flags and the last notification times are kept in one
 * preferences file, so they survive a restart of the sticky service. The same timer tick also
 * passes any configured dump directory and URL to the dump file uploader.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocPushSetting;
import com.syvitia.bzbee.magiccarddeluxe.utils.DumpFileUploader;
import com.tapjoy.sdk.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PushService extends Service {
    /**
     * Intent extra keys. PUSH_SERVICE_TASK is also the preference key under which the task JSON is
     * cached.
     */
    final static public  String PUSH_SERVICE_SETTING = "PUSH_SERVICE_SETTING";
    final static public  String PUSH_SERVICE_TASK    = "PUSH_SERVICE_TASK";

    final static public String DUMP_FILE_DIR = "DUMP_FILE_DIR";
    final static public String DUMP_FILE_URL = "DUMP_FILE_URL";

    /**
     * Preference keys, each holding the epoch millis of the last notification of one type. The
     * matching handler reads its key lazily.
     */
    final public static String KEY_NOTIFICATION_TIME_LAST_ENERGY_MSG      = "KEY_NOTIFICATION_TIME_LAST_ENERGY_MSG";
    final public static String KEY_NOTIFICATION_TIME_LAST_SECRET_SHOP_MSG = "KEY_NOTIFICATION_TIME_LAST_SECRET_SHOP_MSG";
    final public static String KEY_NOTIFICATION_TIME_LAST_TOWER_VOLUMN_MSG = "KEY_NOTIFICATION_TIME_LAST_TOWER_VOLUMN_MSG";
    final public static String KEY_NOTIFICATION_TIME_LAST_GUILD_BATTLE_MSG = "KEY_NOTIFICATION_TIME_LAST_GUILD_BATTLE_MSG";

    final public static String KEY_NOTIFICATION_ID      = "KEY_NOTIFICATION_ID_%d";
    /**
     * Format for the per-type enable keys; for example, id 10003 gives
     * "KEY_NOTIFICATION_SETTING_10003".
     */
    final public static String KEY_NOTIFICATION_SETTING = "KEY_NOTIFICATION_SETTING_%d";

    final public static long MIN_ENERGY_NOTIFICATION_INTERVAL = 86400000; // 1 day

    /**
     * Width in ms of the match window after each scheduled time. 120000 ms is two minutes, so with
     * the 60 second timer a scheduled time is normally seen on about two ticks, and the window
     * index comparison keeps that to one notification.
     */
    final public static long MAX_SHOP_RERESH_DEDAY = 120000;
    final public static long MAX_GUILD_BATTLE_DEDAY = 120000;
    final public static long WHOLE_DAY_IN_MILISECOND = 86400000;
    final public static long HALF_DAY_IN_MILISECOND = 43200000;


    /**
     * These also serve as the notify ids, so a new message of a type replaces the visible one of
     * that type. They are also the keys of mapNotificationSetting.
     */
    final public int NOTIFICATION_ID_ENERGE_MSG      = 10001;
    final public int NOTIFICATION_ID_SECRET_SHOP     = 10002;
    final public int NOTIFICATION_ID_TOWER_VOLUMN    = 10003;
    final public int NOTIFICATION_ID_GUILD_BATTLE    = 10004;

    private PushServiceTask                   task                             = null;
    private Timer                             timer                            = null;
    /**
     * Filled from preferences at creation and updated by intents. An id with no entry counts as
     * enabled.
     */
    private Map<Integer, Boolean>             mapNotificationSetting           = null;
    private SharedPreferences                 sharedPreference                 = null;
    private HandlerEnergyNotification         mHandlerEnergyNotification       = null;
    private HandlerSecretShopNotification     mHandlerSecretShopNotification   = null;
    private HandlerTowerVolumnNotification    mHandlerTowerVolumnNotification  = null;
    private HandlerGuildBattleNotification    mHandlerGuildBattleNotification  = null;


    public String mDumpFileDir = null;
    public String mDumpFileUrl = null;

    /**
     * Energy handler: it notifies once the energy recorded at the last sync should have refilled.
     */
    @SuppressLint("HandlerLeak")
    class HandlerEnergyNotification extends Handler {
        /**
         * Null until a message reaches the date check below, then loaded from preferences. A
         * stored 0 means the epoch, so the first comparison sees a very long gap.
         */
        private Date mLastNotificationTime = null;

        public void handleMessage(Message msg) {
            if(!isNotificationEnabled(NOTIFICATION_ID_ENERGE_MSG)) {
                return;
            }

            if(true == isGameOnForeground()) {
                return;
            }

            if(null == task) {
                return;
            }

            if(task.mLastSynDate == 0) {
                return;
            }

            if(task.mMsgEnergy == null) {
                return;
            }

            if(task.mRecoverEnergyEachTime == 0) {
                return;
            }

            if(task.mRecoverTimeInSecond == 0) {
                return;
            }

            Date nowDate = (Date)msg.obj;

            // Example: max 100, synced 70, 5 per round and 300 s per round give ceil(30/5)=6
            // rounds and 1800 s, so nothing is sent until 1,800,000 ms after the last sync. Once
            // the recorded energy equals the max, the rounds are 0 and this wait is skipped.
            int nRecoveryRounds = (int) Math.ceil((double) (task.mMaxEnergy - task.mLastSynEnergy) / task.mRecoverEnergyEachTime);
            int nTotalRecoverTimeInSecond = nRecoveryRounds * task.mRecoverTimeInSecond;

            if ( (nowDate.getTime() - task.mLastSynDate) < (nTotalRecoverTimeInSecond * 1000))    {
                return;
            }

            // check dates
            if(mLastNotificationTime == null) {
                if(sharedPreference == null) {
                    return;
                }

                mLastNotificationTime = new Date();

                long nTime = sharedPreference.getLong(KEY_NOTIFICATION_TIME_LAST_ENERGY_MSG, 0);
                mLastNotificationTime.setTime(nTime);
            }

            long nTimePast = 0;

            nTimePast = nowDate.getTime() - mLastNotificationTime.getTime();

            // Sends when a day has passed since the last energy notification, or when the recorded
            // energy is still below max. Setting it to max afterward means later sends need the
            // full day gap until a new task arrives.
            if ( (nTimePast >= MIN_ENERGY_NOTIFICATION_INTERVAL) || task.mLastSynEnergy < task.mMaxEnergy ) {
                notifyMsg(NOTIFICATION_ID_ENERGE_MSG, task.mMsgEnergy);
                mLastNotificationTime = nowDate;
                saveNotificationTime(KEY_NOTIFICATION_TIME_LAST_ENERGY_MSG, mLastNotificationTime);

                task.mLastSynEnergy = task.mMaxEnergy;
                saveTask();
            }
        }
    }

    /**
     * Notifies once per scheduled shop refresh. It sends when the current time falls in a refresh
     * window whose index differs from the window, if any, that held the last notification time.
     */
    class HandlerSecretShopNotification extends Handler {
        private Date mLastNotificationTime = null;

        public void handleMessage(Message msg) {
            if(!isNotificationEnabled(NOTIFICATION_ID_SECRET_SHOP)) {
                return;
            }

            if(true == isGameOnForeground()) {
                return;
            }

            if(null == task) {
                return;
            }

            if(task.mLastSynDate == 0) {
                return;
            }

            if(task.mMsgSecretShop == null) {
                return;
            }

            if(task.mCountRefreshTime == 0) {
                return;
            }

            if(task.mRefreshTime.length == 0) {
                return;
            }

            Date nowDate = (Date) msg.obj;
            long nonTimeDelta = nowDate.getTime();

            // find the latest refresh time
            int nRefreshIndex = searchLatestShopRefreshTime(nonTimeDelta,
                                                            MAX_SHOP_RERESH_DEDAY);

            // -1 means now is not within two minutes after any refresh time, so nothing is due.
            if(-1 == nRefreshIndex) {
                return;
            }

            // check dates
            if(mLastNotificationTime == null) {
                if(sharedPreference == null) {
                    return;
                }

                mLastNotificationTime = new Date();

                long nTime = sharedPreference.getLong(KEY_NOTIFICATION_TIME_LAST_SECRET_SHOP_MSG, 0);
                mLastNotificationTime.setTime(nTime);
            }

            // notify once per refresh time
            if(nRefreshIndex != searchLatestShopRefreshTime(mLastNotificationTime.getTime(),
                                                            MAX_SHOP_RERESH_DEDAY)) {
                // Reached only when the last notification time lies in another window or in none
                // (-1). A last time in the same window gives the same index and suppresses a
                // repeat on the next tick.
                notifyMsg(NOTIFICATION_ID_SECRET_SHOP, task.mMsgSecretShop);
                mLastNotificationTime = nowDate;
                saveNotificationTime(KEY_NOTIFICATION_TIME_LAST_SECRET_SHOP_MSG, mLastNotificationTime);
            }
        }
    }

    /**
     * Class for handling Tower Volumn notifications
     */
    class HandlerTowerVolumnNotification extends Handler {
        /**
         * Loaded lazily from preferences, in the same way as in the other handlers.
         */
        private Date mLastNotificationTime = null;

        public void handleMessage(Message msg) {
            Log.d("PushService","PushService:HandlerTowerNotification:receiveMsg");

            // if the notification of Tower Volumn is turned off by user settings, we'll never let a notification send out.
            if(!isNotificationEnabled(NOTIFICATION_ID_TOWER_VOLUMN)) {
                return;
            }

            // if the game is running, we'll pause all notifications!
            if(true == isGameOnForeground()) {
                return;
            }

            if(  (null == task)
                    ||
                    (task.mLastSynDate == 0)
                    ||
                    (task.mMsgTowerVolumn == null)
                    ||
                    (task.mRecoverTowerVolumnEachTime == 0)
                    ||
                    (task.mRecoverTowerVolumnInSecond == 0)) {

                return;
            }

            Date nowDate = (Date)msg.obj;

            // wait at least one recovery interval after the last sync
            int nTimeDelta = task.mRecoverTowerVolumnInSecond;

            // Example: an interval of 600 s means 600,000 ms must pass after the last sync before
            // any tower notification.
            if ( (nowDate.getTime() - task.mLastSynDate) < (nTimeDelta * 1000))    {
                return;
            }

            // time elapsed since the last notification
            long nTotalTimePast = 0;

            if(mLastNotificationTime == null) {
                if(sharedPreference == null) {
                    return;
                }

                mLastNotificationTime = new Date();

                long nTime = sharedPreference.getLong(KEY_NOTIFICATION_TIME_LAST_TOWER_VOLUMN_MSG, 0);
                mLastNotificationTime.setTime(nTime);
            }

            // elapse in mill seconds
            nTotalTimePast = nowDate.getTime() - mLastNotificationTime.getTime();

            // Each send adds one recovery step to the recorded volume. With max 10, synced 7 and 1
            // per step, three notifications go out at least 600 s apart, then stop until a new
            // task is pushed.
            if(task.mLastSynTowerVolumn < task.mMaxTowerVolumn) {
                if(nTotalTimePast >= task.mRecoverTowerVolumnInSecond * 1000L) {
                    notifyMsg(NOTIFICATION_ID_TOWER_VOLUMN, task.mMsgTowerVolumn);
                    mLastNotificationTime = nowDate;
                    saveNotificationTime(KEY_NOTIFICATION_TIME_LAST_TOWER_VOLUMN_MSG, mLastNotificationTime);

                    task.mLastSynTowerVolumn+= task.mRecoverTowerVolumnEachTime;
                    saveTask();
                }
            }
        }
    }


    /**
     * Notifies once per guild battle start. Start times are offsets in seconds from the last sync,
     * matched by searchLatestGuildBattleTime.
     */
    class HandlerGuildBattleNotification extends Handler {
        private Date mLastNotificationTime = null;

        public void handleMessage(Message msg) {
            Log.d("PushService","PushService:HandleGuildBattleNotification:receiveMsg");

            if(!isNotificationEnabled(NOTIFICATION_ID_GUILD_BATTLE)) {
                return;
            }

            if(true == isGameOnForeground()) {
                return;
            }

            if(null == task) {
                return;
            }

            if(task.mLastSynDate == 0) {
                return;
            }

            if(task.mMsgGuildBattle == null) {
                return;
            }

            if(task.mCountGuildBattleStartTime == 0) {
                return;
            }

            if(task.mGuildBattleStartTime.length == 0) {
                return;
            }

            Date nowDate = (Date) msg.obj;
            long nonTimeDelta = nowDate.getTime();

            // find the latest guild battle start time
            int nRefreshIndex = searchLatestGuildBattleTime(nonTimeDelta,
                                                            MAX_GUILD_BATTLE_DEDAY);

            if(-1 == nRefreshIndex) {
                return;
            }

            // check dates
            if(mLastNotificationTime == null) {
                if(sharedPreference == null) {
                    return;
                }

                mLastNotificationTime = new Date();

                long nTime = sharedPreference.getLong(KEY_NOTIFICATION_TIME_LAST_GUILD_BATTLE_MSG, 0);
                mLastNotificationTime.setTime(nTime);
            }

            // notify once per guild battle start time
            if(nRefreshIndex != searchLatestGuildBattleTime(mLastNotificationTime.getTime(),
                                                            MAX_GUILD_BATTLE_DEDAY)) {
                // Reached only when the last notification time lies in a different window or in
                // none. The same index suppresses a repeat on the following tick inside the
                // two-minute window.
                notifyMsg(NOTIFICATION_ID_GUILD_BATTLE, task.mMsgGuildBattle);
                mLastNotificationTime = nowDate;
                saveNotificationTime(KEY_NOTIFICATION_TIME_LAST_GUILD_BATTLE_MSG, mLastNotificationTime);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Handlers built without a looper argument bind to the calling thread's looper, which for
        // onCreate is the main thread. All handler logic therefore runs there, while the timer
        // only posts messages.
        mHandlerEnergyNotification      = new HandlerEnergyNotification();
        mHandlerSecretShopNotification  = new HandlerSecretShopNotification();
        mHandlerTowerVolumnNotification = new HandlerTowerVolumnNotification();
        mHandlerGuildBattleNotification = new HandlerGuildBattleNotification();

        // Must come before the cache reads below, which return early while the preference object
        // is null.
        sharedPreference = this.getSharedPreferences("ServicePreference", MODE_PRIVATE);

        // read the cached task
        readTaskFromCache();

        // read the cached notification settings!
        mapNotificationSetting = new HashMap<Integer, Boolean>();
        // The map is created first because readSetting skips when it is null. Each of the four ids
        // then gets an entry, true unless false was saved.
        readSettingsFromCache();

        // Daemon timer whose first run is immediate, then every 60 s. Each run stamps a fresh Date
        // into each message.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                // These null checks make a run after onDestroy post nothing, since onDestroy
                // clears the fields before cancelling the timer.
                if(null != mHandlerEnergyNotification) {
                    Message msg = mHandlerEnergyNotification.obtainMessage();
                    msg.obj = new Date();
                    mHandlerEnergyNotification.sendMessage(msg);
                }

                if(null != mHandlerSecretShopNotification) {
                    Message msg = mHandlerSecretShopNotification.obtainMessage();
                    msg.obj = new Date();
                    mHandlerSecretShopNotification.sendMessage(msg);
                }

                if(null != mHandlerTowerVolumnNotification) {
                    Message msg = mHandlerTowerVolumnNotification.obtainMessage();
                    msg.obj = new Date();
                    mHandlerTowerVolumnNotification.sendMessage(msg);
                }

                if(null != mHandlerGuildBattleNotification) {
                    Message msg = mHandlerGuildBattleNotification.obtainMessage();
                    msg.obj = new Date();
                    mHandlerGuildBattleNotification.sendMessage(msg);
                }

                // Runs on the timer thread rather than the main thread, and does nothing until
                // both dump values have arrived by intent.
                uploadDumpFiles(mDumpFileDir, mDumpFileUrl);
            }
        }, 0, 60 * 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {



        // A sticky restart can deliver a null intent; the state loaded in onCreate is then used
        // unchanged.
        if(null == intent || null == intent.getExtras()) {
            return START_STICKY;
        }

        String jsonData = intent.getExtras().getString(PUSH_SERVICE_TASK);

        if(null != jsonData) {
            // Replaces the whole task and writes it back, so a later restart reads it from
            // preferences.
            task = PushServiceTask.fromJsonString(jsonData);
            // save the task to the cache!
            saveTask();
        }

        jsonData = intent.getExtras().getString(PUSH_SERVICE_SETTING);

        if(null != jsonData) {
            Gson gson                = new Gson();
            MsgLocPushSetting msgSet = gson.fromJson(jsonData, MsgLocPushSetting.class);

            if(null != msgSet) {
                Log.d("PushService", "PushService:onStartCommand PushSetting NotificationId:" + msgSet.nNotificationId + " Enable:" + msgSet.bEnable);
                // Updates the in-memory map so the change takes effect at once, and stores the
                // flag for later restarts.
                mapNotificationSetting.put(msgSet.nNotificationId, msgSet.bEnable);

                saveSetting(msgSet.nNotificationId, msgSet.bEnable);
            }
        }

        jsonData = intent.getExtras().getString(DUMP_FILE_DIR);
        if(null != jsonData) {
            mDumpFileDir = jsonData;

            // The value is also copied onto the HandlerMisc singleton.
            HandlerMisc.getInstance().dumpFileDir = jsonData;
        }

        jsonData = intent.getExtras().getString(DUMP_FILE_URL);
        if(null != jsonData) {
            mDumpFileUrl = jsonData;

            HandlerMisc.getInstance().dumpFileUrl = jsonData;
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing the handlers first makes a timer run still in progress skip posting.
        mHandlerEnergyNotification      = null;
        mHandlerSecretShopNotification  = null;
        mHandlerTowerVolumnNotification = null;
        mHandlerGuildBattleNotification = null;
        task                            = null;

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        super.onDestroy();
    }

    /**
     * Skips until both values are set.
     */
    private void uploadDumpFiles(String Dir, String Url) {
        if(null == Dir || null == Url) {
            return;
        }

        DumpFileUploader.getInstance().uploadDumpFiles(Dir, Url);
    }

    private void notifyMsg(int nNotificationId, String msg) {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;

        // From API level S a pending intent must state its mutability, so FLAG_IMMUTABLE is used
        // there. Earlier levels keep FLAG_UPDATE_CURRENT.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.S ) {
            pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            pendingFlag = PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pintent = PendingIntent.getActivity(this, 0, new Intent(this, MagicCardDeluxe.class), pendingFlag);
        int icon_id = com.fantasyplus.android.newdeckheroes.R.drawable.ic_stat;
        String channelId = "PUSH_SERVICE_CHANNEL";
        // Channels exist from API level O. Creating one with an existing id leaves the existing
        // channel as it is, so calling this on each notification adds no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotifyMgr.createNotificationChannel(new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(icon_id)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
        ;   // 設定內容
        mBuilder.setContentIntent(pintent);
        mBuilder.setDefaults(16);
        Notification mNotification = mBuilder.build();
        // Auto cancel removes the notification when the user taps it, which opens the main
        // activity through pintent.
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotifyMgr.notify(nNotificationId, mNotification);
    }

    /**
     * Returns true when the top activity of the most recent running task belongs to this package.
     * All four handlers skip notifying in that case.
     */
    @SuppressWarnings("deprecation")
    private boolean isGameOnForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            if(tasks != null && !tasks.isEmpty()){
                if (tasks.get(0).topActivity.getPackageName().equals(getPackageName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Defaults to enabled: when there is no map, or no entry for the id, the result is true.
     */
    private boolean isNotificationEnabled(int nNotificationId) {
        if(mapNotificationSetting == null) {
            return true;
        }
        if(!mapNotificationSetting.containsKey(nNotificationId)) {
            return true;
        }

        return mapNotificationSetting.get(nNotificationId).booleanValue();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * commit writes synchronously, so the time is stored before the handler goes on.
     */
    private void saveNotificationTime(String saveKey, Date saveTime) {
        if(null == saveTime) {
            return;
        }
        if(null == sharedPreference) {
            return;
        }

        SharedPreferences.Editor edit = sharedPreference.edit();
        edit.putLong(saveKey, saveTime.getTime());
        edit.commit();
    }

    /**
     * Serialises the current task to JSON under PUSH_SERVICE_TASK. Called after each change the
     * handlers make to the synced values, and after a new task arrives.
     */
    private void saveTask() {
        if(null == task) {
            return;
        }
        if(null == sharedPreference) {
            return;
        }

        SharedPreferences.Editor edit = sharedPreference.edit();
        edit.putString(PUSH_SERVICE_TASK, task.toJsonString());
        edit.commit();
    }

    /**
     * A missing or empty string leaves task null, which makes each handler return early.
     */
    private void readTaskFromCache() {
        if(null == sharedPreference) {
            return;
        }

        String data = sharedPreference.getString(PUSH_SERVICE_TASK, null);

        if(null != data && data.length()>0) {
            task = PushServiceTask.fromJsonString(data);
        }
    }

    private void readSettingsFromCache() {
        readSetting(NOTIFICATION_ID_ENERGE_MSG);
        readSetting(NOTIFICATION_ID_SECRET_SHOP);
        readSetting(NOTIFICATION_ID_TOWER_VOLUMN);
        readSetting(NOTIFICATION_ID_GUILD_BATTLE);
    }

    private void saveSetting(int nNotificationId, boolean bEnable) {
        if(sharedPreference == null) {
            return;
        }

        String keyName = String.format(KEY_NOTIFICATION_SETTING,nNotificationId);

        SharedPreferences.Editor edit = sharedPreference.edit();
        edit.putBoolean(keyName, bEnable);
        edit.commit();
    }

    private void readSetting(int nNotificationId) {
        if(sharedPreference == null) {
            return;
        }

        if(mapNotificationSetting == null) {
            return;
        }

        String keyName = String.format(KEY_NOTIFICATION_SETTING,nNotificationId);
        // Flags that were never saved read as true.
        boolean b = sharedPreference.getBoolean(keyName, true);

        mapNotificationSetting.put(nNotificationId, b);
    }

    /**
     * Returns the first index of mRefreshTime whose window contains the shifted time, or -1.
     * Entries are seconds of the day; for example, 45030 gives 750 minutes and hour 12, so
     * 12:30:30 on the calendar's current date.
     */
    private int searchLatestShopRefreshTime(long nowTime, long nIntervalInMilis) {
        if(task.mCountRefreshTime == 0) {
            return -1;
        }
        if(task.mRefreshTime.length == 0) {
            return -1;
        }

        Calendar cal = Calendar.getInstance();
        // Shifts the instant by the task's zone minutes plus the device zone offset, then compares
        // it with instants built on today's date from the same calendar.
        nowTime += (task.mTimeZoneInMinute * 60000);
        int nLatestRefreshIndex         = -1;

        long nCheckIntevalInMilisec = nowTime + (long)cal.get(Calendar.ZONE_OFFSET);

        int nTargetSec = 0;

        for ( int idx=0; idx<task.mRefreshTime.length; ++idx) {
            nTargetSec = task.mRefreshTime[idx];
            int min = nTargetSec / 60;
            int hou = min / 60;
            cal.set(Calendar.HOUR_OF_DAY, hou);
            cal.set(Calendar.MINUTE, min - (hou * 60));
            cal.set(Calendar.SECOND, nTargetSec - (min * 60));

            long nTargetSecInMilis = cal.getTime().getTime();

            // The match is inclusive at both ends, from the target up to the target plus
            // nIntervalInMilis.
            if(nCheckIntevalInMilisec>= nTargetSecInMilis && nCheckIntevalInMilisec<= nTargetSecInMilis+ nIntervalInMilis) {
                return idx;
            }
        }

        return nLatestRefreshIndex;
    }

    /**
     * Start times are seconds counted from mLastSynDate, not times of day. With start 3600 and a
     * 120000 ms window, a match needs 3,600,000 to 3,720,000 ms elapsed since the sync. Returns
     * the first matching index, or -1.
     */
    private int searchLatestGuildBattleTime(long nowTime, long nIntervalInMilis) {
        if(task.mCountGuildBattleStartTime == 0) {
            return -1;
        }
        if(task.mGuildBattleStartTime.length == 0) {
            return -1;
        }

        int  nLatestRefreshIndex = -1;
        // A last notification time before the sync gives a negative elapsed value, which misses
        // any window with a non-negative start and yields -1.
        long nCheckIntervalInMilis = nowTime - task.mLastSynDate;
        long nTargetTimeInMilis;

        for (int idx = 0; idx < task.mGuildBattleStartTime.length; ++idx) {
            nTargetTimeInMilis = ((long)task.mGuildBattleStartTime[idx])*1000; // in second=>convert to mill second
            if( nCheckIntervalInMilis >= nTargetTimeInMilis && nCheckIntervalInMilis <= nTargetTimeInMilis+ nIntervalInMilis) {
                return idx;
            }
        }

        return nLatestRefreshIndex;
    }
}
