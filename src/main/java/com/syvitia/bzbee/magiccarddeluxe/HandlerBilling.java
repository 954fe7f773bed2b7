package com.syvitia.bzbee.magiccarddeluxe;

import android.util.Log;

import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocRoleInfo;

/**
 * The game's billing side. It learns the player and the payment key of the role when the role is
 * known; the purchases of that player are made with them.
 */
public class HandlerBilling {
    private static final String TAG = "HandlerBilling";

    private static HandlerBilling s_Instance;

    public String m_strIggId;
    public String m_strPaymentKey;

    public static synchronized HandlerBilling getInstance() {
        if (s_Instance == null) {
            s_Instance = new HandlerBilling();
        }
        return s_Instance;
    }

    public void onMsgLocRoleInfo(MsgLocRoleInfo msg) {
        m_strIggId = msg.strIggId;
        m_strPaymentKey = msg.strAndroidPaymentKey;
        Log.d(TAG, "role: " + m_strIggId);
    }
}
