package com.norletor.kappprotocol.core;

import java.io.InputStream;

import unnamed.SelectionSource;

/**
 * 
 * Mirror of the "RemoteInputSink" entity within the IDL model.
 * The interface operations are mapped on native methods.
 *
 */
class RemoteInputSinkBridge implements SelectionSource {
    // Variables
	//

    /**
     * The native handle of the instance
     */
    long nativeHandle = 0;

    // Constructors and destructor
    //

    /**
     * Constructor used only by the InputFactory instance.
     * @param nativeHandle of the native object
     */
    public RemoteInputSinkBridge(long nativeHandle) {
        this.nativeHandle = createNativeHandle(nativeHandle);
    }

    // Native methods
    //

    /**
     * IAdapter Polymorphic Proxy factory.
     * @param nativeHandle of the native object
     * @return the native handle  of the instance
     */
    static native long createNativeHandle(long nativeHandle);

    /**
     * Disposal method.
     * @param nativeHandle of the instance
     */
    static native long freeNativeHandle(long nativeHandle);

    /**
     * Stream begin method.
     * @param nativeHandle of the native object
     */
    static native void beginHandleMessageStream(long nativeHandle);

    /**
     * Stream Handle method.
     * @param nativeHandle of the native object
     */
    static native void handleMessageStream(long nativeHandle, InputStream messageStream);

    /**
     * Stream end method.
     * @param nativeHandle of the native object
     */
    static native void endHandleMessageStream(long nativeHandle);

    // Proxy methods
    //

    @Override
    public final void begin() {
        beginHandleMessageStream(nativeHandle);
    }

    @Override
    public final void write(InputStream messageStream) {
        handleMessageStream(nativeHandle,messageStream);
    }

    @Override
    public final void end() {
        endHandleMessageStream(nativeHandle);
    }

    /**
     * Dispose the native handle of the instance.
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
