/*
 * Turns a GPCAppConfData into a GPCPrimaryAppConfig by copying its plain fields and parsing its
 * raw text for maintenance, announcements, inform type and rating. The raw text is also searched
 * for an encrypted value under the key "_", which is decrypted with the held context into a
 * metadata string. Game flags are read from that decrypted string, not from the raw text. Each
 * generator parses the raw JSON separately and handles its own errors, so one bad section leaves
 * the others intact.
 */
package com.garbelix.sdk.utils.common.config;

import android.content.Context;
import android.text.TextUtils;

import com.garbelix.sdk.bean.GPCEasternStandardTime;
import com.garbelix.sdk.bean.GPCGameAnnouncements;
import com.garbelix.sdk.bean.GPCGameMaintenance;
import com.garbelix.sdk.bean.GPCPrimaryAppConfig;
import com.garbelix.sdk.bean.GPCTimePeriod;
import com.garbelix.sdk.service.appconf.GPCAppConfData;
import com.garbelix.sdk.utils.common.GPCServerListDecryptUtil;
import com.garbelix.util.DataInterchangeFormatUtils;
import com.garbelix.util.LogUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 主配置生成者。
 * 从 {@link GPCAppConfData}转化为{@link GPCPrimaryAppConfig}。
 */
public class PrimaryAppConfigGenerator {

    private static final String TAG = "PrimaryAppConfigGenerat";
    /**
     * Source record, set once in the constructor and read by createPrimaryAppConfig.
     */
    private GPCAppConfData appConfData;
    /**
     * Passed to the decryptor on both the JSON and the XML metadata path.
     */
    private Context context;

    public PrimaryAppConfigGenerator(Context context, GPCAppConfData appConfData) {
        this.appConfData = appConfData;
        this.context = context;
    }

    /**
     * 使用appConfData对象生成GPCPrimaryAppConfig对象。
     *
     * @return GPCPrimaryAppConfig实例
     */
    public GPCPrimaryAppConfig createPrimaryAppConfig() {
        GPCPrimaryAppConfig primaryAppConfig = new GPCPrimaryAppConfig();

        primaryAppConfig.setId(appConfData.getId());
        primaryAppConfig.setClientIP(appConfData.getClientIP());
        primaryAppConfig.setLocalConfig(appConfData.isLocalConfig());
        primaryAppConfig.setNode(appConfData.getNode());
        primaryAppConfig.setProtocolNumber(appConfData.getProtocolNumber());
        primaryAppConfig.setRawString(appConfData.getRawString());
        primaryAppConfig.setSource(appConfData.getSource());
        primaryAppConfig.setUpdateAt(appConfData.getUpdateAt());

        // Stays empty when the raw text is empty or decryption throws; generateGameFlags then
        // returns null.
        String metaData = "";
        try {
            if (!TextUtils.isEmpty(appConfData.getRawString())) {
                metaData = decryptMetaData(appConfData.getRawString());
                LogUtils.d(TAG, "metaData:" + metaData);
            } else {
                LogUtils.w(TAG, "rawString is null");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "parse metadata error.", e);
        }

        primaryAppConfig.setMetaData(metaData);

        // Whenever raw text is present, the server time parsed from the response metadata is
        // attached to the maintenance result.
        primaryAppConfig.setMaintenance(generateGameMaintenance(appConfData.getRawString(),
                appConfData.getTime()));

        primaryAppConfig.setAnnouncements(generateGameAnnouncements(appConfData.getRawString()));

        // use metaData field
        primaryAppConfig.setGameFlags(generateGameFlags(metaData));

        primaryAppConfig.setInformType(generateInformType(appConfData.getRawString()));
        primaryAppConfig.setAppRatingStatus(generateAppRatingStatus(appConfData.getRawString()));

        return primaryAppConfig;
    }


    /**
     * Tries JSON first and falls back to XML only on JSONException. An IO or XML error from the
     * fallback propagates, and createPrimaryAppConfig catches it.
     */
    public String decryptMetaData(String rawString) throws IOException, XmlPullParserException {
        String metaData;
        try {
            metaData = decryptMetaDataFromJson(rawString);
            LogUtils.d(TAG, "metaData(from json):" + metaData);
        } catch (JSONException e) {
            LogUtils.e(TAG, "parse metadata error.", e);
            metaData = decryptMetaDataFromXml(rawString);
            LogUtils.d(TAG, "metaData(from xml):" + metaData);
        }
        return metaData;
    }

    /**
     * An absent or empty "_" value returns an empty string without calling the decryptor.
     */
    public String decryptMetaDataFromJson(String rawString) throws JSONException {
        String encryptValue = DataInterchangeFormatUtils.getValueByKeyFromJson(rawString, "_");
        if (TextUtils.isEmpty(encryptValue)) {
            return "";
        }
        String decryptValue = new GPCServerListDecryptUtil().decrypt(context, encryptValue);
        return decryptValue;
    }

    /**
     * Unlike the JSON path, this passes the value to the decryptor without an emptiness check.
     */
    public String decryptMetaDataFromXml(String rawString) throws IOException, XmlPullParserException {
        String encryptValue = DataInterchangeFormatUtils.getValueByKeyFromXml(rawString, "_");
        String decryptValue = new GPCServerListDecryptUtil().decrypt(context, encryptValue);
        return decryptValue;
    }

    /**
     * Returns null for empty raw text, a missing Messages object or any JSON error. When Messages
     * exists but has no content, the announcement built from Messages is still returned, without
     * the update, mandatory update or login setters applied.
     */
    public GPCGameAnnouncements generateGameAnnouncements(String rawString) {
        if (TextUtils.isEmpty(rawString)) {
            LogUtils.w(TAG, "Appconf data is null.");
            return null;
        }
        try {
            JSONObject json = new JSONObject(rawString);
            if (!json.isNull("Messages")) {
                JSONObject messages = json.getJSONObject("Messages");
                GPCGameAnnouncements announcement = new GPCGameAnnouncements(messages);
                if (!messages.isNull("content")) {
                    JSONObject content = messages.getJSONObject("content");
                    if (!content.isNull("update")) {
                        announcement.setUpdate(content.getString("update"));
                    }
                    if (!content.isNull("forceUpdate")) {
                        announcement.setMandatoryUpdate(content.getString("forceUpdate"));
                    }
                    if (!content.isNull("login")) {
                        announcement.setOnLogin(content.getString("login"));
                    }
                } else {
                    LogUtils.w(TAG, "Json Messages.content struct is null.");
                }
                return announcement;
            } else {
                LogUtils.w(TAG, "Json Update struct is null.");
                return null;
            }
        } catch (JSONException e) {
            LogUtils.w(TAG, "", e);
            return null;
        }
    }

    /**
     * createPrimaryAppConfig passes the decrypted metadata here. It must hold a flags object with
     * an integer game, so {"flags":{"game":3}} gives 3. A missing key or non-JSON input is logged
     * and returns null.
     */
    public Integer generateGameFlags(String rawString) {
        if (TextUtils.isEmpty(rawString)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(rawString);
            Integer gameFlag = json.getJSONObject("flags").getInt("game");
            LogUtils.i(TAG, "gameFlags:" + gameFlag);
            return gameFlag;
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            return null;
        }
    }

    /**
     * Returns null only for empty raw text. Otherwise it returns an object even after a JSON
     * error, carrying the fields set before the error plus the server time.
     */
    public GPCGameMaintenance generateGameMaintenance(String rawString, GPCEasternStandardTime that) {
        if (TextUtils.isEmpty(rawString)) {
            LogUtils.w(TAG, "Appconf data is null.");
            return null;
        }
        GPCGameMaintenance maintenance = new GPCGameMaintenance();
        try {
            JSONObject json = new JSONObject(rawString);

            // Messages.content supplies the title and message first.
            if (!json.isNull("Messages")) {
                JSONObject messages = json.getJSONObject("Messages");
                if (!messages.isNull("content")) {
                    JSONObject content = messages.getJSONObject("content");
                    if (!content.isNull("maintain_title")) {
                        maintenance.setTitle(content.getString("maintain_title"));
                    }
                    if (!content.isNull("maintain")) {
                        maintenance.setMessage(content.getString("maintain"));
                    }
                }
            }

            if (!json.isNull("Update")) {
                JSONObject update = json.getJSONObject("Update");
                // Update.title and Update.message only fill fields that are still empty, so
                // maintain_title "A" alongside Update.title "B" keeps "A".
                if (TextUtils.isEmpty(maintenance.getTitle()) && !update.isNull("title")) {
                    maintenance.setTitle(update.getString("title"));
                }
                if (TextUtils.isEmpty(maintenance.getMessage()) && !update.isNull("message")) {
                    maintenance.setMessage(update.getString("message"));
                }
                if (!update.isNull("bundleURL")) {
                    maintenance.setBundleURL(update.getString("bundleURL"));
                }
                // State and period come only from Update.isMaintain; without it, both stay unset.
                if (!update.isNull("isMaintain")) {
                    JSONObject obj = update.getJSONObject("isMaintain");
                    if (!obj.isNull("state")) {
                        maintenance.setState(obj.getString("state"));
                    }
                    GPCTimePeriod timePeriod = generatePeriodTime(obj);
                    maintenance.setPeriod(timePeriod);
                } else {
                    LogUtils.e(TAG, "Json isMaintain struct is null.");
                }
            } else {
                LogUtils.e(TAG, "Json Update struct is null.");
            }
        } catch (JSONException e) {
            LogUtils.w(TAG, "", e);
        }
        maintenance.setServerTime(that);
        LogUtils.d(TAG, maintenance.toString());
        return maintenance;
    }

    /**
     * Reads offset, startAt and endAt from the isMaintain object and converts the two times to
     * second-based timestamps. A JSON error partway through keeps whichever end was already set.
     */
    public static GPCTimePeriod generatePeriodTime(JSONObject json) {
        GPCTimePeriod period = new GPCTimePeriod();

        try {
            String offsetStr = "";
            if (!json.isNull("offset")) {
                offsetStr = json.getString("offset");
            }

            // A missing or empty offset defaults to -05:00.
            if (TextUtils.isEmpty(offsetStr)) {
                LogUtils.w(TAG, "Json offset data is null, using default.");
                offsetStr = "-05:00";
            }

            TimeZone timeZone = null;
            try {
                // The offset is appended to GMT, so "+08:00" becomes the zone ID GMT+08:00.
                timeZone = TimeZone.getTimeZone("GMT" + offsetStr);
            } catch (Exception e) {
                LogUtils.e(TAG, "", e);
            }

            if (timeZone == null) {
                LogUtils.d(TAG, "Json offset data is illegal, using default.");
                timeZone = TimeZone.getTimeZone("GMT-05:00");
            }

            // Times are read as wall-clock values in that zone using the shared format without
            // seconds. Locale.US keeps parsing independent of the device language.
            SimpleDateFormat sdf = new SimpleDateFormat(GPCEasternStandardTime.Companion.getFORMAT_WITHOUT_SECOND(), Locale.US);
            sdf.setTimeZone(timeZone);
            String offsetTimeStr = "";
            if (!json.isNull("startAt")) {
                offsetTimeStr = json.getString("startAt");
            }
            if (!TextUtils.isEmpty(offsetTimeStr)) {
                try {
                    // With offset -05:00, a start of 10:00 wall time parses to 15:00 UTC. Dividing
                    // the epoch milliseconds by 1000 drops any sub-second part. A ParseException
                    // leaves startAt unset, but endAt is still attempted.
                    Date newDate = sdf.parse(offsetTimeStr);
                    GPCEasternStandardTime that = new GPCEasternStandardTime();
                    // 毫秒转换为秒
                    that.initWithTimestampOfSecond(newDate.getTime() / 1000);
                    period.setStartAt(that);
                } catch (ParseException e) {
                    LogUtils.e(TAG, "", e);
                }
            }
            // Reset so that a missing endAt is not parsed from the start text still held in this
            // variable.
            offsetTimeStr = "";
            if (!json.isNull("endAt")) {
                offsetTimeStr = json.getString("endAt");
            }
            if (!TextUtils.isEmpty(offsetTimeStr)) {
                try {
                    Date newDate = sdf.parse(offsetTimeStr);
                    GPCEasternStandardTime that = new GPCEasternStandardTime();
                    that.initWithTimestampOfSecond(newDate.getTime() / 1000);
                    period.setEndAt(that);
                } catch (ParseException e) {
                    LogUtils.e(TAG, "", e);
                }
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "", e);
        }
        return period;
    }

    /**
     * Returns null for empty raw text. Returns an empty string when InformedConsent is absent or
     * any error occurs, including a missing mode key. Otherwise returns the mode string.
     */
    public String generateInformType(String rawString) {
        if (TextUtils.isEmpty(rawString)) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(rawString);

            if (!json.isNull("InformedConsent")) {
                JSONObject informedObj = json.getJSONObject("InformedConsent");
                String modeValue = informedObj.getString("mode");
                LogUtils.i(TAG, "informType:" + modeValue);
                return modeValue;
            } else {
                return "";
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            return "";
        }
    }

    /**
     * Always returns a string, which is empty unless Misc.rating is present and readable as an
     * int; a rating of 2 becomes "2".
     */
    public String generateAppRatingStatus(String rawString) {
        if (TextUtils.isEmpty(rawString)) {
            return "";
        }

        String appRatingStatus = "";
        try {
            JSONObject json = new JSONObject(rawString);

            if (!json.isNull("Misc")) {
                JSONObject miscObj = json.getJSONObject("Misc");
                int modeValue = miscObj.getInt("rating");
                appRatingStatus = "" + modeValue;
                LogUtils.i(TAG, "modeValue:" + modeValue);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
        return appRatingStatus;
    }

}
