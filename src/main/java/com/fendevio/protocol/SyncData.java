/*
 * Message2 subclass for SYNC_DATA, whose payload is an opaque block of bytes; for the WIRELESS
 * protocol it adds that block to the JSON view as an encoded string, and for any other protocol it
 * returns null.
 */
package com.fendevio.protocol;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.SessionHint;

/**
 * SYNC_DATA message; its payload is raw synchronization data.
 **/
@SessionHint(enabled = true)
public class SyncData extends Message2 {

    public SyncData() {
        super(MessageType.SYNC_DATA, 0);
    }

    public SyncData(int packetId, int objectId) {
        super(packetId, objectId);
    }

    public SyncData(byte[] raw, int offset, int size) {
        super(raw, offset, size);
    }

    @Override
    protected final JsonObject addPayloadFields(final JsonObject json, final Protocol protocol) {

        final JsonObject subset;

        if (protocol == Protocol.WIRELESS) {
            // Only delivery 0, the value the no-argument constructor uses, is rendered, and an
            // empty payload adds no data key.
            if (this.getDelivery() == 0) {
                final int len = this.getPayloadLength();
                if (len > 0) {
                    json.put("data", ByteUtils.toEncodedString(this.data, this.headerEnd() + 0, len), null);
                }
            }
            subset = json;
        } else {
            subset = null;
        }

        return subset;
    }
}
