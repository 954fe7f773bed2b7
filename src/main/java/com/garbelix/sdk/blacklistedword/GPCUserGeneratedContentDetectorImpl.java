/*
 * Checks user-generated content in three steps: ask the policy cache which policy applies, let the
 * optional tactics listener override it, then either answer Pass locally or send the request to
 * the api server. Requests bound for the server go into a FIFO queue that is drained one at a
 * time. isSendingRequest marks that a drain chain is running, and each response callback starts
 * the next send. The shorter detect overloads pass null for the missing dataId, dataType and
 * payload.
 */
package com.garbelix.sdk.blacklistedword;

import android.text.TextUtils;

import com.garbelix.sdk.blacklistedword.internal.UserGeneratedContentCacheHelper;
import com.garbelix.sdk.blacklistedword.listener.GPCDetectGameTacticsListener;
import com.garbelix.sdk.blacklistedword.listener.GPCDetectResultListener;
import com.garbelix.sdk.blacklistedword.listener.GPCUserGeneratedContentDetector;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.misc.DetectRequestInfo;
import com.garbelix.sdk.misc.UserGeneratedContentService;
import com.garbelix.util.LogUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * GPC 用戶生成內容檢測實現
 */
public class GPCUserGeneratedContentDetectorImpl implements GPCUserGeneratedContentDetector {
    public static final String LOG_TAG = "GPCUserGeneratedContentDetectorImpl";

    // 網路請求相關
    public final UserGeneratedContentService requestSender;

    public String appId;
    public String gameId;

    public UserGeneratedContentCacheHelper cacheHelper;

    // 遊戲戰術監聽器
    public GPCDetectGameTacticsListener tacticsListener;

    // 網路請求併發控制
    public final AtomicBoolean isSendingRequest = new AtomicBoolean(false);
    /**
     * Filled from inside the policy callback, so the send order follows the order in which those
     * callbacks arrive, which need not match the order of detect calls.
     */
    public final Queue<DetectRequestInfo> requestQueue = new ConcurrentLinkedQueue<>();

    public GPCUserGeneratedContentDetectorImpl(String appId, String gameId, GPCDetectGameTacticsListener tacticsListener) {
        this.appId = appId;
        this.gameId = gameId;
        this.tacticsListener = tacticsListener;
        this.requestSender = new UserGeneratedContentService();
        this.cacheHelper = new UserGeneratedContentCacheHelper();
    }

    @Override
    public void detect(String content, GPCDetectResultListener completeHandler) {
        detect(content, null, completeHandler);
    }

    @Override
    public void detect(String content, String payload, GPCDetectResultListener completeHandler) {
        detect(content, null, null, payload, completeHandler);
    }

    @Override
    public void detect(String content, String dataId, String dataType, String payload, GPCDetectResultListener completeHandler) {


        LogUtils.d(LOG_TAG, "Detect content: " + content + ", dataId: " + dataId + ", dataType: " + dataType + ", payload: " + payload);

        // Empty or null content is answered at once with error code "381206", and no policy lookup
        // or request is made.
        if (TextUtils.isEmpty(content)) {
            LogUtils.e(LOG_TAG, "Detect content is null or empty");
            if (completeHandler != null) {
                completeHandler.onComplete(GPCException.exception("381206"), null);
            }
            return;
        }

        DetectRequestInfo requestInfo = new DetectRequestInfo(appId, gameId, content, dataId, dataType, payload, completeHandler);
        cacheHelper.getUserPolicyForDetector(appId, type -> {
            LogUtils.d(LOG_TAG, "getUserPolicyForDetector inner result: type: " + type);

            GPCUserGeneratedContentConst.GPCUserGeneratedContentPolicyType finalType = type;
            if (tacticsListener != null) {
                finalType = tacticsListener.onComplete(type);
                LogUtils.d(LOG_TAG, "getUserPolicyForDetector tacticsListener result: final type: " + finalType);
            }

            // With policy None nothing goes to the server, and if completeHandler is null the
            // built result is simply dropped.
            if (finalType == GPCUserGeneratedContentConst.GPCUserGeneratedContentPolicyType.None) {
                LogUtils.d(LOG_TAG, "getUserPolicyForDetector finalType is None, return default result");
                // finalType 是 None, 不需要送 api server, 直接 return pass
                GPCUserGeneratedContentDetectResult result = buildResult(requestInfo);
                if (completeHandler != null) {
                    completeHandler.onComplete(GPCException.noneException(), result);
                    return;
                }
            } else {
                // 其他類型需要送 api server, 加入佇列依序發送
                requestQueue.add(requestInfo);
                // Only the caller that switches the flag from false to true starts draining; other
                // callers leave their request in the queue for the running chain.
                if (isSendingRequest.compareAndSet(false, true)) {
                    sendNextRequest();
                }
            }
        });
    }

    /**
     * Copies the request fields into a result and sets the suggestion to Pass, leaving details and
     * rawData null.
     */
    public final GPCUserGeneratedContentDetectResult buildResult(DetectRequestInfo requestInfo) {
        GPCUserGeneratedContentDetectResult result = new GPCUserGeneratedContentDetectResult();
        result.setScenario(requestInfo.getScenario());
        result.setQueueTag(requestInfo.getQueueTag());
        result.setContent(requestInfo.getContent());
        result.setPayload(requestInfo.getPayload());
        result.setDataId(requestInfo.getDataId());
        result.setDataType(requestInfo.getDataType());
        result.setSuggestion(GPCUserGeneratedContentConst.GPCUserGeneratedContentDetectSuggestion.Pass); // 不送 api server, 直接 return pass
        return result;
    }

    // === 網路請求處理 ===

    public final void sendNextRequest() {
        LogUtils.d(LOG_TAG, "SendDetectRequest requestQueue.size() = " + requestQueue.size());

        // Each call takes at most one request, and the next is polled only after the previous
        // response arrives, so a chain has one request in flight at a time.
        DetectRequestInfo requestInfo = requestQueue.poll();

        if (requestInfo != null) {
            requestSender.sendDetectRequest(requestInfo, (error, result) -> {
                if (requestInfo.getListener() != null) {
                    requestInfo.getListener().onComplete(error, result);
                }
                sendNextRequest(); // 無論成功與否，繼續發送下一個請求
            });
            return;
        }

        // The flag is cleared before the queue is checked again. A request added after the poll
        // above but before this point saw the flag still true and started no chain, so the
        // re-check sends it. compareAndSet stops a concurrent detect from starting a second chain.
        isSendingRequest.set(false);
        LogUtils.d(LOG_TAG, "SendDetectRequest completed, requestQueue is empty or requestInfo is null");
        if (!requestQueue.isEmpty() && isSendingRequest.compareAndSet(false, true)) {
            sendNextRequest();
        }
    }
}
