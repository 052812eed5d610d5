package com.norletor.kappprotocol.core;

import java.io.InputStream;

/**
 * Input stream reading its bytes from a native message stream.
 *
 */
public class MessageStreamBridge extends InputStream {
	// Variables
	//

	/**
     * The native (local/remote) handler of the class
     */
    long nativeHandle = 0;

	// Constructors and destructor
	//

	/**
     * Wraps an existing native message stream.
     * @param nativeHandle the native handle of the message stream.
     */
	public MessageStreamBridge(long nativeHandle) {
		this.nativeHandle  = nativeHandle;
	}

	// Native methods
	//
	
	/**
	   * Releases the native handle of the instance.
	   */
	static native void freeNativeHandle(long nativeHandle);
	   
	   /**
	    * 
	    * @param nativeHandle the native handler
	    * @return the byte read
	    */
	static native int read(long nativeHandle);

	
	// InputStream methods
	//
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
        if (nativeHandle != 0) {
            freeNativeHandle(nativeHandle);
            nativeHandle = 0;
        }
	}
	
	@Override
	public int read() {
		return read(nativeHandle);
	}
}
