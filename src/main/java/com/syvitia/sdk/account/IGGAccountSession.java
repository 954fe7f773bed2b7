/*
 * Holds the login session (login type, IGGId, accesskey, bind state, accesskey expiry, third-party
 * id and accesskey) in a shared LocalStorage file and in the static currentSession. Every setter
 * writes through to storage at once, so quickCreate fills storage with setters and then rebuilds
 * the session from it with restoreAsCurrent. Expiry times are stored in UTC and held in memory as
 * local time. verifyIfNeed checks the stored accesskey against its expiry, refreshes it through
 * IGGLoginService.keyLogin or resets storage to an empty guest, and reports to an
 * IGGSessionListener. checkGuestIsBound asks the server, through a guest login, whether the device
 * guest has a binding.
 */
package com.syvitia.sdk.account;

import android.util.Log;

import com.syvitia.sdk.IGGDeviceStorage;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.bean.IGGLoginInfo;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGLoginService;
import com.syvitia.util.DeviceUtil;
import com.syvitia.util.EmulatorDetector;
import com.syvitia.util.LocalStorage;
import com.syvitia.util.UUIDUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * User login session, user session has information that the user accesskey and official processing
 */
public class IGGAccountSession {

    public static final String TAG = "IGGLoginSession";
    /**
     * Each instance opens the same storage file, named by storageName, so values written through
     * one session object are seen by any other and by restoreAsCurrent.
     */
    private LocalStorage storage;
    /**
     * This is the last session built by restoreAsCurrent, and it is set back to null by
     * invalidateCurrentSession. Code that reads it, such as checkGuestIsBound, must allow for it
     * being null.
     */
    public static IGGAccountSession currentSession;

    /**
     * Expiry of the accesskey as text in the form yyyy-MM-dd HH:mm:ss; sessions built by
     * restoreAsCurrent hold it in local time while storage holds UTC, and an empty value means no
     * expiry is known.
     */
    private String timeToVerify;
    private String IGGId;
    private String accessKey;
    private String thirdPlatformId;
    private String thirdPlatformAccessKey;

    private boolean hasBind;
    private IGGSDKConstant.IGGLoginType loginType;

    /**
     * Name of the LocalStorage file shared by all session objects; the extras live in the same
     * file as the session fields.
     */
    public static final String storageName = "igg_login_session";

    /**
     * Marks keys written by setExtra so getExtra and dumpExtra can tell them apart from the
     * session fields in the shared file.
     */
    private static final String extraKeyPrefix = "com.syvitia.sdk.account.session.extra.";

    /**
     * Needs the SDK application to be set before any session is built; the fields of the new
     * object keep their Java defaults until a setter or restoreAsCurrent fills them.
     */
    public IGGAccountSession() {
        this.storage = new LocalStorage(IGGSDK.sharedInstance().getApplication(),
                IGGAccountSession.storageName);
    }

    /**
     * Clears only the in-memory reference and returns null; the stored values stay, so a later
     * restoreAsCurrent brings them back.
     */
    public static IGGAccountSession invalidateCurrentSession() {
        Log.d(IGGAccountSession.TAG, "invalidateCurrentSession");
        return currentSession = null;
    }

    // Keeps secrets out of the log: only tells whether a value is set
    private static String mask(String value) {
        return value == null || value.equals("") ? "" : "***";
    }

    /**
     * Login release account information is stored on the user
     *
     * @param loginType The account type
     * @param iggId Account identity(IGGID)
     * @param accessKey Account accesskey
     * @param hasBind Whether the user is bound to other third-party accounts
     * @param timeToVerify accesskey time
     * @param thirdPlatformAccessKey Third-party authorization accesskey
     * @param thirdPlatformId Third-party authorization ID
     * @return return to the current session information stored in local storage
     */
    public static IGGAccountSession quickCreate(IGGSDKConstant.IGGLoginType loginType,
            String iggId, String accessKey, boolean hasBind, String timeToVerify,
            String thirdPlatformAccessKey, String thirdPlatformId) {
        // Each setter below writes its value to storage at once; the object s is not returned, the
        // returned session is read back from storage instead.
        IGGAccountSession s = new IGGAccountSession();
        s.setLoginType(loginType);
        s.setIGGId(iggId);
        s.setAccesskey(accessKey);
        s.setHasBind(hasBind);
        s.setThirdPlatformAccessKey(thirdPlatformAccessKey);
        s.setThirdPlatformId(thirdPlatformId);
        // The expiry arrives in local time and is stored in UTC, while an empty value is stored as
        // it is; timeToVerify must not be null, since equals is called on it.
        if(!timeToVerify.equals("")){
            timeToVerify = DeviceUtil.localTimeToUTC(timeToVerify);
        }
        s.setTimeToVerify(timeToVerify);
        Log.d(TAG,"if loginType equal FACEBOOK, hasBind is invalid");
        Log.d(TAG, "quickCreate => loginType: " + loginType.name() +
                "|IGGId: " + iggId +
                "|accesskey: " + mask(accessKey) + "|hasBind: " + hasBind +
                "|timeToVerify(UTC):" + timeToVerify +
                "|thirdPlatformAccessKey:" + mask(s.thirdPlatformAccessKey) +
                "|thirdPlatformId:" + s.thirdPlatformId);
        // Returns a new object read from storage, which also becomes currentSession; its
        // timeToVerify is back in local form.
        return IGGAccountSession.restoreAsCurrent();
    }

    /**
     * Get the user information stored in the local
     * @return user login session information
     */
    public static IGGAccountSession restoreAsCurrent() {
        // Fields are assigned directly on a new object instead of through the setters, so
        // restoring writes nothing back to storage.
        LocalStorage ls = new LocalStorage(IGGSDK.sharedInstance().getApplication(),
                IGGAccountSession.storageName);
        IGGSDKConstant.IGGLoginType loginType;
        try {
            // A stored name that matches no IGGLoginType constant falls back to NONE, which makes
            // isValid return false.
            loginType = IGGSDKConstant.IGGLoginType.valueOf(ls.readString("loginType"));
        } catch (IllegalArgumentException e) {
            loginType = IGGSDKConstant.IGGLoginType.NONE;
        }
        IGGAccountSession s = new IGGAccountSession();
        s.loginType = loginType;
        s.IGGId = ls.readString("IGGId");
        s.accessKey = ls.readString("accesskey");
        s.hasBind = ls.readBoolean("hasBind");
        s.thirdPlatformAccessKey = ls.readString("thirdPlatformAccessKey");
        s.thirdPlatformId = ls.readString("thirdPlatformId");
        // Storage keeps the expiry in UTC; it is turned back into local time here, and an empty
        // value stays empty.
        if(!ls.readString("timetoverify").equals("")){
            s.timeToVerify = DeviceUtil.UTCTimeToLocal(ls.readString("timetoverify"));
        }else{
            s.timeToVerify = "";
        }

        Log.d(TAG,"if loginType equal FACEBOOK, hasBind is invalid");
        Log.d(TAG, "loginType: " + loginType.name() +
                "|IGGId: " + s.IGGId +
                "|accesskey: " + mask(s.accessKey) + "|hasBind: " + s.hasBind +
                "|timeToVerify(local):" + s.timeToVerify +
                "|thirdPlatformAccessKey:" + mask(s.thirdPlatformAccessKey) +
                "|thirdPlatformId:" + s.thirdPlatformId);
        // Replaces any earlier currentSession, even when the restored session is not valid.
        currentSession = s;
        return s;
    }

    /**
     * Judge whether the session is valid
     * @return true if valid
     */
    public boolean isValid() {
        boolean isValid;
        Log.i(TAG, "In isValid");
        // Valid means a login type other than NONE and a non-empty accesskey; the expiry time is
        // not looked at here, verifyIfNeed does that.
        isValid = !(loginType == IGGSDKConstant.IGGLoginType.NONE ||
                accessKey.equals(""));
        if (isValid) {
            Log.i(TAG, "Session is valid");
        } else {
            Log.w(TAG, "Session is invalid");
        }
        Log.i(TAG, "Out isValid");
        return isValid;
    }

    public synchronized String getAccesskey() {
        return accessKey;
    }

    /**
     * Set the user accesskey
     * @param accesskey
     */
    public synchronized void setAccesskey(String accesskey) {
        // A null accesskey is kept as an empty string both in memory and in storage, so the equals
        // calls in isValid and verifyIfNeed see an empty key.
        this.accessKey = accesskey == null ? "" : accesskey;
        this.storage.writeString("accesskey", this.accessKey);
    }

    public synchronized String getTimeToVerify(){
        return timeToVerify;
    }

    //set the expiry time of the accesskey
    public synchronized void setTimeToVerify(String timetoverfiy){
        // Writes the value as given, without any time-zone conversion; quickCreate passes it the
        // UTC form.
        this.timeToVerify = timetoverfiy == null ? "" : timetoverfiy;
        this.storage.writeString("timetoverify", this.timeToVerify);
    }

    public synchronized boolean isHasBind() {
        return hasBind;
    }

    /**
     * Set the user bind status
     * @param hasBind
     */
    public synchronized void setHasBind(boolean hasBind) {
        this.hasBind = hasBind;
        this.storage.writeBoolean("hasBind", this.hasBind);
    }

    public synchronized IGGSDKConstant.IGGLoginType getLoginType() {
        return loginType;
    }

    /**
     * Set the user login type
     * @param loginType
     */
    public synchronized void setLoginType(IGGSDKConstant.IGGLoginType loginType) {
        this.loginType = loginType;
        // loginType must not be null because its name is what gets stored; restoreAsCurrent turns
        // that name back into the constant.
        this.storage.writeString("loginType", this.loginType.name());
    }

    public synchronized String getIGGId() {
        return IGGId;
    }

    /**
     * Set user identity(IGGID)
     * @param IGGId
     */
    public synchronized void setIGGId(String IGGId) {
        this.IGGId = IGGId == null ? "" : IGGId;
        this.storage.writeString("IGGId", this.IGGId);
    }

    public synchronized String getThirdPlatformId() {
        return thirdPlatformId;
    }

    /**
     * Set the third-party authorization ID
     * @param thirdPlatformId
     */
    public synchronized void setThirdPlatformId(String thirdPlatformId) {
        this.thirdPlatformId = thirdPlatformId == null ? "" : thirdPlatformId;
        this.storage.writeString("thirdPlatformId", this.thirdPlatformId);
    }

    public synchronized String getThirdPlatformAccessKey() {
        return thirdPlatformAccessKey;
    }

    /**
     * Set Third-party authorization accesskey
     * @param thirdPlatformAccessKey
     */
    public synchronized void setThirdPlatformAccessKey(String thirdPlatformAccessKey) {
        this.thirdPlatformAccessKey = thirdPlatformAccessKey == null ? "" : thirdPlatformAccessKey;
        this.storage.writeString("thirdPlatformAccessKey", this.thirdPlatformAccessKey);
    }


    /**
     * Get a custom stored in user information
     * @return the custom entries, keyed without the extra prefix
     */
    public synchronized Map<String, String> getExtra() {
        Map<String, String> r = new HashMap<String, String>();
        // Extras share storage with the session fields and are told apart only by the key prefix.
        // Example: "com.syvitia.sdk.account.session.extra.lang" is returned as "lang".
        for (Map.Entry<String, ?> entry : storage.getAll().entrySet()) {
            if (entry.getKey().startsWith(IGGAccountSession.extraKeyPrefix)) {
                r.put(
                        entry.getKey().substring(
                                IGGAccountSession.extraKeyPrefix.length()
                        ),
                        entry.getValue().toString()
                );
            }
        }
        return r;
    }

    /**
     * Set the user custom information
     * @param extra
     */
    public synchronized void setExtra(Map<String, String> extra) {
        // Only adds or overwrites prefixed entries: keys absent from extra stay in storage, and
        // every key gets the prefix, e.g. lang is written as
        // com.syvitia.sdk.account.session.extra.lang, so session fields are never touched.
        for (Map.Entry<String, String> entry : extra.entrySet()) {
            this.storage.writeString(IGGAccountSession.extraKeyPrefix + entry.getKey(),
                    entry.getValue());
        }
    }

    public synchronized void dumpAll() {
        Log.i(IGGAccountSession.TAG, "dumpAll start");
        // Logs every stored entry under its full key, session fields and extras alike.
        for (Map.Entry<String, ?> entry : this.storage.getAll().entrySet()) {
            Log.i(IGGAccountSession.TAG,
                    String.format("%s:%s", entry.getKey(), entry.getValue().toString()));
        }
        Log.i(IGGAccountSession.TAG, "dumpAll end");
    }

    public synchronized void dumpExtra() {
        Log.i(IGGAccountSession.TAG, "dumpExtra start");
        for (Map.Entry<String, ?> entry : this.storage.getAll().entrySet()) {
            if (entry.getKey().startsWith(IGGAccountSession.extraKeyPrefix)) {
                String key = entry.getKey().substring(
                        IGGAccountSession.extraKeyPrefix.length()
                );
                // Extras whose value is null are logged at error level instead of calling toString
                // on null.
                if (entry.getValue() != null) {
                    Log.i(IGGAccountSession.TAG,
                            String.format("%s:%s", key, entry.getValue().toString()));
                } else {
                    Log.e(IGGAccountSession.TAG, String.format("%s:null", key));
                }
            }
        }
        Log.i(IGGAccountSession.TAG, "dumpExtra end");
    }

    /**
     * Logs the in-memory fields, with both access keys passed through mask, and then the stored
     * extras.
     */
    public synchronized void dumpToLogCat() {
        Log.i(IGGAccountSession.TAG, "Session loginType: " + this.loginType);
        Log.i(IGGAccountSession.TAG, "Session IGG Id: " + this.IGGId);
        Log.i(IGGAccountSession.TAG, "Session accessKey: " + mask(this.accessKey));
        Log.i(IGGAccountSession.TAG, "Session accessKey timeToVerify: " + this.timeToVerify);
        Log.i(IGGAccountSession.TAG, "Session bind state: " + this.hasBind);
        Log.i(IGGAccountSession.TAG, "Session thirdPlatformId: " + this.thirdPlatformId);
        Log.i(IGGAccountSession.TAG,
                "Session thirdPlatformAccessKey: " + mask(this.thirdPlatformAccessKey));
        this.dumpExtra();
    }

    /**
     *  检查本地会话的accesskey是否过期或即将过期（一小时内），必要时通过服务器刷新
     * @param sessionListener  指定一个回调函数
     */
    public void verifyIfNeed(final IGGSessionListener sessionListener) {
        // Works on a session freshly restored from storage rather than on this object, and that
        // restore also replaces currentSession.
        final IGGAccountSession s = IGGAccountSession.restoreAsCurrent();
        if (s.isValid()) {
            Log.i(IGGAccountSession.TAG, "Session fetched from local storage is valid:");
            s.dumpToLogCat();

            String timeToVerify = s.getTimeToVerify();
            String accesskey = s.getAccesskey();
            // Copy of the key that the keyLogin callback uses both for the request and for
            // rebuilding the session.
            String fetchAccessKey = accesskey;

            try {
                //判断本地存储的accesskey时间是否与当前时间最近一个小时
                boolean accesskeyHaveExpired = false;
                // The expiry text is parsed as local time in the form yyyy-MM-dd HH:mm:ss; text in
                // any other form throws ParseException, which is caught below and ends the check
                // without calling the listener.
                if (!timeToVerify.equals("")){
                    Date currentDate = new Date();
                    SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    Date keyDate = simpleDateFormat.parse(timeToVerify);
                    // At or past the expiry the stored session is replaced by a guest with empty
                    // values; quickCreate sets currentSession and invalidateCurrentSession then
                    // clears it, and the listener gets attemptToRefresh true with the old session
                    // s.
                    if (currentDate.getTime() >= keyDate.getTime()){
                        //key过期了，只能生成Guest;
                        Log.i(TAG,"The current time is greater than the period of time");
                        IGGAccountSession.quickCreate(IGGSDKConstant.IGGLoginType.GUEST, "",
                                "", false, "", "", "");
                        IGGAccountSession.invalidateCurrentSession();
                        sessionListener.onSessionExpired(true, false, s);
                    }else{
                        //key过期时间据现在时间一小时后
                        if ((keyDate.getTime() - currentDate.getTime())>(60*60*1000)){
                            //key正常
                            Log.i(TAG,"Local seesion normal, not expired");
                            //call bindDeviceAdvertisingId to bind gaid to accesskey
                            bindDeviceAdvertisingId();
                            // Reached when more than 3,600,000 ms (one hour) remain, e.g. an
                            // expiry two hours away leaves 7,200,000 ms; the key is kept, the
                            // device id is rebound and the session is reported as not expired.
                            sessionListener.onSessionExpired(false, false, s);
                        }else{
                            //key过期时间据现在时间小于一小时，获取key 后，刷新
                            Log.i(TAG,"The current time period of time of less than One hour away");

                            // One hour or less left, e.g. 30 minutes giving 1,800,000 ms: the key
                            // is only marked here and refreshed with the server below.
                            accesskeyHaveExpired = true;
                        }
                    }
                }else{
                    // With no expiry stored, a non-empty key is sent for refresh because its
                    // lifetime is unknown.
                    if (!accesskey.equals("")){
                        //有Key，过期时间为空，需要刷新key
                        accesskeyHaveExpired = true;
                        Log.i(TAG,"Local effective time is empty, Session accessKey is not empty");
                    }else{
                        //没有Key
                        Log.i(TAG,"No Local seesion");
                        //call bindDeviceAdvertisingId to bind gaid to accesskey
                        bindDeviceAdvertisingId();
                        sessionListener.onSessionExpired(false, false, s);
                    }
                }

                // Only the two marked cases reach keyLogin; for them the listener is called from
                // its callback.
                if (accesskeyHaveExpired == true){
                    //Verify the key with the server to refresh its expiry time
                    IGGLoginService ls = new IGGLoginService();

                    ls.keyLogin(fetchAccessKey, new IGGLoginService.LoginOperationListener(){
                        @Override
                        public void onLoginOperationFinished(IGGError error, Map<String, Object> result) {
                            // A failed request is only logged: the listener is not called and the
                            // stored session stays as it was.
                            if (error.isOccurred()) {
                                Log.e(IGGAccountSession.TAG, " Because the network can not connect, accesskey could not be verified");
                            } else {
                                // A non-empty IggId in the reply means the server accepted the
                                // key.
                                if ((result.get("IggId") != null) && !(result.get("IggId").equals(""))) {
                                    // keep_time is the remaining lifetime in seconds, e.g. 86400
                                    // puts the new expiry 86,400,000 ms, one day, after the
                                    // current time; the value must parse as a long or parseLong
                                    // throws.
                                    long keepTime = Long.parseLong((String) result.get("keep_time")); //Unit: second（sec）
                                    //Expiry time in the local time zone
                                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                    Date date1 = new Date();
                                    date1.setTime((long) (date1.getTime() + keepTime * 1000));
                                    // Formatted in the device's local time zone; quickCreate below
                                    // converts it to UTC for storage.
                                    String utcTimeToLocal = sdf1.format(date1);
                                    // Updates s in memory for the listener; the stored value is
                                    // rewritten by quickCreate right after, which keeps the old
                                    // login type, bind state and third-party values.
                                    s.setTimeToVerify(utcTimeToLocal);
                                    IGGAccountSession.quickCreate(s.loginType, result.get("IggId").toString(),
                                            fetchAccessKey, s.hasBind, utcTimeToLocal, s.thirdPlatformAccessKey, s.thirdPlatformId);

                                    //call bindDeviceAdvertisingId to bind gaid to re-created accesskey
                                    bindDeviceAdvertisingId();
                                    Log.i(TAG, "after  accesskey expirtion time have updated," + "Session fetched from local storage is valid:");
                                    s.dumpToLogCat();
                                    sessionListener.onSessionExpired(false, false, s);
                                } else {
                                    // No IggId came back, so the key counts as rejected: storage
                                    // is reset to an empty guest and the listener gets
                                    // accessKeyIsInvalid true.
                                    Log.i(TAG, "accesskey expirtion from local storage is Invalid");
                                    //Key rejected: reset to an empty guest session
                                    IGGAccountSession.quickCreate(IGGSDKConstant.IGGLoginType.GUEST, "",
                                            "", false, "", "", "");
                                    IGGAccountSession.invalidateCurrentSession();
                                    sessionListener.onSessionExpired(false, true, s);
                                }

                            }
                        }
                    });
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        } else {
            //无效的会话，直接返回
            // invalid session, report it without refreshing
            sessionListener.onSessionExpired(false, false, s);
        }

    }

    /*再次尝试绑定 Advertising id
    * rebind the advertising id of a guest to its accesskey*/
    private void bindDeviceAdvertisingId(){
        // The login type is read through a fresh restore, which also replaces currentSession; only
        // guest sessions bind anything.
        IGGAccountSession s = IGGAccountSession.restoreAsCurrent();
        if (s.getLoginType() == IGGSDKConstant.IGGLoginType.GUEST){
            final IGGDeviceStorage deviceStorage = new IGGDeviceStorage(IGGSDK.sharedInstance().getApplication());
            // The device UID is a comma-separated list of name=value pairs, e.g.
            // uuid=abc,gaid=xyz.
            String currentDeviceUID = deviceStorage.currentDeviceUID();
            String gaid_bind = "";

             //如果设备Id包含多个部分
            if (currentDeviceUID.indexOf(",")!=-1) {
                // Each pair named gaid with a non-empty value is checked and, when the check
                // succeeds, bound to the accesskey by its name and value, and its value is kept in
                // gaid_bind; a UID without a comma is not split, so gaid_bind stays empty.
                String[] dv=currentDeviceUID.split(",");
                for( int i=0; i<dv.length;i++)
                {
                    final String[] tmp = dv[i].split("=");
                    Log.i(TAG, tmp[0]+"=>"+tmp[1]);
                    if (tmp[0]!=null && tmp[0].equals("gaid") && tmp[1]!=null &&!tmp[1].equals("")&&tmp[1].indexOf("=")==-1){
                        gaid_bind = tmp[1];
                        Log.i(TAG, "check bind "+tmp[0]+"=>"+tmp[1]);
                        IGGAccountBind ab = new IGGAccountBind();
                        ab.checkDeviceIDBind(tmp[1], new IGGAccountBind.checkDeviceIDBindListener() {
                            @Override
                            public void onBindFinished(boolean success, String idprefix, String idvalue) {
                                if (success==true){
                                    IGGAccountBind ab = new IGGAccountBind();
                                    ab.bindAssessKeytoDevice(tmp[0], tmp[1], new IGGAccountBind.BindDeviceListener() {
                                        @Override
                                        public void onBindFinished(boolean success, String error_code, String err_message) {
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
            //如果gaid在设备Id中被修改。那么bind 最新的gaid
            // update the changing advertising and bind with accesskey
            final String bind_gaid= gaid_bind;
            // On an emulator nothing more happens; otherwise the current value from
            // DeviceUtil.getAdvertisingId is fetched and, if non-empty and different from
            // bind_gaid, checked and bound with an empty prefix.
            EmulatorDetector.with(IGGSDK.sharedInstance().getApplication()).addPackageName("com.bluestacks").setDebug(true).detect(new EmulatorDetector.OnEmulatorDetectorListener() {
                @Override
                public void onResult(boolean isEmulator) {
                    if(!isEmulator) {
                        DeviceUtil.getAdvertisingId(new DeviceUtil.getAdvertisingIdListener() {
                            @Override
                            public void onRequestFinished(final String gaid) {
                                if (gaid != null && !gaid.equals("") && !gaid.equals(bind_gaid)) {
                                    Log.i(TAG,"check bind to new gaid"+gaid);
                                    IGGAccountBind ab = new IGGAccountBind();
                                    ab.checkDeviceIDBind(gaid, new IGGAccountBind.checkDeviceIDBindListener() {
                                        @Override
                                        public void onBindFinished(boolean success, String idprefix, String idvalue) {
                                            if (success == true){
                                                IGGAccountBind ab = new IGGAccountBind();
                                                ab.bindAssessKeytoDevice("", gaid, new IGGAccountBind.BindDeviceListener() {
                                                    @Override
                                                    public void onBindFinished(boolean success, String error_code, String err_message) {
                                                        // Only an error_code of "0" rewrites the device UID
                                                        // so that its gaid pair holds the new value; the
                                                        // result goes both to device storage and to the SDK
                                                        // register id.
                                                        if (error_code != null && error_code.equals("0")) {
                                                            //updateBindDevice
                                                            String currentDeviceUID = deviceStorage.currentDeviceUID();
                                                            String newuuid = "";

                                                            if (!currentDeviceUID.equals("")) {
                                                                // No gaid pair yet, so one is appended, e.g.
                                                                // uuid=abc becomes uuid=abc,gaid=new.
                                                                if (currentDeviceUID.indexOf("gaid=") == -1) {
                                                                    newuuid = currentDeviceUID + ",gaid=" + gaid;
                                                                }else{
                                                                    // A UID with a single pair: a lone gaid pair is
                                                                    // replaced by gaid=<new value>.
                                                                    if (currentDeviceUID.indexOf(",") == -1) {
                                                                        String[] tmp = currentDeviceUID.split("=");
                                                                        if (tmp[0]!=null && tmp[0].equals("gaid")) {
                                                                            newuuid = "gaid=" + gaid;
                                                                        }else{
                                                                            newuuid = ",gaid=" + gaid;
                                                                        }
                                                                    }else {//如果存在其他deviceId
                                                                        if (currentDeviceUID.indexOf(",") != -1) {
                                                                            // Each pair is copied back followed by a comma, the
                                                                            // gaid pair with the new value, and the last comma
                                                                            // is then cut off, e.g. uuid=abc,gaid=old becomes
                                                                            // uuid=abc,gaid=new.
                                                                            String[] ds=currentDeviceUID.split(",");
                                                                            for( int i=0; i<ds.length;i++)
                                                                            {
                                                                                String[] dv_tmp = ds[i].split("=");
                                                                                if (dv_tmp[0]!=null && dv_tmp[0].equals("gaid")){
                                                                                    newuuid +="gaid="+gaid+",";
                                                                                }else{
                                                                                    newuuid +=ds[i]+",";
                                                                                }

                                                                            }
                                                                            newuuid=newuuid.substring(0,newuuid.length()-1);
                                                                        }
                                                                    }
                                                                }
                                                                deviceStorage.setDeviceUID(newuuid);
                                                                IGGSDK.sharedInstance().setDeviceRegisterId(newuuid);
                                                            } else {
                                                                // An empty UID becomes just the new gaid pair.
                                                                deviceStorage.setDeviceUID("gaid=" + gaid);
                                                                IGGSDK.sharedInstance()
                                                                        .setDeviceRegisterId("gaid=" + gaid);
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });

                                }
                            }
                        });
                        Log.i(TAG, "updateBindDevice currentDeviceUID ===>" + deviceStorage.currentDeviceUID());
                    }
                }
            });
        }

    }

    /**
     * Logs in as the device guest with a check-bind request and reports through listener whether
     * that guest has a binding of accountType.
     */
    public static void checkGuestIsBound(final IGGSDKConstant.ThirdAccountType accountType, final checkGuestIsBoundListener listener) {
        IGGDeviceStorage deviceStorage = new IGGDeviceStorage(IGGSDK.sharedInstance().getApplication());
        String currentDeviceUID = deviceStorage.currentDeviceUID();
        IGGLoginInfo loginInfo = new IGGLoginInfo();
        IGGDeviceGuest guest = new IGGDeviceGuest();
        try {
            // The register id from the SDK replaces the one read from device storage; if it is
            // null, the stored value is kept.
            String guestIdentifier = guest.getIdentifier();
            if (guestIdentifier != null) {
                currentDeviceUID = guestIdentifier;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no id at all, a uuid from UUIDUtil is stored as the pair uuid=<value> and
        // registered with the SDK, while the guest login below is sent the bare uuid.
        if (currentDeviceUID == null || currentDeviceUID.equals("")) {
            Log.i("loginAsGuest", "uuid as deviceid ");
            String uuid = UUIDUtil.getUUID(IGGSDK.sharedInstance().getApplication());
            deviceStorage.setDeviceUID("uuid=" + uuid);
            IGGSDK.sharedInstance()
                    .setDeviceRegisterId("uuid=" + uuid);
            currentDeviceUID = uuid;
        }
        loginInfo.setGuest(currentDeviceUID);
        Log.i("GuestLoginOperation", "expireTime：" + IGGAccountLogin.getExpireTime());
        // The login key sent is the current time in milliseconds as text.
        loginInfo.setKey(System.currentTimeMillis() + "");  //(ms)
        loginInfo.setKeepTime(IGGAccountLogin.ACCESS_KEY_EXPIRED_IN);
        loginInfo.setGameId(IGGSDK.sharedInstance().getGameId());


        String loginBindType = "";
        // Each single account type is sent as its check-bind type string and reported back under
        // that name; ALL_TYPE asks the server to check every type and reports the bind type the
        // server returns, and any other type sends neither field and reports an empty name.
        switch (accountType) {
            case GOOGLE_PLAY:
                loginBindType = "googleplus";
                loginInfo.setCheckBindType("googleplus");
                break;
            case FACEBOOK:
                loginBindType = "facebook";
                loginInfo.setCheckBindType("facebook");
                break;
            case WECHAT:
                loginBindType = "wechat";
                loginInfo.setCheckBindType("wechat");
                break;
            case AMAZON:
                loginBindType = "amazon";
                loginInfo.setCheckBindType("amazon");
                break;
            case ALL_TYPE:
                loginInfo.setCheckAllBindType("1");
                loginBindType = "all_type";
                break;
            default:
                break;
        }

        final String finalLoginBindType = loginBindType;
        final IGGLoginService ls = new IGGLoginService();
        ls.guestLogin(loginInfo, new IGGLoginService.LoginOperationListener() {
            @Override
            public void onLoginOperationFinished(IGGError error, Map<String, Object> result) {
                // Request errors are passed on as they are, with an empty bind type and false.
                if (error.isOccurred()) {
                    listener.onCheckGuestIsBound(error, "", false);
                } else {
                    String loginResult = (String) result.get("login");
                    //Login success
                    if (loginResult.equals("1")) {
                        //The case of the current returned iggid and session plus current is the same, directly return full returned data
                        if (result.get("IggId") != null && IGGAccountSession.currentSession != null
                                && result.get("IggId").equals(IGGAccountSession.currentSession.getIGGId())) {
                            // A hasbind value of "1" reports true, any other value false.
                            if (accountType != IGGSDKConstant.ThirdAccountType.ALL_TYPE){
                                listener.onCheckGuestIsBound(error, finalLoginBindType, ((String) result.get("hasbind")).equals("1"));
                            }else{
                                listener.onCheckGuestIsBound(error, (String) result.get("bindtype"),((String) result.get("hasbind")).equals("1"));
                            }
                        } else {
                            // A login for a different IggId, or one made while currentSession is
                            // null, is reported as a BUSINESS error rather than as a bind result.
                            listener.onCheckGuestIsBound(new IGGError(IGGError.Type.BUSINESS, null), "", false);
                        }
                    } else {

                        // Any login value other than "1" is also reported as a BUSINESS error.
                        listener.onCheckGuestIsBound(new IGGError(IGGError.Type.BUSINESS, null), "", false);
                    }
                }
            }
        });
    }

    public interface IGGSessionListener {
        /**
         * attemptToRefresh is true only when the stored key had passed its expiry;
         * accessKeyIsInvalid is true only when the server rejected the key during a refresh. Both
         * false covers valid, refreshed and invalid sessions alike, so callers need
         * session.isValid to tell those apart.
         */
        void onSessionExpired(boolean attemptToRefresh, boolean accessKeyIsInvalid, IGGAccountSession session);
    }

    public interface checkGuestIsBoundListener{
        /**
         * On success err is the request's own error object, and bindtype is the requested type
         * name or, for ALL_TYPE, the type the server returned.
         */
        void onCheckGuestIsBound(IGGError err, String bindtype, boolean hasBind);
    }
}
