package com.norletor.kappprotocol.core;

import unnamed.RemoteInputSource;

/**
 * 
 * Mirror of the "RemoteInputSource" entity within the IDL model.
 *
 */
public class RemoteInputSourceBridge implements RemoteInputSource {
	// Variables
	//

	/**
     * The native (local/remote) handler of the class
     */
    public long nativeHandle = 0;
	
	// Constructors and destructor
	//
	
	/**
     * Default constructor.
     * @param nativeHandle of the native object
     */
    public RemoteInputSourceBridge(long nativeHandle) {
        this.nativeHandle = createNativeHandle(nativeHandle);
    }
	
	// Native methods
	//

	/**
     * @param nativeHandle of the native object.
     * @return the native handler of the new Proxy instance.
     */
    static native long createNativeHandle(long nativeHandle);

    /**
     * 
     * @param nativeHandle of the Proxy instance
     */
    static native long freeNativeHandle(long nativeHandle);

    /**
     * 
     * @param nativeHandle of the native object
     * @return true if more stroke inputs are available.
     */
    static native boolean hasMoreStrokeInputs(long nativeHandle);

    /**
     * 
     * @param nativeHandle of the native object
     */
    static native void clear(long nativeHandle);

	// Proxy methods
	//

    @Override
    public final boolean hasMore() {
    	return hasMoreStrokeInputs(nativeHandle);
    }

    @Override
    public final void clear() {
    	clear(nativeHandle);
    }


    /**
     * Dispose the native handler of the instance.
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
