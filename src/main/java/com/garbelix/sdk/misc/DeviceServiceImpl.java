/*
 * Sends push-device requests through a legacy HTTP client: marking a message's status, registering
 * a device with a snapshot of its locale, hardware and carrier details, and unregistering it. Each
 * method builds a string parameter map, posts it to a fixed path with default headers, and reports
 * to the caller's listener from inside the client's callback. Marking parses the response body
 * itself. Registration and unregistration instead rely on the inner callback class, which sorts
 * the client's exception by its integer code into session, server, other or success branches. The
 * client is fetched once in the constructor and shared by all three calls.
 */
package com.garbelix.sdk.misc;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.account.GPCSessionManager;
import com.garbelix.sdk.bean.GPCGeneralResponse;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.error.utils.GPCExceptionUtils;
import com.garbelix.sdk.push.service.DeviceRegistrationListener;
import com.garbelix.sdk.push.service.DeviceService;
import com.garbelix.sdk.push.service.DeviceUnregistrationListener;
import com.garbelix.sdk.push.service.MessageMarkingListener;
import com.garbelix.sdk.service.request.general.GPCDefaultRequestHeaders;
import com.garbelix.sdk.service.request.general.ILegacyServiceClient;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.DeviceUtil;
import com.garbelix.util.LogUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeviceServiceImpl implements DeviceService {

    public static final String LOG_TAG = "DeviceServiceAGImpl";

    /**
     * Set once in the constructor from the module service factory and used for every request this
     * class makes.
     */
    public ILegacyServiceClient legacyClient;

    public DeviceServiceImpl() {
        this.legacyClient = ModulesManager.serviceFactory().getService();
    }

    @Override
    public void markMessage(String messageId, final String status, final MessageMarkingListener listener) {

        LogUtils.d(LOG_TAG, String.format("Mark state of message %s with %s", messageId, status));

        // The message id is sent as "qid" and the status as "q_status", without checks, so null
        // values go straight to the client.
        Map<String, String> paramMaps = new HashMap<String, String>();

        paramMaps.put("qid", messageId);
        paramMaps.put("q_status", status);

        // Success is judged only from the parsed response body; the client's exception and status
        // code arguments are not consulted in this callback.
        legacyClient.postRequest("/common/push/set_msg_opened", paramMaps, new GPCDefaultRequestHeaders(), new ILegacyServiceClient.GeneralRequestListener() {

            @Override
            public void onGeneralRequestFinished(GPCException exception, Integer returnStatusCode, String responseString) {
                try {
                    LogUtils.d(LOG_TAG, "responseString: " + responseString);

                    // If the body cannot be parsed, or generator returns null so that isSuccess()
                    // throws, control falls to the catch block below.
                    GPCGeneralResponse response = GPCGeneralResponse.generator(responseString);

                    if (response.isSuccess()) {
                        listener.onMessageMarkingFinished(GPCException.noneException());
                    }
                    else {
                        // A refused mark forwards the server's own error code as the third
                        // argument, so the listener can see why it failed.
                        listener.onMessageMarkingFinished(GPCExceptionUtils.instantiatedException("211203", "10", response.getError().getCode()));
                    }
                }
                catch (Exception e) {
                    LogUtils.e("", "", e);
                    // Any exception in the try ends here with fixed code 301. Because the listener
                    // calls above are inside the try, an exception thrown by the listener itself
                    // also lands here and the listener is called a second time.
                    listener.onMessageMarkingFinished(GPCExceptionUtils.instantiatedException("211202", "20", 301));
                }
            }

        });
    }

    /**
     * Builds the registration payload from the arguments plus values read from the device at call
     * time, then posts it. The listener gets noneException on success, or the client's exception
     * unchanged in every failure branch.
     */
    @Override
    public void registerDevice(Context context, String gameId, String deviceType, String deviceRegisteredId, String deviceOldRegisteredId, final String userId, String adid, final DeviceRegistrationListener listener) {

        Map<String, String> paramMaps = new HashMap<String, String>();

        paramMaps.put("d_type", deviceType);

        paramMaps.put("user_id", userId);

        LogUtils.d(LOG_TAG, "g_id value: " + gameId);
        paramMaps.put("g_id", gameId);

        LogUtils.d(LOG_TAG, "d_regid value: " + deviceRegisteredId);
        paramMaps.put("d_regid", deviceRegisteredId);

        LogUtils.d(LOG_TAG, "d_old_regid value: " + deviceOldRegisteredId);
        // The old id is sent only when non-empty. PushDeviceManager.filterRegId passes "" when the
        // token is unchanged, so in that case "d_old_regid" is left out of the request entirely.
        if (!TextUtils.isEmpty(deviceOldRegisteredId)){
            paramMaps.put("d_old_regid", deviceOldRegisteredId);
        }

        LogUtils.d(LOG_TAG, "tz_timezone value: " + DeviceUtil.getTimeZoneOffset());
        // The time-zone offset is sent as its decimal string form.
        paramMaps.put("tz_timezone", String.valueOf(DeviceUtil.getTimeZoneOffset()));

        LogUtils.d(LOG_TAG, "d_country value: " + DeviceUtil.getCountryCode(context).toUpperCase(Locale.US));
        // Upper-casing with Locale.US keeps the result independent of the device's default locale;
        // in a Turkish locale, for example, "i" would upper-case to a dotted capital.
        paramMaps.put("d_country", DeviceUtil.getCountryCode(context).toUpperCase(Locale.US));

        LogUtils.d(LOG_TAG, "d_language: " + DeviceUtil.getLanguage(context).toUpperCase(Locale.US));
        paramMaps.put("d_language", DeviceUtil.getLanguage(context).toUpperCase(Locale.US));

        LogUtils.d(LOG_TAG, "userId value: " + userId);
        // The same user id also goes out as "nickname", next to the "user_id" entry above.
        paramMaps.put("nickname", userId);

        LogUtils.d(LOG_TAG, "d_adid value:" + adid);
        paramMaps.put("d_adid", adid);

        LogUtils.d(LOG_TAG, "d_serial_id: "+ DeviceUtil.getDeviceSerial());
        paramMaps.put("d_serial_id", DeviceUtil.getDeviceSerial());

        String deviceModel = Build.MODEL;
        LogUtils.d(LOG_TAG, "d_model: "+ deviceModel);
        paramMaps.put("d_model", deviceModel);

        String deviceManufacturer = Build.MANUFACTURER;
        LogUtils.d(LOG_TAG, "d_manufacturer: "+ deviceManufacturer);
        paramMaps.put("d_manufacturer", deviceManufacturer);

        String deviceOsVersion = Build.VERSION.RELEASE;
        LogUtils.d(LOG_TAG, "d_os_version: "+ deviceOsVersion);
        paramMaps.put("d_os_version", deviceOsVersion);

        // Both operator fields start as empty strings, so a failed telephony lookup sends ""
        // rather than null.
        String deviceOperatorCode = "";
        String deviceOperatorName = "";

        // If getSystemService returns null, each call below throws and its catch block absorbs the
        // exception, leaving that field empty.
        TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            deviceOperatorCode = telManager.getSimOperator();
        }
        catch (Exception e) {
            LogUtils.e("", "", e);
        }

        LogUtils.d(LOG_TAG, "d_operator_code: "+ deviceOperatorCode);
        paramMaps.put("d_operator_code", deviceOperatorCode);

        try {
            deviceOperatorName = telManager.getNetworkOperatorName();
        }
        catch (Exception e) {
            LogUtils.e("", "", e);
        }

        // The flag is inverted: "0" is sent when notifications are enabled and "1" when they are
        // disabled.
        if (DeviceUtil.isNotificationEnabled(context)){
            paramMaps.put("d_push_disabled", "0");
        }else{
            paramMaps.put("d_push_disabled", "1");
        }

        LogUtils.d(LOG_TAG, "d_operator_name: "+ deviceOperatorName);
        paramMaps.put("d_operator_name", deviceOperatorName);

        // All three failure branches forward the same exception unchanged; only onSuccess
        // substitutes noneException.
        legacyClient.postRequest("/common/push/register_device", paramMaps, new GPCDefaultRequestHeaders(), new DeviceRequestCallback() {
            @Override
            public void onSessionError(GPCException exception) {
                listener.onDeviceRegistrationFinished(exception);
            }

            @Override
            public void onOtherError(GPCException exception) {
                listener.onDeviceRegistrationFinished(exception);
            }

            @Override
            public void onSuccess() {
                listener.onDeviceRegistrationFinished(GPCException.noneException());
            }

            @Override
            public void onServerError(GPCException exception) {
                listener.onDeviceRegistrationFinished(exception);
            }
        });
    }

    @Override
    public void unregisterDevice(String deviceRegisteredId, final DeviceUnregistrationListener listener) {

        Map<String, String> paramMaps = new HashMap<String, String>();

        // Unlike registration, the game id and user id come from the shared configuration and
        // current session rather than from arguments. currentSession() is dereferenced directly,
        // so this call needs an active session.
        paramMaps.put("g_id", GPCConfigurationManager.sharedInstance().configuration().getGameId());
        paramMaps.put("d_regid", deviceRegisteredId);
        paramMaps.put("user_id", GPCSessionManager.sharedInstance().currentSession().getUserId());

        // Outcomes are reported exactly as in registerDevice, one listener call per branch.
        legacyClient.postRequest("/common/push/unregister_device", paramMaps, new GPCDefaultRequestHeaders(), new DeviceRequestCallback() {
            @Override
            public void onSessionError(GPCException exception) {
                listener.onDeviceUnregistrationFinished(exception);
            }

            @Override
            public void onOtherError(GPCException exception) {
                listener.onDeviceUnregistrationFinished(exception);
            }

            @Override
            public void onSuccess() {
                listener.onDeviceUnregistrationFinished(GPCException.noneException());
            }

            @Override
            public void onServerError(GPCException exception) {
                listener.onDeviceUnregistrationFinished(exception);
            }
        });
    }


    /**
     * Adapter that splits the client's single completion callback into four outcomes, which
     * subclasses must all implement. As a non-static inner class, each instance holds a reference
     * to the enclosing DeviceServiceImpl.
     */
    public abstract class DeviceRequestCallback implements ILegacyServiceClient.GeneralRequestListener {

        @Override
        public void onGeneralRequestFinished(GPCException exception, Integer returnStatusCode, String responseString) {
            // The exception is dereferenced without a null check, and the status code and body are
            // ignored; a successful request must arrive with an exception whose isOccurred() is
            // false.
            if (exception.isOccurred()) {
                // Example: code 6000 goes to onSessionError, 5001 to onServerError, and any code
                // outside the four listed cases goes to onOtherError.
                switch(exception.getCodeInteger()) {
                    // session related failures
                    case 4000:
                    case 6000:
                        onSessionError(exception);
                        break;
                    // server side failures
                    case 5000:
                    case 5001:
                        onServerError(exception);
                        break;
                    default:
                        onOtherError(exception);
                }
            }
            else {
                onSuccess();
            }
        }

        public abstract void onSuccess();
        public abstract void onServerError(GPCException exception);
        public abstract void onSessionError(GPCException exception);
        public abstract void onOtherError(GPCException exception);

    }

}
