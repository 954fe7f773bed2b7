/*
 * Decides whether a device-info event should be emitted, and records each emission in a local
 * profile. shouldGenerate returns true on the first send, when more than a day has passed since
 * the last recorded send, or when a hash of the event plus four device ids differs from the stored
 * hash. It also caches that hash in md5. generated then writes the cached hash, the current time
 * and the sent flag, so the next check compares against this emission.
 */
package com.garbelix.sdk.eventcollection.internal.device;

import android.content.Context;
import android.text.TextUtils;

import com.garbelix.sdk.eventcollection.internal.packet.EventPacketContextProvider;
import com.garbelix.util.LocalStorage;
import com.garbelix.util.LogUtils;
import com.garbelix.util.MD5;

import org.json.JSONObject;

/*
 * 通用的事件的更新规则
 */

public class GeneralGenerativeRule implements EventGenerativeRule {

    private static final String TAG = "GeneralGenerater";

    // 本地存储的设备信息MD5值
    private static final String DEVICE_EVENT_INFO_MD5 = "device_event_info_md5";
    // 本地存储的设备信息上报的时间戳
    private static final String DEVICE_EVENT_LAST_SEND_TIMESTAMP = "device_event_last_send_timestamp";
    // 判断设备的事件信息是否发过的flag
    private static final String IS_NOT_FIRST_SEND_DEVICE_INFO = "is_not_first_send_device_info";

    /**
     * Hash from the most recent shouldGenerate call; generated stores it as-is, so the saved value
     * matches the event that was checked rather than being recomputed.
     */
    protected String md5;

    protected Context context;

    protected EventPacketContextProvider provider;

    protected LocalStorage deviceEventProfile;

    public GeneralGenerativeRule(Context context, EventPacketContextProvider provider) {
        this.context = context;
        this.provider = provider;
        // All three keys below are kept in this one profile, so clearing it brings back first-send
        // behaviour.
        deviceEventProfile = new LocalStorage(context, "device_event_info.profile");
    }

    /*
     * 在事件生成后执行此方法，更新生成的MD5
     */

    @Override
    public void generated(JSONObject event) {
        LogUtils.i(TAG, "udpate sdk.device");
        // Only hashes here when generated runs without a prior shouldGenerate call.
        if (TextUtils.isEmpty(md5)) {
            md5 = getDeviceInfoMD5(event);
        }
        deviceEventProfile.writeString(DEVICE_EVENT_INFO_MD5, md5);
        deviceEventProfile.writeLong(DEVICE_EVENT_LAST_SEND_TIMESTAMP, System.currentTimeMillis());
        deviceEventProfile.writeBoolean(IS_NOT_FIRST_SEND_DEVICE_INFO, true);
    }

    /**
     * Hashes the event JSON text followed by the ids; string concatenation turns a null id into
     * "null", and any change in the JSON or in one id changes the hash.
     */
    public String getDeviceInfoMD5(JSONObject event) {
        String uiid = provider.getUIID();
        String adid = provider.getADID();
        String udid = provider.getUDID();
        String oaid = provider.getOAID();
        MD5 md = new MD5();
        return md.getMD5ofStr(event.toString() + uiid + adid + udid + oaid);
    }

    @Override
    public boolean shouldGenerate(JSONObject event) {
        boolean notFirstSend = deviceEventProfile.readBoolean(IS_NOT_FIRST_SEND_DEVICE_INFO);
        boolean shouldSend = false;
        if (!notFirstSend) {
            LogUtils.d(TAG, "sdk.device send for First.");
            shouldSend = true;
        }
        long lastSendTime = deviceEventProfile.readLong(DEVICE_EVENT_LAST_SEND_TIMESTAMP);
        // The threshold is 86,400,000 ms, so a last send 90,000,000 ms ago triggers a send; the
        // product fits in an int.
        if ((System.currentTimeMillis() - lastSendTime) > (24 * 60 * 60 * 1000)) {
            LogUtils.d(TAG, "sdk.device send for More than one day.");
            shouldSend = true;
        }
        // The three checks do not short-circuit, so md5 is refreshed on every call even when an
        // earlier rule already chose to send.
        md5 = getDeviceInfoMD5(event);
        String deviceInfoMD5 = deviceEventProfile.readString(DEVICE_EVENT_INFO_MD5);
        if (!TextUtils.equals(md5, deviceInfoMD5)) {
            LogUtils.d(TAG, "sdk.device send for context changed.");
            shouldSend = true;
        }
        return shouldSend;
    }
}
