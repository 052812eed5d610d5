/*
 * Message2 subclass for SYNC_END; it defines no payload fields, so for WIRELESS it hands json back
 * unchanged and for any other protocol it returns null.
 */
package com.fendevio.protocol;

import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;

/**
 * SYNC_END message, closing a synchronization sequence. It has no payload fields.
 **/
public class SyncEnd extends Message2 {

    public SyncEnd() {
        // Creates a new SYNC_END message with delivery 0.
        super(MessageType.SYNC_END, 0);
    }

    public SyncEnd(int packetId, int objectId) {
        super(packetId, objectId);
    }

    public SyncEnd(byte[] raw, int offset, int size) {
        super(raw, offset, size);
    }

    @Override
    protected final JsonObject addPayloadFields(final JsonObject json, final Protocol protocol) {

        final JsonObject subset;

        if (protocol == Protocol.WIRELESS) {

            subset = json;

        } else {
            subset = null;
        }

        return subset;
    }

}
