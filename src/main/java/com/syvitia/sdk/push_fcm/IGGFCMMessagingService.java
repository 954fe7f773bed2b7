/*
 * Turns an incoming FCM message that has a data payload into an Intent whose extras carry its msg,
 * m_qid, m_display and m_crm values, then passes it to the subclass's IGGPushMessageHandler.
 * Messages without data are only logged.
 */
package com.syvitia.sdk.push_fcm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public abstract class IGGFCMMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "From: " + remoteMessage.getFrom()); 
		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Log.d(TAG, "Message data payload: " + remoteMessage.getData());
			Intent intent = new Intent();

			Bundle bundle = new Bundle();
			Map<String , String> msg = remoteMessage.getData();
			// Keys missing from the payload are stored as null.
			bundle.putString("msg", msg.get("msg"));
			bundle.putString("m_qid", msg.get("m_qid"));
			bundle.putString("m_display", msg.get("m_display"));
			bundle.putString("m_crm", msg.get("m_crm"));

			intent.putExtras(bundle);

			// When the handler is null, the message is dropped.
			IGGPushMessageHandler handler = getIGGPushMessageHandler();
			if (handler != null) {
				handler.handle(intent);
			}
		}
	}

	protected abstract IGGPushMessageHandler getIGGPushMessageHandler();
}
