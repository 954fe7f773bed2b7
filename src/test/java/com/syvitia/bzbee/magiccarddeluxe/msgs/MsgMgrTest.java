/*
 * Tests how MsgMgr dispatches messages by id. An id that has no binding returns false and sends
 * nothing to the engine. A payload too short for its handler's reads throws
 * BufferUnderflowException out of dispatchMessage. Binding an id again replaces the earlier
 * handler, while naming a method the handler lacks leaves the binding unchanged. Both tests start
 * the game first so MsgMgr has its bindings.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvitia.bzbee.magiccarddeluxe.GameTestSupport;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

import org.cocos2dx.lib.GameEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.BufferUnderflowException;

@RunWith(RobolectricTestRunner.class)
public class MsgMgrTest {

    @Test
    public void unboundIdsAreDroppedAndAShortMessageFailsTheEngineCall() throws Exception {
        GameTestSupport.start();
        // This count taken before dispatching lets the asserts show that neither a dropped message
        // nor a failed one sent anything to the engine.
        int received = GameEngine.received().size();

        assertFalse(MsgMgr.getInstance().dispatchMessage(19999, new byte[]{1, 2, 3}));
        assertEquals(received, GameEngine.received().size());

        // 10151 carries a string: a length of 9 bytes with only 2 behind it.
        byte[] broken = {9, 0, 0, 0, 'a', 'b'};
        try {
            // The first four bytes give the length 9, read low byte first, but only 'a' and 'b'
            // follow, so the string read runs past the end of the buffer.
            MsgMgr.getInstance().dispatchMessage(10151, broken);
            throw new AssertionError("a short message went through");
        } catch (BufferUnderflowException expected) {
            // The exception reaches the caller before the handler sends anything to the engine.
            assertEquals(received, GameEngine.received().size());
        }
    }

    @Test
    public void aHandlerBoundAgainTakesTheIdOver() throws Exception {
        GameTestSupport.start();
        Counter first = new Counter();
        Counter second = new Counter();
        MsgMgr.getInstance().registerMessage(19998, first, "onCount");
        MsgMgr.getInstance().registerMessage(19998, second, "onCount");
        // A method that is not there leaves the id as it was.
        MsgMgr.getInstance().registerMessage(19998, first, "onMissing");

        // The empty payload is enough because onCount reads nothing from the stream; dispatch
        // returns true once the id has a handler.
        assertTrue(MsgMgr.getInstance().dispatchMessage(19998, new byte[0]));
        assertEquals(0, first.count);
        assertEquals(1, second.count);
    }

    /**
     * registerMessage finds the handler by method name, so the class is public and onCount takes
     * the id and the stream.
     */
    public static class Counter extends IMsgHandler {
        int count;

        public void onCount(int msgId, RawDataInputStream in) {
            count++;
        }
    }
}
