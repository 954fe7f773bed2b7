/*
 * Keeps agreement-signing response data in a cache from the cache module. A response is written
 * under a shared key and a fallback key, later copied to a key built from user and game id, and
 * then the file at the shared key's path is deleted. cacheAgreementSigningData must run before
 * cacheAgreementSigningDataForUser, because the latter reads the shared key and writes nothing
 * when it is empty. Every method catches its exceptions and only logs them, and failed reads
 * return an empty string.
 */
package com.garbelix.sdk.misc;

import android.text.TextUtils;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.sdk.utils.modules.cache.ICache;
import com.garbelix.util.FileUtils;
import com.garbelix.util.LogUtils;

public class AgreementSigningDataCacher {

    public static final String tag = "AgreementSigningDataCacher";

    /**
     * This is the backing store for every read and write below, created once per instance in the
     * constructor.
     */
    public ICache signingStatusCache;

    public static final String signingDataCacheKey = "agreementsigning_data_cache";

    public static final String signingDataFallbackCacheKey = "agreementsigning_data_for_settings_fallback_cache";

    public AgreementSigningDataCacher() {
        signingStatusCache = ModulesManager.cacheModule().createSigningStatusCache();
    }

    /**
     * Null or empty data is not written, but the fallback method is still called and applies the
     * same check. A failed shared-key write does not stop the fallback write.
     */
    public void cacheAgreementSigningData(String responseData){
        try {
            if (!TextUtils.isEmpty(responseData)) {
                LogUtils.i(tag, "cacheHttpResponse responseData:" + responseData);
                LogUtils.i(tag, "cacheHttpResponse filePath:" + signingDataCacheKey);
                signingStatusCache.write(signingDataCacheKey, responseData);
            }
        } catch (Exception e) {
            LogUtils.i(tag, "cacheAgreementSigningData Exception");
        }
        cacheAgreementSigningDataForSettingsFallback(responseData);
    }

    public void cacheAgreementSigningDataForSettingsFallback(String responseData){
        try {
            if (!TextUtils.isEmpty(responseData)) {
                LogUtils.i(tag, "cacheAgreementSigningDataForSettingsFallback responseData:" + responseData);
                LogUtils.i(tag, "cacheAgreementSigningDataForSettingsFallback filePath:" + signingDataFallbackCacheKey);
                signingStatusCache.write(signingDataFallbackCacheKey, responseData);
            }
        } catch (Exception e) {
            LogUtils.e(tag, "cacheAgreementSigningData Exception", e);
        }
    }

    /**
     * The fallback key is never deleted by cleanAgreementSigningData, so it keeps the latest
     * response written by either cache method.
     */
    public String readAgreementSigningDataForSettingsFallback(){
        try {
            LogUtils.i(tag, "readAgreementSigningDataForSettingsFallback filePath:" + signingDataFallbackCacheKey);
            String cacheData = signingStatusCache.read(signingDataFallbackCacheKey);
            LogUtils.i(tag, "readAgreementSigningDataForSettingsFallback cacheData:" + cacheData);
            return cacheData;
        } catch (Exception e) {
            LogUtils.e(tag, "readAgreementSigningDataForSettingsFallback Exception",e);
            return "";
        }

    }

    /**
     * Key example: user "42" in game "7" reads "agreementsigning_data_cache_42_7". Only when that
     * is empty is "agreementsigning_data_cache_42" tried, and its result is returned even if also
     * empty.
     */
    public String readAgreementSigningDataForUser(String userID){
        try {
            String gameID = GPCConfigurationManager.sharedInstance().configuration().getGameId();
            String filePath = signingDataCacheKey + "_" + userID + "_" + gameID;
            LogUtils.i(tag, "readResponseFromCache filePath:" + filePath);
            String cacheData = signingStatusCache.read(filePath);
            LogUtils.i(tag, "readResponseFromCache cacheData:" + cacheData);

            // Older caches were keyed by user only, without the game id
            String oldFilePath = "agreementsigning_data_cache_" + userID;

            if(TextUtils.isEmpty(cacheData)){
                cacheData = signingStatusCache.read(oldFilePath);
                LogUtils.i(tag, "readResponseFromCache oldPath cacheData:" + cacheData);
            }

            return cacheData;
        } catch (Exception e) {
            LogUtils.i(tag, "readAgreementSigningData Exception");
            return "";
        }
    }

    /**
     * Copies the shared entry to the user-and-game key, then deletes the shared file. When the
     * shared entry is null or empty, nothing is written or deleted and only an error is logged.
     */
    public void cacheAgreementSigningDataForUser(String userID){
        try {
            String gameID = GPCConfigurationManager.sharedInstance().configuration().getGameId();
            String cacheData = readAgreementSigningData();

            if(!TextUtils.isEmpty(cacheData)){
                LogUtils.i(tag, "cacheAgreementSigningDataForUser userID:" + userID);

                String filePath = signingDataCacheKey + "_" + userID + "_" + gameID;
                LogUtils.i(tag, "cacheHttpResponse filePath:" + filePath);
                signingStatusCache.write(filePath, cacheData);
                LogUtils.i(tag, "cacheHttpResponse cacheData success.");

                // The shared data now lives under the user's key
                cleanAgreementSigningData();
            }else{
                LogUtils.e(tag, "cacheAgreementSigningDataForUser data is null.");
            }
        } catch (Exception e) {
            LogUtils.i(tag, "cacheAgreementSigningDataForUser Exception");
        }
    }

    public final void cleanAgreementSigningData(){
        try {
            // The path is the path module's response cache directory joined directly to the shared
            // key, with no separator added here.
            String filePath = ModulesManager.pathModule().getAgreementSigningResponseCachePath() + signingDataCacheKey;
            FileUtils.deleteFile(filePath);
        } catch (Exception e) {
            LogUtils.e(tag, "cleanAgreementSigningData Exception");
        }
    }

    public String readAgreementSigningData(){
        try {
            LogUtils.i(tag, "readResponseFromCache filePath:" + signingDataCacheKey);
            String cacheData = signingStatusCache.read(signingDataCacheKey);
            LogUtils.i(tag, "readResponseFromCache cacheData:" + cacheData);
            return cacheData;
        } catch (Exception e) {
            LogUtils.i(tag, "readAgreementSigningData Exception");
            return "";
        }
    }

}
