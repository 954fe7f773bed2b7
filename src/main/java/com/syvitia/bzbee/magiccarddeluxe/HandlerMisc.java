/*
 * Routes local messages from the game layer to Android activities, services and third-party SDKs.
 * The constructor registers message ids with MsgMgr against handler method names. Each handler
 * decodes its payload from a RawDataInputStream into a Msg class, then drives the MagicCardDeluxe
 * activity or an SDK, and some send a reply message back through MsgMgr. initialize must run
 * before any handler, because handlers dereference m_Activity and read the static values it loads
 * from DataLayer. onRoleInfo and onAction fill the player identity and signed key, which the
 * tracking methods and openDeepLinkReward later read. Boolean flags in PreferencesMgr make
 * one-time analytics events survive restarts.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.garbelix.operations.OperationsSDK;
import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.account.GPCSession;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.push.GPCFCMPushNotification;
import com.syvitia.android.im.sdk.LinkSDK;
import com.syvitia.android.im.sdk.callback.LinkSDKErrorCallBack;
import com.syvitia.bzbee.magiccarddeluxe.msgs.IMsgHandler;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocAction;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocActivityCloseBtn;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocActivityView;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocCheckPackageInstalledRequest;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocCheckPackageInstalledResponse;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocLinkLiveSupport;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocLinkLiveSupportRet;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocNoticeView;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocOpenTshRes;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocPushService;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocPushSetting;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocRoleInfo;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocSendingIoRequest;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocSendingIoResponse;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocShowView;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocTapjoyActionComplete;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocUpdateGpcSessionRes;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocUpdateGpcSessionRet;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocUpdateRequest;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgMgr;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgNotEmailTool;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgSendEmail;
import com.syvitia.bzbee.magiccarddeluxe.utils.DeviceUtil;
import com.syvitia.bzbee.magiccarddeluxe.utils.DumpFileUploader;
import com.syvitia.bzbee.magiccarddeluxe.utils.NetTool;
import com.syvitia.bzbee.magiccarddeluxe.utils.PreferencesMgr;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;
import com.tapjoy.Tapjoy;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

/**
 * Handles local messages for the misc category; getInstance returns the shared instance and lazily
 * creates it.
 */
public class HandlerMisc extends IMsgHandler {
    /**
     * Set only by initialize; stays null until then, and every handler that touches the activity
     * depends on it.
     */
    private MagicCardDeluxe m_Activity = null;
    /**
     * Milliseconds since the epoch of the first launch, persisted under KEY_FIRST_LOGIN_TIME; 0
     * means nothing has been stored yet.
     */
    private long m_FirstLoginTime = 0;
    /**
     * Filled by onRoleInfo and overwritten by action 100 in onAction; sent as "userid" with
     * AppsFlyer events and as the id in the sign-up callback URL.
     */
    private String m_currIggId = null;
    private String m_strName = null;
    private String m_strLevel = null;
    /**
     * Starts as an empty string rather than null, so getPaymentKey returns "" until onRoleInfo
     * supplies the key.
     */
    private String m_strPaymentKey = "";

    /**
     * The AF and MAT keys are boolean flags that make their events fire once per install; the
     * timestamp key holds seconds, not milliseconds.
     */
    private static final String KEY_FIRST_LOGIN_TIME = "first_login_time";
    private static final String KEY_AF_SIGNUP_EVENT = "af_signup_event";
    private static final String KEY_AF_SIGNUP_EVENT_TIMESTAMP = "af_signup_event_timestamp";
    private static final String KEY_AF_SIGNUP_EVENT_TO_DOT = "af_signup_event_to_dot";

    private static final String KEY_MAT_SIGNUP_EVENT = "mat_signup_event";

    /**
     * Compared by isChannel and isEnvironment against integers parsed from DataLayer;
     * CHANNEL_NAVER and ENV_PRODUCTION share no meaning despite nearby values.
     */
    public static final int CHANNEL_NAVER = 3;
    public static final int CHANNEL_TSTORE = 4;
    public static final int ENV_PRODUCTION = 4;

    /**
     * Action 119 uploads dump files only when both of these are non-null; this class never assigns
     * them itself.
     */
    public String dumpFileDir = null;
    public String dumpFileUrl = null;
    /**
     * Replaced by a new placement on each openTapJoyOfferWall call.
     */
    public TJPlacement m_tapjoyOfferWall;

    /**
     * Created once by onUpdateGrcSession; later calls reuse it even if they carry a different id.
     */
    public GPCSession CurrentGpcSession = null;
    GPCFCMPushNotification CurrentnNotification = null;

	public static HandlerMisc Instance = null;
	/**
	 * Used by onSendingIoRequest to send the player's email request.
	 */
	private SendingIO m_SendingIO = new SendingIO();

	/**
	 * The static values below are loaded from DataLayer by initialize and stay null until it runs.
	 */
	private static String m_strSvnVersion;
	public static String getSvnVersion() {
		return m_strSvnVersion;
	}
	private static String m_strDumpFileUrl;
	public static String getDumpFileURL(){
		return m_strDumpFileUrl;
	}
	private static String m_strDumpFilePath;
	/**
	 * The only writer of m_strDumpFilePath in this class.
	 */
	public static void setDumpFilePath(String str) {m_strDumpFilePath = str;}
	private static String m_strDevicePlatform;
	public static String getDevicePlatform(){ return m_strDevicePlatform; }
	public static String getDumpFilePath(){
		return m_strDumpFilePath;
	}

	// Crash Dump State
	private static String m_crashDump = "0";
	/**
	 * Reads DataLayer slot CRASH_DUMP_KEY afresh on each call and is true only when the value is
	 * exactly "1".
	 */
	public Boolean getCrashDumpLog(){
		return (DataLayer.GetData(CRASH_DUMP_KEY).equals("1"));
	}

    //Game
    public String getPaymentKey() {
        return m_strPaymentKey;
    }
    public String getCurrentIggId() {
        return m_currIggId;
    }
    public String getName() {
        return m_strName;
    }
    public String getLevel() {
        return m_strLevel;
    }

    private static String m_GameId;
    public static String getGameId(){
    	return m_GameId;
    }

    /**
     * Set by onAction cases 4 and 118; openDeepLinkReward passes it as the second value of the
     * reward URL template.
     */
    private static String m_signed_key;
    public static String getSignedKey(){
        return m_signed_key;
    }

    /**
     * Set to true by action 4 and never reset in this class.
     */
    private static boolean m_has_enter_lobby = false;
    public static boolean hasEnterLobby() { return m_has_enter_lobby; }

    /**
     * Creates the instance on the first call. The null check has no lock, so the first call should
     * come from a single thread. An instance built directly with the public constructor registers
     * its handlers but is not stored in Instance.
     */
    public static HandlerMisc getInstance()
    {
    	if (Instance == null)
    	{
    		Instance = new HandlerMisc();
    	}
    	return Instance;
    }

    public static final String TAG = "HandlerMisc";

    /**
     * Slot indexes passed to DataLayer.GetData; they are not in numeric order, and slots 4 and 6
     * are not read here.
     */
    public static final int GAMEID_KEY = 0;
    public static final int SVNVERSION_KEY = 1;
    public static final int DUMPFILEURL_KEY = 2;
    public static final int DEVICEPLATFORM_KEY = 3;
    public static final int CHANNEL_KEY = 8;
    public static final int ENVIRONMENT_KEY = 9;
    public static final int LANGUAGE_KEY = 7;
    public static final int VERSION_NAME_KEY = 5;
    public static final int CRASH_DUMP_KEY = 10;

    /**
     * Pairs each message id with the name of a handler method declared in this class; each of
     * those methods takes (int msgId, RawDataInputStream askInput). Renaming a handler means
     * changing its string here too.
     */
    public HandlerMisc() {
        MsgMgr.getInstance().registerMessage(10017, this,
                "onUpdateRequest");
        MsgMgr.getInstance().registerMessage(10023, this,
                "onShowView");
        MsgMgr.getInstance().registerMessage(10029, this,
                "onRoleInfo");
        MsgMgr.getInstance().registerMessage(10085, this,
                "onExitGame");
        MsgMgr.getInstance().registerMessage(10086, this,
                "onRestartGame");
        MsgMgr.getInstance().registerMessage(10038, this,
                "onSendEmail");
        MsgMgr.getInstance().registerMessage(10090, this,
                "onPushService");
        MsgMgr.getInstance().registerMessage(10091, this,
                "onPushSetting");
        MsgMgr.getInstance().registerMessage(10089, this,
                "onNoticeView");
        MsgMgr.getInstance().registerMessage(10092, this,
                "onActivityView");
        MsgMgr.getInstance().registerMessage(10140, this,
                "onActivityCloseBtn");
        MsgMgr.getInstance().registerMessage(10024, this,
                "onSendingIoRequest");
        MsgMgr.getInstance().registerMessage(10141, this,
                "onLinkLiveSupport");
        MsgMgr.getInstance().registerMessage(10200,this,
        		"onAction");
        MsgMgr.getInstance().registerMessage(10120,this,
        		"onTapjoyActionComplete");
        MsgMgr.getInstance().registerMessage(10151,this,
                "onCheckPackageInstalled");
        MsgMgr.getInstance().registerMessage(10301,this,
                "onUpdateGrcSession");
        MsgMgr.getInstance().registerMessage(10303,this,
                "onOpenTsh");
    }

    /**
     * Binds the activity and loads the launch-time values; returns true on every path.
     */
    public boolean initialize(MagicCardDeluxe activity) {
        m_Activity = activity;
        m_FirstLoginTime = PreferencesMgr.getInstance().getLong(KEY_FIRST_LOGIN_TIME, 0);
        // On the very first launch the stored value is 0, so the current time is saved once; later
        // launches read that saved time back unchanged.
        if (0 == m_FirstLoginTime) {
            m_FirstLoginTime = System.currentTimeMillis();
            PreferencesMgr.getInstance().setLong(KEY_FIRST_LOGIN_TIME,
                    m_FirstLoginTime);
        }

        // These static fields are overwritten with fresh DataLayer values on every initialize
        // call.
        m_GameId = DataLayer.GetData(GAMEID_KEY);
        m_strSvnVersion = DataLayer.GetData(SVNVERSION_KEY);
        m_strDumpFileUrl = DataLayer.GetData(DUMPFILEURL_KEY);
        m_strDevicePlatform = DataLayer.GetData(DEVICEPLATFORM_KEY);

        return true;
    }

    /**
     * Holds no teardown steps; registered handlers and static fields stay as they are.
     */
    public void terminate() {
    	
    }

    /**
     * Posts the close to the UI thread, because Android view work must run there, whichever thread
     * calls this.
     */
    public void closeWeb() {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Activity.closeWeb();
            }
        });
    }

    /**
     * Opens the message URL when a mail app exists; otherwise it tells the game with
     * MsgNotEmailTool.
     */
    public void onSendEmail(int msgId, RawDataInputStream askInput) {
        // An empty list from getShareEmail means no activity accepts message/rfc822 sends, so the
        // else branch replies to the game instead of trying to open anything.
        if(!getShareEmail(m_Activity).isEmpty())
        {
            MsgSendEmail msg = new MsgSendEmail(askInput);

            // An empty URL ends the handler with no reply to the game.
            if (msg.strUrl.length() <= 0) {
                return;
            }

            // Uses ACTION_VIEW on the given URL and attaches subject and body as extras; it does
            // not build an ACTION_SEND intent.
            Uri uri = Uri.parse(msg.strUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, msg.strTitle);
            intent.putExtra(Intent.EXTRA_TEXT, msg.strContent);
            m_Activity.startActivity(intent);
        }
        else
        {
            MsgNotEmailTool noemailtool = new MsgNotEmailTool();
            MsgMgr.getInstance().sendMessage(noemailtool);
        }
    }
    /**
     * Asks the package manager for activities that accept an ACTION_SEND of type message/rfc822,
     * with no extra match flags.
     */
    private List<ResolveInfo> getShareEmail(Activity activity)
    {
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.setType("message/rfc822");
        return activity.getPackageManager().queryIntentActivities(intent, 0);
    }
    /**
     * Opens the update URL and then ends the whole process.
     */
    public void onUpdateRequest(int msgId, RawDataInputStream askInput) {
        MsgLocUpdateRequest msg = new MsgLocUpdateRequest(askInput);
        Uri uri = Uri.parse(msg.strUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets the opened app run as its own task, so it stays open after this process
        // ends.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_Activity.startActivity(intent);
        // Must come after startActivity; ending the process first would stop the intent from ever
        // being sent.
        Cocos2dxHelper.terminateProcess();
    }

    public void onActivityView(int msgId, RawDataInputStream askInput){
    	MsgLocActivityView msgActivityView = new MsgLocActivityView(askInput);
    	// The URL is passed to the activity as decoded, with no empty check.
    	m_Activity.showActivity(msgActivityView.strUrl);
    }

    public void onActivityCloseBtn(int msgId, RawDataInputStream askInput){
    	MsgLocActivityCloseBtn msgClose = new MsgLocActivityCloseBtn(askInput);
    	// The decoded flag is passed straight through as the notice return button's visibility.
    	m_Activity.setNoticeReturnVisible(msgClose.bClose);
    }

    public void onTapjoyActionComplete(int msgId, RawDataInputStream askInput) {
        MsgLocTapjoyActionComplete msg = new MsgLocTapjoyActionComplete(askInput);
        // Forwards the game's action id to Tapjoy to mark that action as complete.
        Tapjoy.actionComplete(msg.m_actionId);
    }

    /**
     * Sets up push and the session for the given id once, then reports success with code 0.
     */
    public void onUpdateGrcSession(int msgId, RawDataInputStream askInput){
        android.util.Log.d(TAG, "onUpdateGrcSession");
        MsgLocUpdateGpcSessionRes msgGGC= new MsgLocUpdateGpcSessionRes(askInput);
        android.util.Log.d(TAG,"CurIggid = "+msgGGC.CurIggid);

        // The push helper is created and initialised only once; later messages with another id do
        // not re-initialise it.
        if(CurrentnNotification == null){
            CurrentnNotification = new GPCFCMPushNotification(m_Activity);
            CurrentnNotification.initialize(msgGGC.CurIggid);
        }
        // Builds a session for a GOOGLE_PLAY login from the id and access token sent by the game.
        if(CurrentGpcSession == null) {
            CurrentGpcSession = GPCSessionManager.sharedInstance().quickCreate(
                    GPCSDKConstant.GPCLoginType.GOOGLE_PLAY,
                    msgGGC.CurIggid, msgGGC.CurAccessToken,true,"1","","");
            // Set current user
        }

        // The reply goes out only when a session exists. If quickCreate returned null, the game
        // gets no reply, and the next message tries to create the session again.
        if(CurrentGpcSession != null){
            android.util.Log.d(TAG,"CurrentGpcSession info IGGId =" + CurrentGpcSession.getUserId());
            MsgLocUpdateGpcSessionRet retMsg = new MsgLocUpdateGpcSessionRet(0);
            MsgMgr.getInstance().sendMessage(retMsg);
        }
    }

    public void onOpenTsh(int msgId, RawDataInputStream askInput){
        MsgLocOpenTshRes msgddd = new MsgLocOpenTshRes(askInput);
        android.util.Log.d(TAG,"Open TSH");
        // Opens the operations SDK ticket panel over the activity; none of the decoded fields
        // change what is shown.
        OperationsSDK.sharedInstance().ticketService().showPanel(m_Activity);
    }

    public void onCheckPackageInstalled(int msgId, RawDataInputStream askInput) {
        MsgLocCheckPackageInstalledRequest msg = new MsgLocCheckPackageInstalledRequest(askInput);
        // The reply echoes the package name with the result, so the game can match each answer to
        // its request.
        MsgLocCheckPackageInstalledResponse response = new MsgLocCheckPackageInstalledResponse(msg.m_packageName, MagicCardDeluxe.isPackageInstalled(msg.m_packageName));
        MsgMgr.getInstance().sendMessage(response);
    }

    public void onNoticeView(int msgId, RawDataInputStream askInput) {
        MsgLocNoticeView msg = new MsgLocNoticeView(askInput);
        // The activity takes content first and title second, the reverse of the message's field
        // order here.
        m_Activity.showNotice(msg.strContent, msg.strTitle);
    }

    /**
     * Opens live chat with the JSON parameters from the game; an empty parameter string returns
     * with no reply.
     */
    public void onLinkLiveSupport(int msgId, RawDataInputStream askInput) {
        MsgLocLinkLiveSupport msg = new MsgLocLinkLiveSupport(askInput);
        if (msg.m_strParamJson.length() <= 0) {
            return;
        }

         // The SDK calls this only on an error, and the error code is forwarded to the game as
         // MsgLocLinkLiveSupportRet.
         LinkSDKErrorCallBack linkListener = new LinkSDKErrorCallBack() {
            @Override
            public void onGetError(int errCode, String errMsg) {
                MsgLocLinkLiveSupportRet msg = new MsgLocLinkLiveSupportRet(errCode);
                MsgMgr.getInstance().sendMessage(msg);
            }
        };

        LinkSDK.getInstance().openLiveChatService(m_Activity, linkListener, msg.m_strParamJson);
    }

    public void navigateToUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if(url.startsWith("market://")) {
                intent.setPackage("com.android.vending");
            }
            m_Activity.startActivity(intent);
        } catch (ActivityNotFoundException e3) {
            android.util.Log.d("showView", "open market failed, using browser" + url);
        }
    }

    public void onShowView(int msgId, RawDataInputStream askInput) {
        MsgLocShowView msg = new MsgLocShowView(askInput);

        if (msg.strUrl.length() <= 0) {
            return;
        }

        // This test runs before the mailto test, so a mailto URL with bOpenWithExternalApp set is
        // sent with ACTION_VIEW rather than ACTION_SENDTO.
        if (msg.strUrl.startsWith("market://") || msg.bOpenWithExternalApp) {
            try {
                Uri uri = Uri.parse(msg.strUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if(msg.strUrl.startsWith("market://")) {
                    intent.setPackage("com.android.vending");
                }
                m_Activity.startActivity(intent);
            }catch (ActivityNotFoundException e3) {
                android.util.Log.d("showView", "open market failed, using browser" + msg.strUrl);
            }
            return ;
        }

        // ACTION_SENDTO with a mailto URI goes straight to mail apps and skips the send chooser.
        if(msg.strUrl.startsWith("mailto:")) {
            Uri uri = Uri.parse(msg.strUrl);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);  
    		m_Activity.startActivity(intent);      
            return ;
        }

        // Any other scheme, http and https included, opens in the activity's own web view with the
        // given title.
        if(msg.strUrl.startsWith("native://") == false) {
            m_Activity.showWeb(msg.strUrl, msg.strTitle);
        } else {
            if(msg.strUrl.startsWith("native://tapjoy")) {
                openTapJoyOfferWall();
            } else if(msg.strUrl.startsWith("native://sponsorpay")) {
                // The offer wall activity's result comes back to the activity under request code
                // 1004.
                Intent intent = SponsorPayPublisher.getIntentForOfferWallActivity(m_Activity.getApplicationContext(), true);
                m_Activity.startActivityForResult(intent,1004);
            } else if(msg.strUrl.startsWith("native://tapcash")){
            } else if(msg.strUrl.startsWith("native://lobi")){
                // Chooses a web page when the target app's package has no launch intent, and the
                // app's own scheme when it does. Both forms pass a back scheme so the other side
                // can return to this game.
                String scheme = "com.vsg.gp.deckheroesjp";
                String url = null;
                if (m_Activity.getPackageManager().getLaunchIntentForPackage("com.kayac.nakamap") == null) { // if lobi not installed
                    url = String.format("https://web.lobi.co/special/community-lp/%s?backScheme=%s", "deckheroes", scheme);
                } else {
                    url = String.format("lobi://game_community?gameId=%s&backScheme=%s", "deckheroes", scheme);
                }
                m_Activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

            }
            else if(msg.strUrl.startsWith("native://iggcrm_lc_login")){
                // Only the login path initialises the SDK before its permission check; the
                // purchase and bug paths call the permission check alone.
                m_Activity.initIGGSDK();
                m_Activity.checkIGGCRMPermission(125);
            }
            else if(msg.strUrl.startsWith("native://iggcrm_lc_purchase")){
                m_Activity.checkIGGCRMPermission(126);
            }
            else if(msg.strUrl.startsWith("native://bug")){
                m_Activity.checkIGGCRMPermission(124);
            }

        }
    }

    /**
     * Receives the player's identity and then brings up each SDK and tracker that needs it.
     */
    public void onRoleInfo(int msgId, RawDataInputStream askInput) {
        MsgLocRoleInfo msg = new MsgLocRoleInfo(askInput);
        m_currIggId = msg.strIggId;
        m_strPaymentKey = msg.strAndroidPaymentKey;
        android.util.Log.d(TAG,"u_CurrIggId: "+m_currIggId);
        // These three init calls run before the billing and offer SDKs below, and they run again
        // each time a role info message arrives.
        m_Activity.initIGGSDK();
        m_Activity.initIGGFCM();
        m_Activity.initIGGCRM();

        // Compares the platform string loaded by initialize; the ADM handler is set up only when
        // it equals "5".
        if(isPlatForm("5"))
            HandlerAdm.getInstance().initialize(m_Activity);

        HandlerBilling.getInstance().onMsgLocRoleInfo(msg);

        // A RuntimeException from SponsorPay.start is logged and swallowed, so Tapjoy and the
        // tracking steps below still run.
        try {
            SponsorPay.start(Config.getFyberAppId(), m_currIggId, Config.getFyberToken(), m_Activity);
        }
        catch (RuntimeException e){
            Log.d(TAG,e.getLocalizedMessage());
        }
        Tapjoy.setUserID(m_currIggId, new TJSetUserIDListener() {
            @Override
            public void onSetUserIDSuccess() {
            }

            @Override
            public void onSetUserIDFailure(int errorType, String message) {
            }
        });

        // send signup to AppsFlyer for the first launch
        if (!PreferencesMgr.getInstance().getBoolean(KEY_AF_SIGNUP_EVENT, false)) {
            // The SIGN_UP event is logged once per install. The flag is set straight after the
            // call, whether or not delivery succeeds, so the event is never retried.
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("userid", m_currIggId);
            AppsFlyerLib.getInstance().logEvent(m_Activity.getApplicationContext(), "SIGN_UP", eventValue);
            PreferencesMgr.getInstance().setBoolean(KEY_AF_SIGNUP_EVENT, true);

            // Each run marks only the first unset flag. On a 10-minute period with a 10-minute
            // initial delay, NEWBIE_PLAYS10M fires at about 10 minutes, 20M at about 20 and 30M at
            // about 30, and later runs do nothing. Ids 114 to 116 are at least 101, so AppsFlyer
            // gets them only when the language is "en_us".
            Runnable newbieCheck = new Runnable() {
                public void run() {
                    if (!PreferencesMgr.getInstance().getBoolean("NEWBIE_PLAYS10M", false)) {
                        getInstance().tracekAppsFlyerEvent("NEWBIE_PLAYS10M", 114);
                        PreferencesMgr.getInstance().setBoolean("NEWBIE_PLAYS10M", true);
                    }
                    else if (!PreferencesMgr.getInstance().getBoolean("NEWBIE_PLAYS20M", false)) {
                        getInstance().tracekAppsFlyerEvent("NEWBIE_PLAYS20M", 115);
                        PreferencesMgr.getInstance().setBoolean("NEWBIE_PLAYS20M", true);
                    }
                    else if (!PreferencesMgr.getInstance().getBoolean("NEWBIE_PLAYS30M", false)) {
                        getInstance().tracekAppsFlyerEvent("NEWBIE_PLAYS30M", 116);
                        PreferencesMgr.getInstance().setBoolean("NEWBIE_PLAYS30M", true);
                    }
                }
            };

            // The schedule exists only in the session that first logged the sign-up. If the app
            // stops before 30 minutes, the remaining newbie events are never sent, because this
            // block is skipped on later launches.
            ScheduledExecutorService schServ = Executors.newSingleThreadScheduledExecutor();
            schServ.scheduleAtFixedRate(newbieCheck, 10, 10, TimeUnit.MINUTES);

        }
        // Called on every onRoleInfo until the callback server confirms with code 0, so the
        // sign-up callback is retried across sessions.
        if (!PreferencesMgr.getInstance().getBoolean(KEY_AF_SIGNUP_EVENT_TO_DOT, false))
            sendAFSignupToDOT();

        // The registration event is measured once per install and only when the language slot is
        // "jp".
        if (!PreferencesMgr.getInstance().getBoolean(KEY_MAT_SIGNUP_EVENT, false) && DataLayer.GetData(LANGUAGE_KEY).equals("jp")) {
            MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
            mobileAppTracker.setUserId(m_currIggId);
            mobileAppTracker.measureEvent("registration");
            PreferencesMgr.getInstance().setBoolean(KEY_MAT_SIGNUP_EVENT, true);
        }

        // Asked for last, after all SDK and tracking setup has been started.
        m_Activity.ShowPermissionRequest();
    }

    public void onExitGame(int msgId, RawDataInputStream askInput) {
        // Finishes only the activity, unlike onUpdateRequest, which ends the whole process.
        m_Activity.finish();
    }

    public void onRestartGame(int msgId, RawDataInputStream askInput) {
        // Delegates the restart to the activity.
        m_Activity.restart();
    }

    /**
     * Copies the game's energy, tower, shop and guild-battle timers into a task, stamped with the
     * current time as the sync base. The push service can then work out future recovery times from
     * that base.
     */
    public void onPushService(int msgId, RawDataInputStream askInput) {
        MsgLocPushService msg = new MsgLocPushService(askInput);

        PushServiceTask data = new PushServiceTask();
        data.mLastSynDate = new Date().getTime();
        data.mLastSynEnergy = msg.mLastSynEnergy;
        data.mMaxEnergy = msg.mMaxEnergy;
        data.mRecoverTimeInSecond = msg.mRecoverTimeInSecond;
        data.mRecoverEnergyEachTime = msg.mRecoverEnergyEachTime;
        data.mMsgEnergy = msg.mMsgEnergy;
        data.mMsgSecretShop = msg.mMsgSecretShop;
        data.mTimeZoneInMinute = msg.mTimeZoneInMinute;
        data.mCountRefreshTime = msg.mCountRefreshTime;
        data.mRefreshTime = msg.mRefreshTime;

        data.mLastSynTowerVolumn = msg.mLastSynTowerVolumn;
        data.mMaxTowerVolumn = msg.mMaxTowerVolumn;
        data.mRecoverTowerVolumnInSecond = msg.mRecoverTowerVolumnInSecond;
        data.mRecoverTowerVolumnEachTime = msg.mRecoverTowerVolumnEachTime;
        data.mMsgTowerVolumn = msg.mMsgTowerVolumn;

        data.mMsgGuildBattle = msg.mMsgGuildBattle;
        data.mCountGuildBattleStartTime = msg.mCountGuildBattleStartTime;
        data.mGuildBattleStartTime = msg.mGuildBattleStartTime;

        // Sent to PushService as JSON under "PUSH_SERVICE_TASK", a different extra key from the
        // one onPushSetting uses.
        String jsonData = data.toJsonString();

        Bundle bundle = new Bundle();
        bundle.putString("PUSH_SERVICE_TASK", jsonData);

        Intent intent = new Intent(m_Activity, PushService.class);
        intent.putExtras(bundle);
        m_Activity.startService(intent);
    }

    public void onPushSetting(int msgId, RawDataInputStream askInput) {
        MsgLocPushSetting msg = new MsgLocPushSetting(askInput);

        // Gson serialises the whole decoded message, so its field names become the JSON keys that
        // PushService receives.
        Gson gson = new Gson();
        String jsonData = gson.toJson(msg);

        Bundle bundle = new Bundle();
        bundle.putString("PUSH_SERVICE_SETTING", jsonData);

        Intent intent = new Intent(m_Activity, PushService.class);
        intent.putExtras(bundle);
        m_Activity.startService(intent);
    }

    /**
     * A reply is sent from here only when sendEmail returns false, and it carries code 1.
     */
    public void onSendingIoRequest(int msgId, RawDataInputStream askInput)
    {
        MsgLocSendingIoRequest msg = new MsgLocSendingIoRequest(askInput);

        boolean ret = m_SendingIO.sendEmail(m_Activity, msg);
        if (!ret)
        {
            Log.d("SendingIO", "HttpPost sendEmail Failure");
            MsgLocSendingIoResponse rsp = new MsgLocSendingIoResponse(1, "Unkonw");
            MsgMgr.getInstance().sendMessage(rsp);
        }
    }

    /**
     * Branches on the action code. Most cases send analytics events; a few store identity or the
     * signed key, and one starts a dump upload.
     */
    public void onAction(int msgId, RawDataInputStream askInput)
    {
    	MsgLocAction msg = new MsgLocAction(askInput);
        switch(msg.m_usAction)
        {	
        	case 0:
            {
                Bundle bundle = new Bundle();
                // Only the "jp" language sends MobileAppTracker events here; the level is cast
                // from long to int.
                if (DataLayer.GetData(LANGUAGE_KEY).equals("jp")) {
                    MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
                    mobileAppTracker.setUserId(m_currIggId);
                    MATEvent matEvent = new MATEvent("level_achieved")
                            .withLevel((int) msg.m_data1);
                    mobileAppTracker.measureEvent(matEvent);
                }

                // Only character levels 5, 10, 12 and 15 are tracked; for example, level 12
                // becomes "REACH_CHARACTERLV12". Action id 0 is below 101, so the event is sent in
                // every language.
                if (msg.m_data1 == 5 || msg.m_data1 == 10 || msg.m_data1 == 12 || msg.m_data1 == 15) {
                    tracekAppsFlyerEvent("REACH_CHARACTERLV" + msg.m_data1, msg.m_usAction);
                }
            }
            break;
        case 1:
            {
                if (DataLayer.GetData(LANGUAGE_KEY).equals("jp")) {
                    MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
                    mobileAppTracker.setUserId(m_currIggId);
                    mobileAppTracker.measureEvent("tutorial_complete");
                }
            }
            break;
        case 2:
        {
            // Id 2 passes the language filter in every language, and there is no once-only flag,
            // so each message logs the event again.
            tracekAppsFlyerEvent("DAY2_RETENTION", msg.m_usAction);
        }
        break;
        case 4:
            {
                // Marks lobby entry and stores the signed key. The reward page opens only if the
                // launching deep link contains "<package name>://rewards", since it needs the
                // signed key just stored.
                m_crashDump = DataLayer.GetData(CRASH_DUMP_KEY);
                m_signed_key = msg.m_data2;
                m_has_enter_lobby = true;
                if (m_Activity.m_deep_link.contains(m_Activity.getPackageName() + "://rewards")) {
                    openDeepLinkReward();
                }
                return;
            }
            // Codes 5 and 6 map to guildmake and guildin; 7, 8 and 117 all map to guildout.
            case 5:
            case 6:
            case 7:
            case 8:
            case 117:
                if (DataLayer.GetData(LANGUAGE_KEY).equals("jp")) {
                    String guildEvent;
                    boolean success = false;
                    if (msg.m_usAction == 5) {
                        guildEvent = "guildmake";
                    } else if (msg.m_usAction == 6) {
                        guildEvent = "guildin";
                    } else {
                        guildEvent = "guildout";
                        if (msg.m_usAction == 8) {
                            success = true;
                        }
                    }
                    MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
                    // Uses the player id carried in m_data1 rather than m_currIggId.
                    mobileAppTracker.setUserId(Long.toString(msg.m_data1));

                    List<MATEventItem> eventItems = new ArrayList<MATEventItem>();

                    MATEventItem item = new MATEventItem(msg.m_data2);
                    item = item.withAttribute1(Long.toString(msg.m_data3));

                    // For guildout, attribute 2 is "1" only for action 8 and "2" for actions 7 and
                    // 117.
                    if (guildEvent.equals("guildout")) {
                        String attribute;
                        if (success) {
                            attribute = "1";
                        } else {
                            attribute = "2";
                        }
                        item = item.withAttribute2(attribute);
                    }

                    eventItems.add(item);

                    MATEvent matEvent = new MATEvent(guildEvent)
                    .withEventItems(eventItems);

                    mobileAppTracker.measureEvent(matEvent);
                }
                // Only action 117 reaches AppsFlyer, and only once per install. Its id is at least
                // 101, so the event is dropped unless the language is "en_us", but the flag is
                // still set.
                if (msg.m_usAction == 117 && !PreferencesMgr.getInstance().getBoolean("JOIN_GUILD", false)) {
                    tracekAppsFlyerEvent("JOIN_GUILD", msg.m_usAction);
                    PreferencesMgr.getInstance().setBoolean("JOIN_GUILD", true);
                }
                return;
            case 118:
                // Refreshes only the signed key used by openDeepLinkReward.
                m_signed_key = msg.m_data2;
                return;
        case 100:
            {
                // Overwrites the id set by onRoleInfo and stores the name and level as strings.
                m_currIggId = Long.toString(msg.m_data1);
                m_strName = msg.m_data2;
                m_strLevel = Long.toString(msg.m_data3);
            }
            return;
        case 101:
            {
                // Only these gate/stage pairs are tracked. For example, m_data1 = 3 with m_data3 =
                // 8 gives "EXPLORERS_GATE_3_8_COMPLETION" under id 101, which is sent only for
                // "en_us".
                if (msg.m_data1 == 2 && msg.m_data3 == 6 ||
                        msg.m_data1 == 3 && msg.m_data3 == 8 ||
                        msg.m_data1 == 4 && msg.m_data3 == 8 ||
                        msg.m_data1 == 5 && msg.m_data3 == 9)
                    tracekAppsFlyerEvent("EXPLORERS_GATE_" + msg.m_data1 + "_" + msg.m_data3 + "_COMPLETION", msg.m_usAction);
            }
            break;
        case 103:
            {
                // Cases 102 to 113 follow one pattern: the first occurrence is logged and a
                // per-event flag is set. Each id is at least 101, so outside "en_us" the event is
                // dropped, yet the flag is still stored, and it won't be sent later.
                if (PreferencesMgr.getInstance().getBoolean("ENHANCE_CREATURE", false) == false) {
                    getInstance().tracekAppsFlyerEvent("ENHANCE_CREATURE", msg.m_usAction);
                    PreferencesMgr.getInstance().setBoolean("ENHANCE_CREATURE", true);
                }
            }
            break;
        case 102:
            {
                if (PreferencesMgr.getInstance().getBoolean("DRAW_CREATURE", false) == false) {
                    getInstance().tracekAppsFlyerEvent("DRAW_CREATURE", msg.m_usAction);
                    PreferencesMgr.getInstance().setBoolean("DRAW_CREATURE", true);
                }
            }
            break;
        case 104:
            {
                if (PreferencesMgr.getInstance().getBoolean("EXCHANGE_FOR_CREATURE", false) == false) {
                    getInstance().tracekAppsFlyerEvent("EXCHANGE_FOR_CREATURE", msg.m_usAction);
                    PreferencesMgr.getInstance().setBoolean("EXCHANGE_FOR_CREATURE", true);
                }
            }
            break;
        case 105:
            {
                if (PreferencesMgr.getInstance().getBoolean("UNSEAL_CREATURE", false) == false) {
                    getInstance().tracekAppsFlyerEvent("UNSEAL_CREATURE", msg.m_usAction);
                    PreferencesMgr.getInstance().setBoolean("UNSEAL_CREATURE", true);
                }
            }
            break;
        case 106:
            {
                if (PreferencesMgr.getInstance().getBoolean("CLEAR_MAZE", false) == false) {
                    getInstance().tracekAppsFlyerEvent("CLEAR_MAZE", msg.m_usAction);
                    PreferencesMgr.getInstance().setBoolean("CLEAR_MAZE", true);
                }
            }
            break;
        case 107:
            {
                if (PreferencesMgr.getInstance().getBoolean("PURCHASE_IN_BAZAAR", false) == false) {
                    getInstance().tracekAppsFlyerEvent("PURCHASE_IN_BAZAAR", msg.m_usAction);
                    PreferencesMgr.getInstance().setBoolean("PURCHASE_IN_BAZAAR", true);
                }
            }
            break;
        case 108:
            {
                if (PreferencesMgr.getInstance().getBoolean("CRAFT_EQUIPMENT", false) == false) {
                    getInstance().tracekAppsFlyerEvent("CRAFT_EQUIPMENT", msg.m_usAction);
                    PreferencesMgr.getInstance().setBoolean("CRAFT_EQUIPMENT", true);
                }
            }
            break;
        case 109:
            {
                if (PreferencesMgr.getInstance().getBoolean("BATTLE_IN_ARENA", false) == false) {
                    getInstance().tracekAppsFlyerEvent("BATTLE_IN_ARENA", msg.m_usAction);
                    PreferencesMgr.getInstance().setBoolean("BATTLE_IN_ARENA", true);
                }
            }
            break;
        case 110:
            {
                if (PreferencesMgr.getInstance().getBoolean("DRAW_HERO", false) == false) {
                    getInstance().tracekAppsFlyerEvent("DRAW_HERO", msg.m_usAction);
                    PreferencesMgr.getInstance().setBoolean("DRAW_HERO", true);
                }
            }
            break;
        case 111:
            {
                if (PreferencesMgr.getInstance().getBoolean("BATTLE_IN_TRIALS", false) == false) {
                    getInstance().tracekAppsFlyerEvent("BATTLE_IN_TRIALS", msg.m_usAction);
                    PreferencesMgr.getInstance().setBoolean("BATTLE_IN_TRIALS", true);
                }
            }
            break;
        case 112:
            {
                if (PreferencesMgr.getInstance().getBoolean("BATTLE_IN_RAIDS", false) == false) {
                    getInstance().tracekAppsFlyerEvent("BATTLE_IN_RAIDS", msg.m_usAction);
                    PreferencesMgr.getInstance().setBoolean("BATTLE_IN_RAIDS", true);
                }
            }
            break;
        case 113:
            {
                if (PreferencesMgr.getInstance().getBoolean("BATTLE_IN_GAUNTLET", false) == false) {
                    getInstance().tracekAppsFlyerEvent("BATTLE_IN_GAUNTLET", msg.m_usAction);
                    PreferencesMgr.getInstance().setBoolean("BATTLE_IN_GAUNTLET", true);
                }
            }
            break;
        case 119:
            {
                // Uploads only when both dump fields are set; otherwise the action is ignored.
                if (dumpFileDir != null && dumpFileUrl != null) {
                    DumpFileUploader uploader = DumpFileUploader.getInstance();
                    uploader.uploadDumpFiles(dumpFileDir, dumpFileUrl);
                }
            }
            break;
        case 120:{
                // Requests the permission for code 129 through the activity.
                m_Activity.checkPermission(129);
            }
        }
    }

    /**
     * Needs initialize to have run first; before that m_strDevicePlatform is null and the equals
     * call throws.
     */
    public static boolean isPlatForm(String forPlatForm) {return m_strDevicePlatform.equals(forPlatForm);}

    /**
     * Integer.parseInt throws NumberFormatException if the channel slot is not a plain integer.
     */
    public static boolean isChannel(int channel) {
        return Integer.parseInt(DataLayer.GetData(CHANNEL_KEY)) == channel;
    }

    /**
     * openTapJoyOfferWall uses this with ENV_PRODUCTION to turn Tapjoy debug logging off in
     * production.
     */
    public static boolean isEnvironment(int environment) {
        return Integer.parseInt(DataLayer.GetData(ENVIRONMENT_KEY)) == environment;
    }

    public static boolean isLang(String lang) {
        // Exact, case-sensitive match on the language slot, for example "jp" or "en_us".
        return DataLayer.GetData(LANGUAGE_KEY).equals(lang);
    }

    public void tracekAppsFlyerEvent(String event, int id)
    {
        // Action ids below 101 are sent in every language; ids from 101 up are sent only for
        // "en_us". For example, id 2 always goes out, while id 103 is dropped under "jp".
        if (id < 101 || isLang("en_us")) { // Currently only limiting it to EN for AppsFlyer
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("g_id", m_GameId);
            eventValue.put("userid", m_currIggId);
            AppsFlyerLib.getInstance().logEvent(m_Activity.getApplicationContext(), event, eventValue);
        }
    }

    public String GetVersionName() {
        // Reads the version name from the installed APK through DeviceUtil.
        return DeviceUtil.getApkVersionName(m_Activity);
    }

    public void openDeepLinkReward() {
        // Fills the Config reward template with the game id and then the signed key; before action
        // 4 or 118 arrives, the key is still null.
        String url = String.format(Config.getDeepLinkRewards(), getGameId(), getSignedKey());
        m_Activity.showWeb(url);
    }

    /**
     * Reports the sign-up to the callback server on a background AsyncTask and sets
     * KEY_AF_SIGNUP_EVENT_TO_DOT only on a confirmed success.
     */
    private void sendAFSignupToDOT() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // The timestamp, in seconds, is stored on the first attempt, so every retry in
                    // a later session reports the same client date.
                    long timestamp = PreferencesMgr.getInstance().getLong(KEY_AF_SIGNUP_EVENT_TIMESTAMP, 0);
                    if (timestamp == 0) {
                        timestamp = System.currentTimeMillis() / 1000L;
                        PreferencesMgr.getInstance().setLong(KEY_AF_SIGNUP_EVENT_TIMESTAMP, timestamp);
                    }
                    String timestampStr = Long.toString(timestamp);

                    // Every parameter name and value is URL-encoded as UTF-8, so ids with reserved
                    // characters cannot break the query string.
                    String url = "https://tracker.example/client_tracking_callback.php?" +
                    URLEncoder.encode("g_id", "UTF-8") + "=" + URLEncoder.encode(DataLayer.GetData(GAMEID_KEY), "UTF-8") + "&" +
                    URLEncoder.encode("iggid", "UTF-8") + "=" + URLEncoder.encode(getCurrentIggId(), "UTF-8") + "&" +
                    URLEncoder.encode("appsflyer_device_id", "UTF-8") + "=" + URLEncoder.encode(AppsFlyerLib.getInstance().getAppsFlyerUID(m_Activity.getApplicationContext()), "UTF-8") + "&" +
                    URLEncoder.encode("adid", "UTF-8") + "=" + URLEncoder.encode(Initializer.getInstance().m_adid, "UTF-8") + "&" +
                    URLEncoder.encode("client_date", "UTF-8") + "=" + URLEncoder.encode(timestampStr, "UTF-8");

                    String ret = NetTool.getHtml(url, "UTF-8");
                    // A null response leaves the flag unset, so the next onRoleInfo tries again.
                    if (ret == null) {
                        return "";
                    }
                    JSONObject jsonTemp = new JSONObject(ret);
                    // The reply must be JSON with an "error" object holding an integer "code"; 0
                    // means success, and any other code logs the server's message.
                    int nCode = jsonTemp.getJSONObject("error").getInt("code");
                    if (nCode == 0) {
                        PreferencesMgr.getInstance().setBoolean(KEY_AF_SIGNUP_EVENT_TO_DOT, true);
                    } else {
                        android.util.Log.d(TAG, jsonTemp.getJSONObject("error").getString("message"));
                    }

                }catch (Exception e) {
                    // Network, encoding and JSON failures all land here and leave the flag unset;
                    // the message is logged only when it is not null.
                    String errorMsg = e.getLocalizedMessage();
                    if(errorMsg != null) {
                        android.util.Log.d(TAG, errorMsg);
                    }
                }
                return "";
            }
        }.execute();
    }

    /**
     * Fetches the offer wall placement and shows it as soon as its content is ready; debug output
     * is on outside the production environment.
     */
    public void openTapJoyOfferWall() {
        Tapjoy.setDebugEnabled(!isEnvironment(ENV_PRODUCTION));

        // The listener logs each stage; content is shown from onContentReady, and the purchase,
        // reward and click callbacks take no action.
        m_tapjoyOfferWall = Tapjoy.getPlacement(Config.getTapjoyOfferWall(), new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement placement) {
                Log.d(TAG, "TapJoy OfferWall Request Succ");

                if (placement.isContentAvailable()) {

                }
                else {Log.d(TAG, "TapJoy OfferWall content available");}
            }

            @Override
            public void onRequestFailure(TJPlacement placement, TJError error) {
                Log.d(TAG, "TapJoy OfferWall error:" + error.message);
            }

            @Override
            public void onContentReady(TJPlacement placement) {
                Log.d(TAG, "TapJoy OfferWall onContentReady:" + placement.getName());

                // Shows the offer wall as soon as it loads, with no further call from the game.
                placement.showContent();
            }

            @Override
            public void onContentShow(TJPlacement placement) {
                Log.d(TAG, "TapJoy OfferWall onContentShow for placement" + placement.getName());
            }

            @Override
            public void onContentDismiss(TJPlacement placement) {
                Log.d(TAG, "TapJoy OfferWall onContentDismiss for placement" + placement.getName());
            }

            @Override
            public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
            }

            @Override
            public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
            }

            @Override
            public void onClick(TJPlacement placement) {

            }
        });
        // Starts the asynchronous load; the listener above receives its outcome.
        m_tapjoyOfferWall.requestContent();
    }
}
