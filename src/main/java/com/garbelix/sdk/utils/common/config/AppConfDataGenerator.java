/*
 * Builds GPCAppConfData records from three kinds of input and writes them back out as JSON for
 * storage. One create overload takes an external config object and another takes an HTTP response
 * whose x-gpc-meta header carries semicolon-separated metadata. Both hand that metadata text to
 * parseXData, which fills in the protocol, id, update time, source, node, server time and client
 * IP. toJson and create(String) round-trip only the stored subset of fields, so node, server time,
 * client IP and the local-config flag are absent from a record restored from JSON.
 */
package com.garbelix.sdk.utils.common.config;

import android.content.Context;
import android.text.TextUtils;

import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.bean.GPCEasternStandardTime;
import com.garbelix.sdk.bean.GPCExternalAppConfig;
import com.garbelix.sdk.service.appconf.GPCAppConfData;
import com.garbelix.sdk.service.network.http.response.HTTPResponseLowerCaseHeaders;
import com.garbelix.util.LogUtils;
import com.garbelix.util.collection.Arrays;
import com.garbelix.util.network.IPUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfDataGenerator {
    private static final String TAG = "AppConfDataGenerator";
    /**
     * Read only by create(String); the other create overloads build their records with the context
     * passed to them.
     */
    protected Context context;
    protected static final String STORAGE_VERSION = "1";

    public AppConfDataGenerator(Context context) {
        this.context = context;
    }


    /**
     * Any JSONException yields an empty string rather than partial JSON. A null source is left
     * out, and create(String) later reads that back as UNKNOWN.
     */
    public static String toJson(GPCAppConfData appConfData) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", appConfData.getId());
            jsonObject.put("updateAt", appConfData.getUpdateAt());
            jsonObject.put("rawString", appConfData.getRawString());
            jsonObject.put("protocolNumber", appConfData.getProtocolNumber());
            if (appConfData.getSource() != null) {
                jsonObject.put("source", appConfData.getSource().name());
            }
            jsonObject.put("localTimestamp", appConfData.getLocalTimestamp());
            jsonObject.put("_version", AppConfDataGenerator.STORAGE_VERSION);
            jsonObject.put("_configType", appConfData.getConfigType());
        } catch (JSONException e) {
            LogUtils.e(TAG, "", e);
            return "";
        }
        return jsonObject.toString();
    }

    /**
     * The local timestamp is the creation time, not a server value. A metadata parse failure is
     * logged, and the record is still returned with whatever fields were set before the failure.
     * Config type follows conf type: 0 maps to 1 and any other value maps to 2.
     */
    public GPCAppConfData create(Context context, GPCExternalAppConfig conf) {
        GPCAppConfData appConfData = new GPCAppConfData(context);
        appConfData.setLocalConfig(conf.isLocalConfig());
        appConfData.setRawString(conf.getRaw());
        appConfData.setLocalTimestamp(System.currentTimeMillis());

        try {
            parseXData(appConfData, conf.getXData());
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }

        if (conf.getType() == 0) {
            appConfData.setConfigType(1);
        } else {
            appConfData.setConfigType(2);
        }
        return appConfData;
    }

    /**
     * Expects at least three semicolon segments: comma-separated metadata, a key=value server time
     * in seconds, and a key=value client address number. For example, "a,7,b,21,n;t=100;c=42" sets
     * protocol "a", id 7, update time "b", source REMOTE and node "n", builds the time from 100
     * seconds and sets the IP to IPUtils.longToIP(42). A missing segment or non-numeric field
     * throws out of this method, so callers wrap it.
     */
    public void parseXData(GPCAppConfData appConfData, String xdata) {
        if (TextUtils.isEmpty(xdata)) {
            return;
        }

        String[] _xData = xdata.split(";");

        if (Arrays.isValid(_xData)) {
            String metaXData = _xData[0];

            // 协议号,配置ID,更新时间,来源,节点
            String[] metas = metaXData.split(",");
            if (Arrays.isValid(metas)) {
                appConfData.setProtocolNumber(metas[0]);
                appConfData.setId(Integer.parseInt(metas[1]));
                appConfData.setUpdateAt(metas[2]);

                String source = metas[3];

                // Codes other than the three listed map to UNKNOWN, so an unexpected source value
                // does not stop parsing.
                if (source.equals("21")) {
                    appConfData.setSource(GPCSDKConstant.GPCAppSource.REMOTE);
                } else if (source.equals("11")) {
                    appConfData.setSource(GPCSDKConstant.GPCAppSource.LOCAL);
                } else if (source.equals("12")) {
                    appConfData.setSource(GPCSDKConstant.GPCAppSource.RESCUE);
                } else {
                    appConfData.setSource(GPCSDKConstant.GPCAppSource.UNKNOWN);
                }

                appConfData.setNode(metas[4]);
            }

            String serviceTimeData = _xData[1];
            String[] serviceTime = serviceTimeData.split("=");
            LogUtils.d(TAG, "serviceTime:" + serviceTime[1]);
            GPCEasternStandardTime thatTime = new GPCEasternStandardTime();
            thatTime.initWithTimestampOfSecond(Long.parseLong(serviceTime[1]));

            appConfData.setTime(thatTime);

            String clientInfo = _xData[2];
            String[] clientMeta = clientInfo.split("=");
            LogUtils.d(TAG, "clientInfo[1]:" + clientMeta[1]);
            // Starts empty so that a non-numeric address still leaves the record with an empty
            // client IP instead of throwing.
            String ip = "";
            try {
                ip = IPUtils.longToIP(Long.parseLong(clientMeta[1]));
                LogUtils.d(TAG, "ip:" + ip);
            } catch (Exception e) {
                // 解析失败时IP保持为空
            }
            appConfData.setClientIP(ip);
        }
    }

    /**
     * Records from the network are never local. Unlike the external-config overload, this one
     * leaves config type unset. An empty header list makes get(0) throw, which is caught and
     * logged like a parse failure.
     */
    public GPCAppConfData create(Context context, HTTPResponseLowerCaseHeaders headers, String data) {
        GPCAppConfData appConfData = new GPCAppConfData(context);
        appConfData.setLocalConfig(false);
        appConfData.setRawString(data);
        appConfData.setLocalTimestamp(System.currentTimeMillis());

        List<String> xdatas = headers.getHeadersWithLowerCaseKey("x-gpc-meta");
        try {
            String xdata = xdatas.get(0);
            parseXData(appConfData, xdata);
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }

        return appConfData;
    }

    /**
     * Returns null for empty input or malformed JSON. Every key is optional, and a missing key
     * leaves that field at the record's default.
     */
    public GPCAppConfData create(String jsonData) {
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(jsonData);
            GPCAppConfData appConfData = new GPCAppConfData(context);
            if (!object.isNull("id")) {
                appConfData.setId(object.getInt("id"));
            }
            if (!object.isNull("updateAt")) {
                appConfData.setUpdateAt(object.getString("updateAt"));
            }
            if (!object.isNull("rawString")) {
                appConfData.setRawString(object.getString("rawString"));
            }
            if (!object.isNull("protocolNumber")) {
                appConfData.setProtocolNumber(object.getString("protocolNumber"));
            }

            if (!object.isNull("source")) {
                appConfData.setSource(GPCSDKConstant.GPCAppSource.valueOf(object.getString("source")));
            } else {
                appConfData.setSource(GPCSDKConstant.GPCAppSource.UNKNOWN);
            }
            if (!object.isNull("localTimestamp")) {
                appConfData.setLocalTimestamp(object.getLong("localTimestamp"));
            }
            if (!object.isNull("_configType")) {
                appConfData.setConfigType(object.getInt("_configType"));
            }
            return appConfData;
        } catch (JSONException e) {
            LogUtils.e(TAG, "", e);
        }
        return null;
    }
}
