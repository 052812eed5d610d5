package com.norletor.kappprotocol.core;

import unnamed.LocalInputSink;

/**
 * Mirror of the "LocalInputSink" entity within the IDL model.
 *
 */
public class LocalInputSinkBridge implements LocalInputSink {
	// Variables
	//

	/**
     * The native (local/remote) handler of the class
     */
    public long nativeHandle = 0;

	// Constructors and destructor
	//

    /**
     * Constructor to be used in case of remote attachment.
     * @param nativeHandle the native handle of the remote object.
     */
    public LocalInputSinkBridge(long nativeHandle) {
        this.nativeHandle = createNativeHandle(nativeHandle);
    }
	
	// Native methods
	//

    /**
     * Polymorphic Proxy factory.
     * @param nativeHandle the native pointer of the native object
     * @return the native handle of the new Proxy instance
     */
    static native long createNativeHandle(long nativeHandle);

    /**
     * Dispose the native Proxy.
     * @param nativeHandle the native handler of the Proxy instance.
     */
    static native long freeNativeHandle(long nativeHandle);

    // Proxy methods
    //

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
