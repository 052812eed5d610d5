package com.norletor.kappprotocol.core;

/**
 * Mirror of the "WorkspaceEventSource" entity within the IDL model.
 *
 */
class WorkspaceEventSourceBridge {
	// Variables
	//

	/**
	 * The native pointer of the instance
	 */
	long nativeHandle;
	
	// Constructors and destructor
	//
	
	/**
	 * Default constructor, never instantiated.
	 */
	WorkspaceEventSourceBridge() {
	}
	
	// Native methods
	//
	
    /**
     *
     * @param nativeHandle of the native object
     */
    static native void freeNativeHandle(long nativeHandle);
    
    public final void releaseNativeHandle() {
        if (nativeHandle != 0) {
	        freeNativeHandle(nativeHandle);
	        nativeHandle = 0;
        }
    };

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        releaseNativeHandle();
    }
    
}
