package com.norletor.kappprotocol.core;

/**
 * Mirror of the "LocalInputSinkConfigurator" entity within the IDL model.
 *
 */
public class LocalInputSinkConfiguratorBridge {
	// Variables
	//

    /**
     * The native (local/remote) handler of the class
     */
    long nativeHandle = 0;
	
	// Native methods
	//

    /**
     * Dispose the native Proxy.
     * @param nativeHandle the native pointer of the Proxy instance.
     */
    static native void freeNativeHandle(long nativeHandle);

    // Proxy methods
    //

    /**
     * Release the native handle of the instance.
     */
    public final void releaseNativeHandle(){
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
