/*
 * Serves a user's real-name verification state, preferring a cached copy on disk and falling back
 * to the network. loadState reads the cache file for the user and game. If the entry's stored MD5
 * matches the MD5 of the current access key, that entry is returned at once. Otherwise an SSO
 * token is fetched and the state is requested from the verification service. A fresh result is
 * cached again after a clear of the cache directory. Any failure returns the older entry, if one
 * exists, together with the error, and each step continues inside the previous step's asynchronous
 * callback.
 */
package com.garbelix.sdk.misc;

import android.text.TextUtils;

import com.garbelix.sdk.account.ssotoken.GPCSSOTokenCompatProxy;
import com.garbelix.sdk.account.ssotoken.GPCSSOTokenException;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.realname.GPCRealNameVerificationCompatProxy;
import com.garbelix.sdk.realname.GPCVerificationStateListener;
import com.garbelix.sdk.realname.bean.GPCRealNameVerificationResult;
import com.garbelix.sdk.realname.service.LoadBackupRealnameStateListener;
import com.garbelix.sdk.realname.service.RealNameVerificationService;
import com.garbelix.sdk.realname.service.VerificationStateListener;
import com.garbelix.sdk.utils.factory.MiscFactory;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.CacheUtils;
import com.garbelix.util.LogUtils;
import com.garbelix.util.MD5;

public class RealNameCacheService {

    public static final String LOG_TAG = "RealNameVerificationCacheService";

    /**
     * Serves both as the name of the cache directory and as the prefix of every cache key.
     */
    public static final String CACHE_NAME = "realnamestate";

    public RealNameVerificationService realNameService;

    public RealNameCacheService() {
        realNameService = MiscFactory.getRealNameVerificationService();
    }

    /**
     * Only the access-key hash decides a cache hit; the entry's expiry is not consulted here. A
     * cache hit reports an expire time of 0. After the key changes, the hash no longer matches,
     * and the entry serves only as a fallback on failure.
     */
    public void loadState(final GPCRealNameVerificationCompatProxy compatProxy, final GPCVerificationStateListener stateListener) {
        readCache(compatProxy.getUserId(), compatProxy.getGameId(), new LoadBackupRealnameStateListener() {
            @Override
            public void onResult(GPCException exception, CacheEntry cacheEntry) {
                if (cacheEntry != null && cacheEntry.matchAccessKey(new MD5().getMD5ofStr(compatProxy.getAccessKey()))) {
                    LogUtils.i(LOG_TAG, "use cache");
                    stateListener.onResult(GPCException.noneException(), cacheEntry.receiveStateResult(), 0);
                }else {
                    fetchSsoTokenState(compatProxy,cacheEntry,stateListener);
                }
            }
        });
    }

    /**
     * cacheEntry may be null; it is carried along only to supply a fallback state if a later step
     * fails.
     */
    public void fetchSsoTokenState(final GPCRealNameVerificationCompatProxy compatProxy,final CacheEntry cacheEntry, final GPCVerificationStateListener stateListener) {
        compatProxy.getSSOTokenForWeb(new GPCSSOTokenCompatProxy.GPCGetWebSSOTokenListener() {
            @Override
            public void onComplete(GPCSSOTokenException exception, String ssoToken) {
                // An empty token ends the flow with error "290105" wrapping the SSO error. With a
                // cached entry the caller also gets the old state and its expire time; without
                // one, null and 0.
                if (TextUtils.isEmpty(ssoToken)) {
                    LogUtils.e(LOG_TAG, "SSOToken is null");
                    GPCException gpcException = GPCException.exception("290105", null, null, exception.getException());
                    if(cacheEntry == null){
                        stateListener.onResult(gpcException,null,0);
                    }else {
                        stateListener.onResult(gpcException, cacheEntry.receiveStateResult(), cacheEntry.getExpireTime());
                    }
                } else {
                    requestState(ssoToken, compatProxy, cacheEntry, stateListener);
                }
            }
        });
    }

    /**
     * On success the result is cached and returned with expire time 0. On failure, any cached
     * state replaces the service's result, so the caller still receives a state alongside the
     * error.
     */
    public final void requestState(final String ssoToken, final GPCRealNameVerificationCompatProxy compatProxy, final CacheEntry cacheEntry,final GPCVerificationStateListener stateListener) {
        realNameService.requestState(ssoToken, compatProxy.getUserId(), compatProxy.getGameId(), new VerificationStateListener() {

            @Override
            public void onResult(GPCException exception, GPCRealNameVerificationResult stateResult) {

                    if(exception.isOccurred()){
                        LogUtils.d(LOG_TAG, "read cache");
                        if(cacheEntry == null){
                            // With no cache, stateResult is passed through;
                            // RealNameVerificationServiceImpl sends null with every error, so the
                            // caller gets null here.
                            stateListener.onResult(exception,stateResult,0);
                        }else {
                            stateListener.onResult(exception, cacheEntry.receiveStateResult(), cacheEntry.getExpireTime());
                        }
                    }else {
                        LogUtils.d(LOG_TAG, "verificationResult:" + stateResult);
                        // Caching is not awaited: the listener is called while the clear and write
                        // are still pending.
                        cacheResult(stateResult,compatProxy);
                        stateListener.onResult(exception, stateResult, 0);
                    }
            }
        });
    }

    /**
     * Empty data and unparsable data both report a null entry with the read exception, so callers
     * treat both as a cache miss.
     */
    public void readCache(final String userId, final String gameId, final LoadBackupRealnameStateListener stateListener) {
        String filePath = cacheFilePath(userId,gameId);

        CacheUtils.readCacheAync(filePath , new CacheUtils.ReadCacheListener() {
            @Override
            public void onComplete(GPCException exception, String cacheDataString) {
                LogUtils.d(LOG_TAG, "read cache, data:" + cacheDataString);
                if (TextUtils.isEmpty(cacheDataString)) {
                    LogUtils.d(LOG_TAG, "exforReadCache:" + exception.toString());
                    stateListener.onResult(exception, null);
                } else {
                    CacheEntry cacheEntry = CacheEntry.parse(cacheDataString);
                    if (cacheEntry == null) {
                        LogUtils.e(LOG_TAG, "cache data format error.");
                        stateListener.onResult(exception, null);
                    }else {
                        LogUtils.e(LOG_TAG, "cache data format success, return.");
                        stateListener.onResult(exception,cacheEntry);
                    }
                }
            }
        });
    }

    /**
     * Example: gameId "g1" and userId "u1" give the key "realnamestate_g1_u1", which the path
     * module places under the realnamestate area. Null ids become "null" through string
     * concatenation.
     */
    public String cacheFilePath(final String userId, final String gameId){
        String cacheKey = CACHE_NAME + "_" + gameId + "_" + userId;

        return ModulesManager.pathModule().getDataCacheFilePath(CACHE_NAME, cacheKey);
    }

    /**
     * The clear runs first, and the write starts only in its callback. The write happens whatever
     * the clear reports, because err and clearSpecifiedCacheResult are ignored.
     */
    public final void cacheResult(GPCRealNameVerificationResult result, final GPCRealNameVerificationCompatProxy compatProxy) {
        final GPCRealNameVerificationResult verificationResult = result;

        String specifyCacheDirectory = ModulesManager.pathModule().getDataCachePath() + CACHE_NAME;
        CacheUtils.clearSpecifiedCacheAync(specifyCacheDirectory, new CacheUtils.ClearCacheListener() {
            @Override
            public void onComplete(GPCException err, boolean clearSpecifiedCacheResult) {
                CacheEntry cacheEntry = new CacheEntry();

                cacheEntry.setStateResult(verificationResult);
                // Only the MD5 of the access key is stored; loadState compares it against the hash
                // of the key in use at read time.
                cacheEntry.setAccessKey(new MD5().getMD5ofStr(compatProxy.getAccessKey()));
                cacheEntry.setSavedAt(System.currentTimeMillis());

                String filePath = cacheFilePath(compatProxy.getUserId(),compatProxy.getGameId());
                CacheUtils.writeCacheAync(filePath , cacheEntry.toJsonString(), new CacheUtils.WriteCacheListener() {
                    @Override
                    public void onComplete(GPCException err, boolean writeCacheResult) {
                        LogUtils.d(LOG_TAG, "writeCacheAync:" + writeCacheResult);
                    }
                });
            }
        });
    }

}
