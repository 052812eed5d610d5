package com.fendevio.protocol;

import unnamed.MessageType;

/**
 * <p>Base class for ink messages describing shapes.</p>
 */
public abstract class ShapeMessage extends InkMessage {

	protected ShapeMessage(int sessionID, int sequenceNumber) {
		super(sessionID, sequenceNumber);
	}

	// the second argument is ignored
	protected ShapeMessage(MessageType typeID, int data3) {
		super(typeID, 0);
	}

	protected ShapeMessage(byte[] data, int startOffset, int length) {
		super(data, startOffset, length);
	}
}
