/*
 * Uploads local files to a CDN through a StorageService and relays its callbacks to a
 * GPCCDNUploaderListener. The prepare methods capture a timestamp, the game id and a unique
 * destination name into a GPCStorageUpload. perform then routes that object to one of four upload
 * paths, chosen by whether it has a signature and a shelf time. Before calling the service, each
 * path checks some combination of the destination name and the current session, and each wraps
 * service failures in a storage error code. The three shadow fields override the timestamp, the
 * file name and the user id used by these steps whenever they are set.
 */
package com.garbelix.sdk.misc;

import android.text.TextUtils;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.storage.GPCCDNUploader;
import com.garbelix.sdk.storage.bean.GPCStorageFile;
import com.garbelix.sdk.storage.bean.GPCStorageShelfTime;
import com.garbelix.sdk.storage.bean.GPCStorageUpload;
import com.garbelix.sdk.storage.error.GPCStorageErrorCode;
import com.garbelix.sdk.storage.listener.GPCCDNUploaderListener;
import com.garbelix.sdk.storage.service.StorageService;
import com.garbelix.sdk.storage.service.UploadListener;
import com.garbelix.sdk.utils.factory.MiscFactory;
import com.garbelix.sdk.utils.modules.ServerTimeModule;
import com.garbelix.util.LogUtils;
import com.garbelix.util.MD5;
import com.garbelix.util.RandomUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class CDNUploaderImpl implements GPCCDNUploader {
    public static final String TAG = "CDNUploaderImpl";

    /**
     * Obtained once from MiscFactory; all four upload paths send their requests through it.
     */
    public StorageService storageService;

    /**
     * The shadow values count as unset at 0 and ""; their setters' rules decide when they replace
     * computed values.
     */
    public long shadowTimestamp = 0;
    public String shadowFileName = "";
    public String shadowUserId = "";

    public CDNUploaderImpl(){
        this.storageService = MiscFactory.getStorageService();
    }

    @Override
    @Deprecated
    public GPCStorageUpload prepare(String filePath){
        LogUtils.i(TAG, "prepare:"+filePath);
        return prepare(filePath, (GPCStorageShelfTime)null);
    }

    @Override
    @Deprecated
    public GPCStorageUpload prepare(String filePath, GPCStorageShelfTime shelfTimeValidity){
        LogUtils.i(TAG, "prepare:"+filePath);
        if(shelfTimeValidity != null){
            LogUtils.i(TAG, "days:"+shelfTimeValidity.getDays());
        }else{
            LogUtils.i(TAG, "validity days: null.");
        }
        // The timestamp is captured now and carried in the upload object, so perform later sends
        // the time of prepare, not the time of the upload.
        long timestamp = this.getServerTimestamp();
        // Null when the path is missing or is a directory; a later perform on this object then
        // fails in uploadWithSignAtTime with 400206.
        String uniqueName = this.buildDesFileName(filePath, this.getUserId());
        String gameid = GPCConfigurationManager.sharedInstance().configuration().getGameId();
        // Built with the constructor that takes no signature argument, unlike the GPCStorageFile
        // overload.
        return new GPCStorageUpload(filePath, uniqueName, gameid, timestamp, shelfTimeValidity);
    }

    /**
     *File upload pretreatment, generate file information required for upload without shelf time
     *@param file GPCStorageFile file object
     *@return GPCStorageUpload upload data, or null if file is null
     */
    @Override
    public GPCStorageUpload prepare(GPCStorageFile file){
        return prepare(file, null);
    }

    /**
     * File upload pretreatment, generate file information required for upload (have signature)
     * @param file GPCStorageFile file object
     * @param shelfTimeValidity GPCStorageShelfTime shelf life
     * @return GPCStorageUpload upload data, or null if file is null
     */
    @Override
    public GPCStorageUpload prepare(GPCStorageFile file, GPCStorageShelfTime shelfTimeValidity){
        if(file == null){
            LogUtils.e(TAG, "prepare GPCStorageFile is null.");
            return null;
        }
        LogUtils.i(TAG, "prepare:"+file);
        if(shelfTimeValidity != null){
            LogUtils.i(TAG, "days:"+shelfTimeValidity.getDays());
        }else{
            LogUtils.i(TAG, "validity days: null.");
        }
        long timestamp = this.getServerTimestamp();
        String gameid = GPCConfigurationManager.sharedInstance().configuration().getGameId();

        // The generated name is written back into the caller's file object, so a later upload of
        // the same object reuses this name rather than generating a new one.
        if(TextUtils.isEmpty(file.getFileName())){
            file.setFileName(this.buildDesFileName(file.getRealFilePath(), this.getUserId()));
        }

        return new GPCStorageUpload(file.getRealFilePath(), file.getFileName(), file.getSignature(),
                gameid, timestamp, shelfTimeValidity);

    }

    /**
     * File upload
     * @param filePath absolute native path
     * @param listener callback processing class
     */
    @Override
    @Deprecated
    public void upload(String filePath, GPCCDNUploaderListener listener) {
        String uniqueName = this.buildDesFileName(filePath, this.getUserId());
        String gameid = GPCConfigurationManager.sharedInstance().configuration().getGameId();
        // Passes -1 instead of a captured timestamp, because this path skips prepare.
        this.uploadWithSignAtTime(filePath, uniqueName, gameid, -1, listener);
    }

    /**
     * File upload
     * @param file GPCStorageFile file object
     * @param listener Callback business processing class
     */
    @Override
    public void upload(GPCStorageFile file, GPCCDNUploaderListener listener) {
        if(file == null){
            LogUtils.e(TAG, "upload GPCStorageFile is null.");
            return;
        }
        LogUtils.i(TAG, "upload GPCStorageFile :"+file);
        String gameid = GPCConfigurationManager.sharedInstance().configuration().getGameId();
        // An empty file name is allowed here, because uploadWithSign generates one when it is
        // missing.
        this.uploadWithSign(file.getRealFilePath(), file.getFileName(), file.getSignature(), gameid,
                -1, listener);
    }


    @Override
    public void perform(GPCStorageUpload storageUpload, GPCCDNUploaderListener listener) {
        LogUtils.i(TAG, "perform");
        // A non-empty sign with no shelf time goes to uploadWithSign, and with a shelf time to
        // uploadWithSignAndShelfTime. An empty sign goes to uploadWithSignAtTime or
        // uploadWithShelfTimeAtTime. storageUpload must be non-null, since it is dereferenced
        // right away.
        if(!TextUtils.isEmpty(storageUpload.getSign())){
            if(storageUpload.getShelfTime()==null){
                this.uploadWithSign(storageUpload.getFilePath(), storageUpload.getUniqueName(), storageUpload.getSign(), storageUpload.getGameId(), storageUpload.getTimestamp(), listener);
            }else{
                this.uploadWithSignAndShelfTime(storageUpload.getFilePath(), storageUpload.getUniqueName(), storageUpload.getSign(), storageUpload.getShelfTime(), storageUpload.getGameId(), storageUpload.getTimestamp(), listener);
            }
        }else{
            if(storageUpload.getShelfTime()==null){
                this.uploadWithSignAtTime(storageUpload.getFilePath(), storageUpload.getUniqueName(), storageUpload.getGameId(), storageUpload.getTimestamp(), listener);
            }else{
                this.uploadWithShelfTimeAtTime(storageUpload.getFilePath(), storageUpload.getUniqueName(), storageUpload.getShelfTime(), storageUpload.getGameId(), storageUpload.getTimestamp(), listener);
            }
        }

    }

    /**
     * File upload (specify the storage time)
     * @param filePath absolute native path
     * @param shelfTimeValidity time to set
     * @param listener callback processing class
     */
    @Override
    @Deprecated
    public void upload(String filePath, GPCStorageShelfTime shelfTimeValidity, GPCCDNUploaderListener listener){
        String uniqueName = this.buildDesFileName(filePath, this.getUserId());
        String gameid = GPCConfigurationManager.sharedInstance().configuration().getGameId();
        this.uploadWithShelfTimeAtTime(filePath, uniqueName, shelfTimeValidity, gameid, -1, listener);
    }

    /**
     * File upload (specify the storage time)
     * @param file GPCStorageFile file object
     * @param shelfTimeValidity time to set
     * @param listener Callback business processing class
     */
    @Override
    public void upload(GPCStorageFile file, GPCStorageShelfTime shelfTimeValidity, GPCCDNUploaderListener listener) {
        if(file == null){
            LogUtils.e(TAG, "upload GPCStorageFile is null.");
            return;
        }
        LogUtils.i(TAG, "upload GPCStorageFile :"+file);
        // shelfTimeValidity is dereferenced here and again in uploadWithSignAndShelfTime, so
        // callers must pass a non-null value.
        LogUtils.i(TAG, "validity:"+shelfTimeValidity.getDays());
        String gameid = GPCConfigurationManager.sharedInstance().configuration().getGameId();
        this.uploadWithSignAndShelfTime(file.getRealFilePath(), file.getFileName(), file.getSignature(), shelfTimeValidity, gameid, -1, listener);
    }


    @Deprecated
    public void uploadWithSignAtTime(String filePath, String uniqueName, String gameid, long timestamp, GPCCDNUploaderListener listener){
        LogUtils.i(TAG, "upload:"+filePath);
        LogUtils.i(TAG, "timestamp:"+timestamp);
        // Only null is rejected, which is what buildDesFileName returns for a missing file or a
        // directory. The name is checked before the session, so a bad file reports 400206 even
        // when there is no session.
        if(uniqueName == null){
            listener.onFailure(GPCException.exception("400206"));
            return;
        }
        if(GPCSessionManager.sharedInstance().currentSession() == null){
            LogUtils.e(TAG, "session is null!");
            listener.onFailure(GPCException.exception("400207"));
            return;
        }

        // Each service callback is forwarded unchanged, except failures, which are wrapped as
        // STORAGE_UPLOAD_EX.
        this.storageService.upload(filePath, uniqueName, gameid, timestamp, new UploadListener() {
            @Override
            public void onStart() {
                LogUtils.i(TAG, "onStart");
                listener.onStart();
            }

            @Override
            public void onProgress(long progress, long max) {
                listener.onProgress(progress, max);
            }

            @Override
            public void onSuceess(String url) {
                // onSuceess is the spelling declared by UploadListener; the listener's onSuccess
                // receives the returned url.
                LogUtils.i(TAG, "mark_not_AccessKey onSuceess:"+url);
                listener.onSuccess(url);
            }

            @Override
            public void onFailure(GPCException exception) {
                LogUtils.i(TAG, "onFailure");
                listener.onFailure(GPCStorageErrorCode.STORAGE_UPLOAD_EX.generate(exception));
            }
        });

    }



    /**
     * Uploads a signed file; the timestamp is not passed on, the service gets -1.
     */
    public void uploadWithSign(String filePath, String uniqueName, String signature, String gameid, long timestamp, GPCCDNUploaderListener listener) {
        // Unlike the unsigned path, the session is checked first and the name second, so a missing
        // session reports 400207 even when the file is also bad.
        if(GPCSessionManager.sharedInstance().currentSession() == null){
            LogUtils.e(TAG, "session is null!");
            listener.onFailure(GPCException.exception("400207"));
            return;
        }

        // An empty name is generated from the file, and checked again because generation yields
        // null for a missing file or a directory.
        if(TextUtils.isEmpty(uniqueName)){
            uniqueName = this.buildDesFileName(filePath, this.getUserId());
        }

        if(TextUtils.isEmpty(uniqueName)){
            listener.onFailure(GPCException.exception("400206"));
            return;
        }

        this.storageService.upload(filePath, uniqueName, signature, gameid, -1, new UploadListener() {
            @Override
            public void onStart() {
                LogUtils.i(TAG, "onStart");
                listener.onStart();
            }

            @Override
            public void onProgress(long progress, long max) {
                listener.onProgress(progress, max);
            }

            @Override
            public void onSuceess(String url) {
                LogUtils.i(TAG, "mark_not_AccessKey onSuceess:"+url);
                listener.onSuccess(url);
            }

            @Override
            public void onFailure(GPCException exception) {
                LogUtils.i(TAG, "onFailure");
                listener.onFailure(GPCStorageErrorCode.STORAGE_UPLOAD_EX.generate(exception));
            }
        });

    }

    /**
     * Follows the same order as uploadWithSign, but a name that is still empty fails with 400106.
     * The service gets the shelf days and -1 as its timestamp, and failures are wrapped as
     * STORAGE_UPLOAD_SHELF_TIME_EX.
     */
    public void uploadWithSignAndShelfTime(String filePath, String uniqueName, String signature, GPCStorageShelfTime shelfTime, String gameid, long timestamp, GPCCDNUploaderListener listener){
        if(GPCSessionManager.sharedInstance().currentSession() == null){
            LogUtils.e(TAG, "session is null!");
            listener.onFailure(GPCException.exception("400207"));
            return;
        }
        if(TextUtils.isEmpty(uniqueName)){
            uniqueName = this.buildDesFileName(filePath, this.getUserId());
        }
        if(TextUtils.isEmpty(uniqueName)){
            listener.onFailure(GPCException.exception("400106"));
            return;
        }
        this.storageService.uploadWithTimeValidity(filePath, uniqueName, signature, gameid, shelfTime.getDays(), -1, new UploadListener() {
            @Override
            public void onStart() {
                LogUtils.i(TAG, "onStart");
                listener.onStart();
            }

            @Override
            public void onProgress(long progress, long max) {
                listener.onProgress(progress, max);
            }

            @Override
            public void onSuceess(String url) {
                LogUtils.i(TAG, "mark_not_AccessKey onSuceess:"+url);
                listener.onSuccess(url);
            }

            @Override
            public void onFailure(GPCException exception) {
                LogUtils.i(TAG, "onFailure");
                listener.onFailure(GPCStorageErrorCode.STORAGE_UPLOAD_SHELF_TIME_EX.generate(exception));
            }
        });
    }

    @Deprecated
    public void uploadWithShelfTimeAtTime(String filePath, String uniqueName, GPCStorageShelfTime shelfTimeValidity, String gameid, long timestamp, GPCCDNUploaderListener listener) {
        LogUtils.i(TAG, "upload:"+filePath);
        LogUtils.i(TAG, "validity:"+shelfTimeValidity.getDays());
        LogUtils.i(TAG, "timestamp:"+timestamp);

        if(uniqueName == null){
            listener.onFailure(GPCException.exception("400106"));
            return;
        }
        this.storageService.uploadWithTimeValidity(filePath, uniqueName, gameid, shelfTimeValidity.getDays(), timestamp, new UploadListener() {
            @Override
            public void onStart() {
                LogUtils.i(TAG, "onStart");
                listener.onStart();
            }

            @Override
            public void onProgress(long progress, long max) {
                listener.onProgress(progress, max);
            }

            @Override
            public void onSuceess(String url) {
                LogUtils.i(TAG, "mark_not_AccessKey onSuceess:"+url);
                listener.onSuccess(url);
            }

            @Override
            public void onFailure(GPCException exception) {
                LogUtils.i(TAG, "onFailure");
                listener.onFailure(GPCStorageErrorCode.STORAGE_UPLOAD_SHELF_TIME_EX.generate(exception));
            }
        });
    }

    /**
     * Precedence: a non-empty shadowUserId, then the current session's userId, then "" when there
     * is no session.
     */
    public String getUserId(){
        if(!TextUtils.isEmpty(this.shadowUserId)){
            return this.shadowUserId;
        }else if(GPCSessionManager.sharedInstance().currentSession()!=null){
            return GPCSessionManager.sharedInstance().currentSession().getUserId();
        }else{
            return "";
        }
    }

    /**
     * Get the timestamp corresponding to the server time
     * @return server time, or the local time if it is not synchronized
     */
    public long getServerTimestamp(){
        // Any positive shadow value wins, so setting it pins every prepared timestamp to that
        // value.
        if(shadowTimestamp>0){
            LogUtils.d(TAG, "shawdowTimestamp:"+shadowTimestamp);
            return shadowTimestamp;
        }
        try{

            // check if it have async server time
            if(ServerTimeModule.sharedInstance().isSynchronizedServerTime()){
                // Used only when ServerTimeModule reports it has synchronized. Any exception from
                // the module is logged, and the method falls through to the local clock.
                long severTimestamp = ServerTimeModule.sharedInstance().getSeverTimestamp();
                LogUtils.d(TAG, "severTimestamp:"+severTimestamp);
                return severTimestamp;
            }else{
                LogUtils.d(TAG, "without Async Server Time");
            }


        }catch(Exception e){
            LogUtils.e(TAG, "", e);
        }
        return System.currentTimeMillis();
    }

    /**
     * Builds a unique destination file name for the upload
     * @param filePath local file path
     * @param userId user id
     * @return the file name, or null if the file is missing or a directory
     */
    public String buildDesFileName(String filePath, String userId){
        // A set shadow name is returned as is, without the file checks or the suffix, so prepare
        // and upload then use exactly that string.
        if(!TextUtils.isEmpty(this.shadowFileName)){
            LogUtils.d(TAG, "shawdowFileName:"+this.shadowFileName);
            return this.shadowFileName;
        }
        //filter bad cases
        File file = new File(filePath);
        if(!file.exists()){
            LogUtils.e(TAG, "Upload error:" + filePath+" do not exist!");
            return null;
        }
        if(!file.isFile()){
            LogUtils.e(TAG, "Upload error:" + filePath+" is dir!");
            return null;
        }

        String tuserId = userId;
        // An empty userId is normalised to "", which also makes part3 random instead of parsed.
        if(TextUtils.isEmpty(userId)){
            LogUtils.e(TAG, "userId is null!");
            tuserId = "";
        }
        String fileName = file.getName();
        //the first part, 10 char
        String part1 = new MD5().getMD5ofStr(tuserId + RandomUtils.getRandomStringIncludeNumber(10));
        if(part1.length() >= 10){
            int beginIndex = (part1.length() - 10)/2;
            part1 = part1.substring(beginIndex, beginIndex+10);
        }else{
            part1 = part1 + RandomUtils.getRandomStringIncludeLowCaseAndNumber(10-part1.length());
        }
        LogUtils.d(TAG, "part1:"+ part1);

        //the second part, milliseconds of the current second
        String part2 = Calendar.getInstance().get(Calendar.MILLISECOND)+"";
        LogUtils.d(TAG, "part2:"+part2);

        //the third part, user id in hex padded to at least 10 chars
        String part3 = TextUtils.isEmpty(tuserId)?"xx"+RandomUtils.getRandomStringIncludeNumber(8):Integer.toHexString(Integer.parseInt(tuserId));
        while(part3.length()<10) part3 = "0" + part3;
        LogUtils.d(TAG, "part3:"+part3);
        String desFileName;
        // The suffix runs from the last dot and includes it, so "a.tar.gz" keeps ".gz" and a name
        // with no dot gets no suffix.
        int postfixIndex = fileName.lastIndexOf(".");
        if(-1 == postfixIndex){
            LogUtils.w(TAG, "Upload warning: Missing suffix for filename");
            desFileName = String.format(Locale.US, "%s%s%s", part1, part2, part3);
        }else{
            desFileName = String.format(Locale.US, "%s%s%s%s", part1, part2, part3, fileName.substring(postfixIndex));
        }

        //convert to lowercase
        desFileName = desFileName.toLowerCase(Locale.US);
        LogUtils.d(TAG, "desFileName:"+desFileName);
        return desFileName;

    }


    /**
     * Overrides the timestamp, only takes effect when greater than 0
     * @param ts timestamp to use
     */
    public void setShadowTimestamp(long ts){
        // Read only by getServerTimestamp, so it affects the timestamps the prepare methods
        // capture.
        this.shadowTimestamp = ts;
    }

    /**
     * Overrides the file name, only takes effect when not empty
     * @param fn file name to use
     */
    public void setShadowFileName(String fn){
        this.shadowFileName = fn;
    }

    /**
     * Overrides the user id used for file names, only takes effect when not empty
     * @param uid user id to use
     */
    public void setShadowUserId(String uid){
        // Read by getUserId, which supplies the user id to buildDesFileName in prepare and in the
        // upload paths that generate names.
        this.shadowUserId = uid;
    }


}
