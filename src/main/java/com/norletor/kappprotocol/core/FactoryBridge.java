package com.norletor.kappprotocol.core;

import unnamed.InputFactory;
import unnamed.LocalInputSink;
import unnamed.PenTool;
import unnamed.RemoteInputSource;
import unnamed.SelectionSource;

/**
 * Mirror of the "Factory" entity within the IDL model.
 * 
 */
public class FactoryBridge implements InputFactory{
	// Inner proxies
    //

    /**
     * Local Proxy for the native remoteInputSink object
     */
    RemoteInputSinkBridge remoteInputSink;

    /**
     * Local Proxy for the native remoteInputSource object
     */
    RemoteInputSourceBridge remoteInputSource;

    /**
     * Local Proxy for the native localInputSource object
     */
    LocalInputSourceBridge localInputSource;

    /**
     * Local Proxy for the native localInputSink object
     */
    LocalInputSinkBridge localInputSink;

    /**
     * Local Proxy for the native workspaceViewportPublisher object
     */
    WorkspaceViewportPublisherBridge workspaceViewportPublisher;

    /**
     * Local Proxy for the native workspaceConfigurator object
     */
    WorkspaceConfiguratorBridge workspaceConfigurator;

    /**
     * Local Proxy for the native workspaceEventSource object
     */
    WorkspaceEventSourceBridge workspaceEventSource;

    /**
     * Local Proxy for the native localInputSinkConfigurator object
     */
    LocalInputSinkConfiguratorBridge localInputSinkConfigurator;

    // Variables
    //

    /**
     * the (local/remote) native handle of the class
     */
    long nativeHandle = 0;

    // Constructors and destructor
    //

    /**
     * Constructor to be used to attach from a local object.
     */
    public FactoryBridge() {
        nativeHandle = createNativeHandle();
    }

    // Native methods
    //

    /**
     * Polymorphic Proxy factory.
     */
    static native long createNativeHandle();

    /**
     * releasing the proxy of the native object.
     */
    static native void freeNativeHandle(long nativeHandle);

    // Proxy methods
    //
    @Override
    public final SelectionSource remoteInputSink() {
	    if (remoteInputSink == null) {
	    	remoteInputSink = new RemoteInputSinkBridge(nativeHandle);
	    }
	    return remoteInputSink;
    }

    @Override
    public final RemoteInputSource remoteInputSource() {
        if (remoteInputSource == null) {
	        remoteInputSource = new RemoteInputSourceBridge(nativeHandle);
        }
        return remoteInputSource;
    }

    @Override
    public final PenTool localInputSource() {
        if (localInputSource == null) {
	        localInputSource = new LocalInputSourceBridge(nativeHandle);
        }
        return localInputSource;
    }

    @Override
    public final LocalInputSink localInputSink() {
        if (localInputSink == null) {
	        localInputSink = new LocalInputSinkBridge(nativeHandle);
        }
        return localInputSink;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (remoteInputSink != null) {
            remoteInputSink.releaseNativeHandle();
            remoteInputSink = null;
        }
        if (remoteInputSource != null) {
            remoteInputSource.releaseNativeHandle();
            remoteInputSource = null;
        }
        if (localInputSource != null) {
            localInputSource.releaseNativeHandle();
            localInputSource = null;
        }
        if (localInputSink != null) {
            localInputSink.releaseNativeHandle();
            localInputSink = null;
        }
        if (workspaceViewportPublisher != null) {
            workspaceViewportPublisher.releaseNativeHandle();
            workspaceViewportPublisher = null;
        }
        if (workspaceConfigurator != null) {
            workspaceConfigurator.releaseNativeHandle();
            workspaceConfigurator = null;
        }
        if (workspaceEventSource != null) {
            workspaceEventSource.releaseNativeHandle();
            workspaceEventSource = null;
        }
        if (localInputSinkConfigurator != null) {
            localInputSinkConfigurator.releaseNativeHandle();
            localInputSinkConfigurator = null;
        }
        if (nativeHandle != 0) {
            freeNativeHandle(nativeHandle);
            nativeHandle = 0;
        }
    }

}
