/*
 * Caches policy types in one map keyed by app id and user id, and parks callers in a second map
 * while one request per key is in flight. Both maps are touched only under the instance lock, and
 * callbacks run after that lock is released.
 */
package com.garbelix.sdk.blacklistedword.internal;

import com.garbelix.sdk.account.GPCSession;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.blacklistedword.GPCUserGeneratedContentConst;
import com.garbelix.sdk.blacklistedword.GPCUserGeneratedContentScenarioPolicy;
import com.garbelix.sdk.blacklistedword.listener.GPCUserPolicyListener;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.misc.UserGeneratedContentService;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's content-check policy per scenario (app id), asked of the server once per user and
 * kept. Those who ask while the server is being asked are answered with them, in the order they
 * asked. When the server cannot tell the policy, the content is checked under the normal policy
 * and the server is asked again next time.
 */
public class UserGeneratedContentCacheHelper {

    private static final String TAG = "UserGeneratedContentCacheHelper";

    public interface OnUserPolicyTypeListener {
        void onComplete(GPCUserGeneratedContentConst.GPCUserGeneratedContentPolicyType type);
    }

    private final UserGeneratedContentService service = new UserGeneratedContentService();
    /**
     * Holds only policies the server actually returned; failed lookups never land here.
     */
    private final Map<String, GPCUserGeneratedContentConst.GPCUserGeneratedContentPolicyType> policyTypes = new HashMap<>();
    /**
     * A key present here means a request is in flight; its list holds the callers to answer, first
     * asker first.
     */
    private final Map<String, List<OnUserPolicyTypeListener>> waiting = new HashMap<>();

    public void getUserPolicyForDetector(String appId, OnUserPolicyTypeListener listener) {
        GPCSession session = GPCSessionManager.sharedInstance().currentSession();
        // E.g. app "chat" and user "42" give "chat_42"; with no session the key is "chat_", shared
        // by every signed-out call for that app.
        final String key = appId + "_" + (session == null ? "" : session.getUserId());
        GPCUserGeneratedContentConst.GPCUserGeneratedContentPolicyType cached;
        synchronized (this) {
            cached = policyTypes.get(key);
            if (cached == null) {
                List<OnUserPolicyTypeListener> listeners = waiting.get(key);
                // A request for this key is already running, so this caller joins its list and no
                // second request is sent.
                if (listeners != null) {
                    listeners.add(listener);
                    return;
                }
                listeners = new ArrayList<>();
                listeners.add(listener);
                waiting.put(key, listeners);
            }
        }
        // A hit is answered on the calling thread, outside the lock.
        if (cached != null) {
            listener.onComplete(cached);
            return;
        }
        service.requestUserPolicy(appId, new GPCUserPolicyListener() {
            @Override
            public void onComplete(GPCException exception, GPCUserGeneratedContentScenarioPolicy policy) {
                GPCUserGeneratedContentConst.GPCUserGeneratedContentPolicyType type;
                List<OnUserPolicyTypeListener> listeners;
                synchronized (UserGeneratedContentCacheHelper.this) {
                    // On failure everyone waiting gets Normal, but it is not cached, so the next
                    // call asks the server again.
                    if (exception.isOccurred() || policy == null) {
                        LogUtils.w(TAG, "user policy unknown, checking under the normal policy.");
                        type = GPCUserGeneratedContentConst.GPCUserGeneratedContentPolicyType.Normal;
                    } else {
                        type = policy.getPolicyType();
                        policyTypes.put(key, type);
                    }
                    // Removing the list ends the in-flight state, so a later miss starts a fresh
                    // request.
                    listeners = waiting.remove(key);
                }
                // The lock is not held while caller code runs.
                for (OnUserPolicyTypeListener waitingListener : listeners) {
                    waitingListener.onComplete(type);
                }
            }
        });
    }
}
