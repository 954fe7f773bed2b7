/*
 * Carries a web app's launch data through an Intent extra to the web Activity. The public
 * constructor copies the headers and flattens the optional appearance into three fields. The
 * Parcel constructor restores the same seven fields. writeToParcel must write them in exactly the
 * order that constructor reads them, because Parcel values are read by position. No setter exists,
 * but getHeaders exposes the held map.
 */
package com.garbelix.webapp.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * What the web Activity shows (extra "data_wrapper"): the web app's name, its page and home page,
 * the headers its pages are loaded with, and its appearance.
 */
public class CommonWebDataWrapper implements Parcelable {
    private final String appName;
    private final String url;
    private final String homeUrl;
    /**
     * A HashMap rather than a Map because writeSerializable needs a Serializable value and the
     * Parcel constructor casts the value it reads back to HashMap.
     */
    private final HashMap<String, String> headers;
    private final int backBtnResourceId;
    private final int closeBtnResourceId;
    private final String headerBarBackgroundColor;

    public CommonWebDataWrapper(String appName, String url, String homeUrl, Map<String, String> headers,
                                WebAppAppearance appearance) {
        this.appName = appName;
        this.url = url;
        this.homeUrl = homeUrl;
        // Never null: BaseWebActivity.parseData treats a wrapper without headers as missing.
        this.headers = headers == null ? new HashMap<String, String>() : new HashMap<>(headers);
        // Without an appearance, both button ids are 0 and the colour is null, which are the
        // defaults that WebAppAppearance describes.
        this.backBtnResourceId = appearance == null ? 0 : appearance.getBackBtnResourceId();
        this.closeBtnResourceId = appearance == null ? 0 : appearance.getCloseBtnResourceId();
        this.headerBarBackgroundColor = appearance == null ? null : appearance.getHeaderBarBackgroundColor();
    }

    @SuppressWarnings("unchecked")
    protected CommonWebDataWrapper(Parcel in) {
        appName = in.readString();
        url = in.readString();
        homeUrl = in.readString();
        // Serializing and reading back yields a new HashMap, so the restored wrapper does not
        // share its headers with the one that was written.
        headers = (HashMap<String, String>) in.readSerializable();
        backBtnResourceId = in.readInt();
        closeBtnResourceId = in.readInt();
        // The read order must mirror writeToParcel: three strings, the headers, two ints, then one
        // string.
        headerBarBackgroundColor = in.readString();
    }

    public static final Creator<CommonWebDataWrapper> CREATOR = new Creator<CommonWebDataWrapper>() {
        @Override
        public CommonWebDataWrapper createFromParcel(Parcel in) {
            return new CommonWebDataWrapper(in);
        }

        @Override
        public CommonWebDataWrapper[] newArray(int size) {
            return new CommonWebDataWrapper[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appName);
        dest.writeString(url);
        dest.writeString(homeUrl);
        dest.writeSerializable(headers);
        dest.writeInt(backBtnResourceId);
        dest.writeInt(closeBtnResourceId);
        dest.writeString(headerBarBackgroundColor);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    public String getAppName() {
        return appName;
    }

    public String getUrl() {
        return url;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    /**
     * Returns the held map itself, so changes made through it change this wrapper.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getBackBtnResourceId() {
        return backBtnResourceId;
    }

    public int getCloseBtnResourceId() {
        return closeBtnResourceId;
    }

    public String getHeaderBarBackgroundColor() {
        return headerBarBackgroundColor;
    }

    @Override
    public String toString() {
        // The appearance fields are left out of this text.
        return "CommonWebDataWrapper{appName='" + appName + "', url='" + url + "', homeUrl='" + homeUrl
                + "', headers=" + headers + "}";
    }
}
