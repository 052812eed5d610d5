package com.fendevio.protocol;

import unnamed.Message2;
import unnamed.MessageType;

/**
 * NULL message: type 0, no payload; stands for "nothing to send or answer".
 **/
public class NullMessage extends Message2 {

    public static final NullMessage INSTANCE = new NullMessage();

    public NullMessage() {
        super(MessageType.NULL, 0);
    }

    public NullMessage(int type, int delivery) {
        super(type, delivery);
    }

    public NullMessage(byte[] raw, int offset, int size) {
        super(raw, offset, size);
    }
}
