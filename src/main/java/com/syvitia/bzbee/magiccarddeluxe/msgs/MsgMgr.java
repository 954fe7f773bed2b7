package com.syvitia.bzbee.magiccarddeluxe.msgs;

import android.util.Log;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

import org.cocos2dx.lib.GameEngine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The message channel between the engine and the Java side. A handler binds a message id to one of
 * its methods by name; the engine's messages come in through dispatchMessage and go to the bound
 * method; sendMessage writes a message and hands it to the engine.
 */
public class MsgMgr {
    private static final String TAG = "MsgMgr";

    private static MsgMgr s_Instance;

    private static final class Binding {
        final IMsgHandler handler;
        final Method method;

        Binding(IMsgHandler handler, Method method) {
            this.handler = handler;
            this.method = method;
        }
    }

    /**
     * Concurrent so that registering and dispatching may happen on different threads without extra
     * locking.
     */
    private final Map<Integer, Binding> m_Bindings = new ConcurrentHashMap<>();

    /**
     * Created lazily; synchronized so two threads cannot create two instances.
     */
    public static synchronized MsgMgr getInstance() {
        if (s_Instance == null) {
            s_Instance = new MsgMgr();
        }
        return s_Instance;
    }

    /**
     * Binds the id to the handler's public method {@code void methodName(int, RawDataInputStream)}.
     * A later binding of the same id replaces the earlier one; a method that is not there is logged
     * and leaves the id unbound.
     */
    public void registerMessage(int msgId, IMsgHandler handler, String methodName) {
        try {
            // getMethod finds only public methods, inherited ones included. A private method, or
            // one with other parameter types, counts as missing.
            Method method = handler.getClass().getMethod(methodName, int.class, RawDataInputStream.class);
            // Replaces any earlier binding of this id.
            m_Bindings.put(msgId, new Binding(handler, method));
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "registerMessage " + msgId + ": no method " + methodName + "(int, RawDataInputStream)");
        }
    }

    /**
     * A message from the engine: its bytes go to the method bound to its id. An id nothing is bound
     * to is logged and dropped (false). What the method throws is thrown on.
     */
    public boolean dispatchMessage(int msgId, byte[] data) {
        Binding binding = m_Bindings.get(msgId);
        if (binding == null) {
            Log.w(TAG, "no handler for message " + msgId);
            return false;
        }
        try {
            // Each dispatch gets a fresh stream positioned at the start. Null data reads as an
            // empty message.
            binding.method.invoke(binding.handler, msgId, new RawDataInputStream(data));
        } catch (InvocationTargetException e) {
            // Unwrap the reflection wrapper so the caller sees the handler's own exception. A
            // checked exception is wrapped in IllegalStateException naming the id.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("message " + msgId, cause);
        } catch (IllegalAccessException e) {
            // Reflection refused the call; the message id is kept in the exception text.
            throw new IllegalStateException("message " + msgId, e);
        }
        return true;
    }

    /**
     * Runs on the caller's thread; SendingIO calls it from its worker thread. The fields are
     * written first, then the bytes go to the engine under the message's id.
     */
    public void sendMessage(MsgOutgoing msg) {
        RawDataOutputStream out = new RawDataOutputStream();
        msg.write(out);
        GameEngine.receive(msg.getMsgId(), out.toByteArray());
    }
}
