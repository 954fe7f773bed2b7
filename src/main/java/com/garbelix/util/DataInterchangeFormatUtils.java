package com.garbelix.util;

import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

public class DataInterchangeFormatUtils {

    /**
     * The value of a top-level key as a string (a nested object or array comes back as its JSON
     * text). An absent key gives ""; input that is empty or not a JSON object throws.
     */
    public static String getValueByKeyFromJson(String json, String key) throws JSONException {
        // Null and empty input fail with the same checked JSONException as malformed input.
        if (TextUtils.isEmpty(json)) {
            throw new JSONException("empty json");
        }
        // Numbers and booleans come back as their text, e.g. 1 gives "1".
        return new JSONObject(json).optString(key);
    }

    /**
     * The text of the first element named key. An absent element gives ""; input that is not
     * XML throws.
     */
    public static String getValueByKeyFromXml(String xml, String key) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Null is turned into empty input, because StringReader would throw NullPointerException
        // on it.
        parser.setInput(new StringReader(xml == null ? "" : xml));
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Elements are matched at any depth, and the first one in document order wins. key
            // must not be null.
            if (eventType == XmlPullParser.START_TAG && key.equals(parser.getName())) {
                // nextText throws when the element holds child elements rather than only text.
                return parser.nextText();
            }
            eventType = parser.next();
        }
        return "";
    }
}
