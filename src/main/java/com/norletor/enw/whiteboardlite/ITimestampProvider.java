/*
 * Source of long timestamps, passed to native code by RemoteInkServiceBridge.
 */
package com.norletor.enw.whiteboardlite;

public interface ITimestampProvider {
    long generateTimestamp();
}
