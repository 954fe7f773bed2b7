package com.syvitia.bzbee.magiccarddeluxe;

import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.garbelix.sdk.push.GPCPushType;
import com.garbelix.sdk.utils.factory.MiscFactory;

/**
 * Push on Amazon devices (platform "5"): Amazon Device Messaging. A device not yet registered asks
 * ADM for a registration; ADM hands the id to the app's ADM service (ADMIntentService), which
 * registers it. An id ADM already gave is registered with the push server again at each start,
 * for the player now logged in.
 */
public class HandlerAdm {
    private static final String TAG = "HandlerAdm";

    private static HandlerAdm s_Instance;

    public static synchronized HandlerAdm getInstance() {
        if (s_Instance == null) {
            s_Instance = new HandlerAdm();
        }
        return s_Instance;
    }

    public void initialize(MagicCardDeluxe activity) {
        ADM adm = new ADM(activity);
        // A device without ADM gets no push, and nothing is registered.
        if (!adm.isSupported()) {
            Log.w(TAG, "ADM is not supported on this device");
            return;
        }
        String registrationId = adm.getRegistrationId();
        if (registrationId == null) {
            // The id arrives later at ADMIntentService, which registers it; nothing goes to the
            // push server here.
            adm.startRegister();
            return;
        }
        // The known id is sent at every start so the server ties it to the player now logged in.
        MiscFactory.getMobileDeviceService(activity.getApplicationContext())
                .refreshPushToken(GPCPushType.ADM.toString(), registrationId);
    }
}
