package com.norletor.kappprotocol.core;

import java.io.InputStream;

import unnamed.PenTool;

/**
 * 
 * Mirror of the "LocalInputSource" entity within the IDL model.
 *
 */
public class LocalInputSourceBridge implements PenTool {
    // Variables
    //

    /**
     * The native pointer of the instance
     */
    long nativeHandle = 0;

    // Constructors and destructor
    //

    /**
     * Constructor to be used in case of remote attachment.
     * @param nativeHandle the native handler of the remote object.
     */
    public LocalInputSourceBridge(long nativeHandle) {
        this.nativeHandle = createNativeHandle(nativeHandle);
    }
	
	// Native methods
    //

    /**
     * Polymorphic Proxy factory.
     * @param nativeHandle of the native object
     * @return the native handle
     */
    static native long createNativeHandle(long nativeHandle);

    /**
     * Dispose the native Proxy.
     * @param nativeHandle of the Proxy instance
     */
    static native long freeNativeHandle(long nativeHandle);

    /**
     * 
     * @param nativeHandle of the native object
     * @return true if more local inputs are available
     */
    static native boolean hasMoreLocalInputs(long nativeHandle);

    /**
     * 
     * @param nativeHandle of the native object
     * @return the native handle of a message stream with the local inputs
     */
    static native long getLocalInputs(long nativeHandle);

    /**
     * The method clears all queued messages.
     * @param nativeHandle of the native object
     */
    static native void clear(long nativeHandle);

    // Proxy methods
    //

    @Override
    public final boolean hasMore() {
        return hasMoreLocalInputs(nativeHandle);
    }

    @Override
    public final InputStream openStream() {
        long nativeStreamHandle = getLocalInputs(nativeHandle);
        InputStream inputStream = new MessageStreamBridge(nativeStreamHandle);
        return inputStream;
    }

    @Override
    public final void close() {
        clear(nativeHandle);
    }

    /**
     * Release the native handle of the instance.
     */
    public final void releaseNativeHandle() {
        if (nativeHandle != 0) {
            freeNativeHandle(nativeHandle);
            nativeHandle = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        releaseNativeHandle();
    }

}
