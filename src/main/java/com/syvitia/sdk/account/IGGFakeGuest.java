/*
 * Builds a guest identifier from a checked domain and subject. The readable form joins domain,
 * subject, the SDK device register id and the current time in milliseconds with dots, and
 * getIdentifier caches the lowercase MD5 hex of the first such text; setIdentifier only logs a
 * warning.
 */
package com.syvitia.sdk.account;

import android.util.Log;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.util.MD5;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IGGFakeGuest extends IGGGuest {

    protected String domain;
    protected String subject;
    public final static String TAG = "IGGFakeGuest";

    public static IGGFakeGuest quickCreate(String domain, String subject) throws Exception {
        return new IGGFakeGuest(domain, subject);
    }

    /**
     * Either setter throws on a value that breaks its format, so no object is built with an
     * invalid domain or subject.
     */
    public IGGFakeGuest(String domain, String subject) throws Exception {
        this.setDomain(domain);
        this.setSubject(subject);
    }

    public void setDomain(String domain) throws Exception {
        // Two to five letters, a dot, then letters, digits or hyphens, in any case, e.g. ab.game-1
        // passes and a.game fails on its one-letter start.
        String pattern = "^[a-z]{2,5}\\.[a-z0-9\\-]+$";
        Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = r.matcher(domain);
        if (m.find()) {
            this.domain = domain;
        } else {
            throw new Exception("Invalid domain with wrong format");
        }
    }

    public void setSubject(String subject) throws Exception {
        // Letters, digits and hyphens only; an empty subject fails.
        String pattern = "^[a-z0-9\\-]+$";
        Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = r.matcher(subject);
        if (m.find()) {
            this.subject = subject;
        } else {
            throw new Exception("Invalid subject with wrong format");
        }
    }

    public String getDomain() {
        return this.domain;
    }

    public String getSubject() {
        return this.subject;
    }

    @Override
    public String getIdentifier() throws Exception {
        // The timestamp makes every readable text differ, so the hash is taken once and kept;
        // later calls on this object return the same identifier.
        if (this.cachedIdentifier == null) {
            String src = this.getReadableIdentifier();
            if (src == null) {
                throw new Exception("IGGSDK.sharedInstance().getDeviceRegisterId() return NULL");
            }
            Log.i(IGGFakeGuest.TAG, "Source of identifier is: " + src);
            cachedIdentifier = new MD5().getMD5ofStr(src).toLowerCase(Locale.US);
        }
        return cachedIdentifier;
    }

    @Override
    public void setIdentifier(String uniqueid) throws Exception {
        Log.w(IGGFakeGuest.TAG, "setIdentifier is not supported in IGGFreshFakeGuest");
    }

    @Override
    public String getReadableIdentifier() {
        String id = IGGSDK.sharedInstance().getDeviceRegisterId();
        // A null register id appears as the text null, e.g. ab.game.player-1.null followed by a
        // dot and the milliseconds.
        return String.format("%s.%s.%s.%s", this.domain, this.subject, id,
                System.currentTimeMillis());
    }

}
