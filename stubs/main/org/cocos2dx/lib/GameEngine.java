// Stand-in for the game's native engine (C++ on Cocos2d-x, over JNI): the values DataLayer reads, its end of MsgMgr.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The values are the engine's build settings (game id, version, platform, language...), by the
 * keys that DataLayer names; a host or a test may set others before the game starts. The messages
 * that the Java side sends to the engine are kept, oldest first.
 */
public class GameEngine {

    /** A message the engine received: its id and its bytes. */
    public static final class Message {
        public final int id;
        public final byte[] data;

        Message(int id, byte[] data) {
            this.id = id;
            this.data = data;
        }
    }

    private static final Map<Integer, String> sData = new ConcurrentHashMap<>();
    private static final List<Message> sReceived = new CopyOnWriteArrayList<>();

    static {
        sData.put(0, "10250101021");  // game id
        sData.put(1, "1");            // svn version
        sData.put(3, "1");            // device platform
        sData.put(5, "1.0.0");        // version name
        sData.put(7, "en_us");        // language
        sData.put(8, "0");            // channel
        sData.put(9, "1");            // environment
        sData.put(10, "0");           // crash dump off
    }

    /** The engine's value for the key; "" for a key it has no value for. */
    public static String getData(int key) {
        String value = sData.get(key);
        return value == null ? "" : value;
    }

    public static void setData(int key, String value) {
        sData.put(key, value);
    }

    /** A message from the Java side. */
    public static void receive(int msgId, byte[] data) {
        sReceived.add(new Message(msgId, data));
    }

    /** The messages received so far, oldest first. */
    public static List<Message> received() {
        return new ArrayList<>(sReceived);
    }
}
