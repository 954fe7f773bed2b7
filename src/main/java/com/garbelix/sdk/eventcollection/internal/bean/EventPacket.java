package com.garbelix.sdk.eventcollection.internal.bean;

import com.garbelix.sdk.eventcollection.internal.packet.EventPacketContext;
import com.garbelix.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event packed with its context (the game, user, device and session it belongs to), as one
 * record of the stream. Subclasses tell the packet format's version, the key the event's value goes
 * under, and how many events and bytes the packet counts for the stream's limits.
 */
public abstract class EventPacket {
    private static final String TAG = "EventPacket";

    /**
     * All fields are final, and stringify reads them without changing them, so the same packet
     * always gives the same text.
     */
    protected final EventPacketContext context;
    protected final RawEvent rawEvent;
    protected final String compositeEvent;
    protected final int actionSeq;
    protected final String appVersion;
    protected final String eventGamePage;

    /**
     * @param compositeEvent the event's value, a JSON object's text
     * @param actionSeq      the event's number in its client, from 1
     * @param appVersion     the version name of the app that sends the event
     * @param eventGamePage  where in the game the event happened; null or "" when not known
     */
    public EventPacket(EventPacketContext context, RawEvent rawEvent, String compositeEvent, int actionSeq,
                       String appVersion, String eventGamePage) {
        this.context = context;
        this.rawEvent = rawEvent;
        this.compositeEvent = compositeEvent;
        this.actionSeq = actionSeq;
        this.appVersion = appVersion;
        this.eventGamePage = eventGamePage;
    }

    public abstract String getVersion();

    public abstract String getValueKeyName();

    public abstract int getCount();

    public abstract int getLength();

    /**
     * The record's text: a JSON object. A null text field is sent as "", and a value that is not a
     * JSON object's text is sent as a string.
     */
    public String stringify() {
        JSONObject json = new JSONObject();
        try {
            json.put("v", getVersion());
            json.put("event", text(rawEvent.getName()));
            // "ts" and "seq" go as numbers and every other context field as text, so a missing id
            // becomes "" rather than being left out.
            json.put("ts", rawEvent.getTimestamp());
            json.put("seq", actionSeq);
            json.put("escalation", rawEvent.getEscalation().name());
            json.put("importance", rawEvent.getImportance().name());
            json.put("game_id", text(context.getGameId()));
            json.put("user_id", text(context.getUserId()));
            json.put("uiid", text(context.getUiid()));
            json.put("udid", text(context.getUdid()));
            json.put("adid", text(context.getAdid()));
            json.put("oaid", text(context.getOaid()));
            json.put("session_id", text(context.getSessionId()));
            json.put("lifecycle_id", text(context.getLifecycleId()));
            json.put("app_version", text(appVersion));
            json.put("game_page", text(eventGamePage));
            // The subclass's key is put last. If it matches one of the keys above, the value
            // replaces that field.
            json.put(getValueKeyName(), value());
        } catch (JSONException e) {
            LogUtils.e(TAG, "", e);
        }
        return json.toString();
    }

    private Object value() {
        // '{"a":1}' goes as a nested object and "abc" as the string "abc". A null value makes the
        // constructor throw, so it goes as "".
        try {
            return new JSONObject(compositeEvent);
        } catch (Exception e) {
            return text(compositeEvent);
        }
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
