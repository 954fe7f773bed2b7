package com.syvitia.bzbee.magiccarddeluxe.msgs;

/**
 * A handler of the engine's messages. It binds each message id to one of its public methods
 * {@code void name(int msgId, RawDataInputStream in)} with MsgMgr.registerMessage.
 */
public abstract class IMsgHandler {
}
