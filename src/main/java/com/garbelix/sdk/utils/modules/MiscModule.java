/*
 * Handles MessageRead legacy tasks that arrive through the notification center. The observer is
 * registered in onPreInit and removed in onDestroy. Each matching task's JSON data supplies a
 * message id and type, and the device service marks that message. On success, a legacy_task_finish
 * notification carrying the same task is posted. The other lifecycle hooks do nothing.
 */
package com.garbelix.sdk.utils.modules;

import android.content.Context;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.notification.GPCNotification;
import com.garbelix.sdk.notification.GPCNotificationCenter;
import com.garbelix.sdk.push.service.MessageMarkingListener;
import com.garbelix.sdk.utils.factory.MiscFactory;
import com.garbelix.sdk.utils.modules.annotation.ModuleTarget;
import com.garbelix.sdk.utils.modules.legacytask.LegacyTask;
import com.garbelix.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

@ModuleTarget("MiscModule")
public class MiscModule implements  Module {
    public static final String TAG = "PushModule";
    public Context context;

    @Override
    public void onAsyncInit() {

    }

    @Override
    public void onDelayedInit() {

    }

    @Override
    public void onSessionIdChange(String newSessionId, String oldSessionId) {

    }
    @Override
    public void onUserIdChange(String oldId, String newId) {

    }

    @Override
    public void onDestroy() {
        // Removal matches the same observer instance that onPreInit registered.
        ModulesManager.notificationCenter().removeObserver("legacy_task_process",legacyTaskObserver);
    }

    @Override
    public void onGameIdChange(String oldId, String newId) {

    }

    @Override
    public void onInitFinish() {

    }

    @Override
    public void onPreInit(Context context, GPCConfiguration configuration) {
        LogUtils.d(TAG, "onPreInit");
        this.context = context;
        ModulesManager.notificationCenter().addObserver("legacy_task_process",legacyTaskObserver);
    }

    /**
     * Created with the module, so it already exists when onPreInit registers it.
     */
    public GPCNotificationCenter.Observer legacyTaskObserver = new GPCNotificationCenter.Observer() {
        @Override
        public void onNotification(GPCNotification notification) {
            if(notification.getObject()!=null&&notification.getObject() instanceof LegacyTask){
                LogUtils.i(TAG,"legacyTask process");

                final LegacyTask legacyTask = (LegacyTask)notification.getObject();

                // Tasks with any other name are dropped without posting a finish notification.
                if(!"MessageRead".equals(legacyTask.getName())){
                    LogUtils.d(TAG,"legacyTask is not MessageRead, ignore");
                    return;
                }

                try{
                    // getString throws when either key is missing; the catch below only logs it,
                    // so no finish is posted.
                    JSONObject json = new JSONObject(legacyTask.getData());
                    String id = json.getString("message_read_id");
                    String type = json.getString("message_read_type");

                    MiscFactory.getDeviceService().markMessage(id,type, new MessageMarkingListener() {
                        @Override
                        public void onMessageMarkingFinished(GPCException error) {
                            // A failed marking is only logged; the task gets no finish
                            // notification.
                            if(error.isNone()){
                                LogUtils.d(TAG, "onMessageRead success");

                                GPCNotification finishNotification = new GPCNotification("legacy_task_finish", legacyTask);
                                ModulesManager.notificationCenter().postNotification(finishNotification);
                            }else {
                                LogUtils.d(TAG, "onMessageRead failed");
                            }
                        }
                    });
                }catch(JSONException e){
                    LogUtils.e(TAG, "", e);
                }
            }
        }
    };
}
