/*
 * Holds one loaded app config together with facts about where and when it came from. Whatever
 * loads the config fills these fields through the setters. The object then turns into the config
 * objects the rest of the code uses. createAppConfig copies only the raw text and the local flag.
 * createPrimaryAppConfig passes the whole object, with its context, to PrimaryAppConfigGenerator.
 * configType tells which of the two fits: it starts at 2, and isPrimaryAppConfig is true only for
 * 1.
 */
package com.garbelix.sdk.service.appconf;

import android.content.Context;

import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.bean.GPCAppConfig;
import com.garbelix.sdk.bean.GPCEasternStandardTime;
import com.garbelix.sdk.bean.GPCPrimaryAppConfig;
import com.garbelix.sdk.utils.common.config.PrimaryAppConfigGenerator;

/**
 * An app config as loaded: its raw text, the meta data the server sent with it (x-gpc-meta) and
 * where it came from; type 1 is a primary config, 2 a plain one.
 */
public class GPCAppConfData {

    /**
     * Used only to hand on to PrimaryAppConfigGenerator.
     */
    private final Context context;
    private int id;
    private String updateAt;
    private String rawString;
    private String protocolNumber;
    private GPCSDKConstant.GPCAppSource source;
    private String node;
    private GPCEasternStandardTime time;
    private String clientIP;
    private long localTimestamp;
    /**
     * Defaults to 2, so an object whose type is never set reads as a plain config.
     */
    private int configType = 2;
    private boolean localConfig;

    public GPCAppConfData(Context context) {
        this.context = context;
    }

    /**
     * Any value other than 1, including the default 2, counts as not primary.
     */
    public boolean isPrimaryAppConfig() {
        return configType == 1;
    }

    /**
     * Builds a new GPCAppConfig on each call. Meta fields such as node, time, clientIP and
     * protocolNumber are not carried into it.
     */
    public GPCAppConfig createAppConfig() {
        GPCAppConfig appConfig = new GPCAppConfig();
        appConfig.setRawString(rawString);
        appConfig.setLocalConfig(localConfig);
        return appConfig;
    }

    public GPCPrimaryAppConfig createPrimaryAppConfig() {
        // A new generator is built for each call and reads every field of this object.
        return new PrimaryAppConfigGenerator(context, this).createPrimaryAppConfig();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(String updateAt) {
        this.updateAt = updateAt;
    }

    public String getRawString() {
        return rawString;
    }

    public void setRawString(String rawString) {
        this.rawString = rawString;
    }

    public String getProtocolNumber() {
        return protocolNumber;
    }

    public void setProtocolNumber(String protocolNumber) {
        this.protocolNumber = protocolNumber;
    }

    public GPCSDKConstant.GPCAppSource getSource() {
        return source;
    }

    public void setSource(GPCSDKConstant.GPCAppSource source) {
        this.source = source;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    /**
     * The server's time when it sent the config.
     */
    public GPCEasternStandardTime getTime() {
        return time;
    }

    public void setTime(GPCEasternStandardTime time) {
        this.time = time;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    /**
     * When this device received (or stored) the config, in ms.
     */
    public long getLocalTimestamp() {
        return localTimestamp;
    }

    public void setLocalTimestamp(long localTimestamp) {
        this.localTimestamp = localTimestamp;
    }

    public int getConfigType() {
        return configType;
    }

    public void setConfigType(int configType) {
        this.configType = configType;
    }

    public boolean isLocalConfig() {
        return localConfig;
    }

    public void setLocalConfig(boolean localConfig) {
        this.localConfig = localConfig;
    }

    @Override
    public String toString() {
        // The raw text, clientIP and localTimestamp are left out, so the output stays short even
        // for a large config.
        return "GPCAppConfData{id=" + id + ", updateAt='" + updateAt + "', protocolNumber='" + protocolNumber
                + "', source=" + source + ", node='" + node + "', time=" + time + ", configType=" + configType
                + ", localConfig=" + localConfig + "}";
    }
}
