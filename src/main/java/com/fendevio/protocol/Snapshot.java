/*
 * Defines a snapshot message whose JSON form depends on protocol and delivery, with a shared
 * default instance.
 */
package com.fendevio.protocol;

import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;

/**
 * <p>Snapshot message.</p>
 */
public class Snapshot extends Message2 {

	// implemented generic behaviour


	@Override
	protected final JsonObject addPayloadFields(JsonObject message, Protocol protocol) {
		// WIRELESS returns the message unchanged, WEB with delivery 0 adds seqID 0 and a type
		// field, and every other case returns null.
		if (protocol != Protocol.WIRELESS) {
			if (protocol == Protocol.WEB && getDelivery() == 0) {
				message.put("seqID", 0);
				message.put("type", 0, "Snapshot");
			} else {
				message = null;
			}
		}
		return message;
	}


	// implements Message constructors


	public Snapshot() { super(MessageType.SNAPSHOT, 0); }

	public Snapshot(int sessionID, int sequenceNumber) { super(sessionID, sequenceNumber); }

	public Snapshot(byte[] data, int startOffset, int length) { super(data, startOffset, length); }


	/**
	 * Shared snapshot instance.
	 */
	public static final Snapshot DEFAULT = new Snapshot();
}
