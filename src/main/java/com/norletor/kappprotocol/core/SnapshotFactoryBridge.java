package com.norletor.kappprotocol.core;

import unnamed.SnapshotFactory;
import unnamed.SnapshotWriter;
import unnamed.StreamOpener;

/**
 * Mirror of the "SnapshotFactory" entity within the IDL model.
 *
 */
public class SnapshotFactoryBridge implements SnapshotFactory {
	// Inner components
	//

    /**
     * Local Proxy for the native snapshotLoader object
     */
	SnapshotLoaderBridge snapshotLoader;
    
	/**
     * Local Proxy for the native snapshotCreator object
     */
	SnapshotCreatorBridge snapshotCreator;

    /**
     * Local Proxy for the native snapshotCreatorConfigurator object
     */
	SnapshotCreatorConfiguratorBridge snapshotCreatorConfigurator;
	
	// Variables
	//

    /**
     * The native (local/remote) handler of the class
     */
    long nativeHandle = 0;
	
	// Constructors and destructor
	//
	
	/**
     * Constructor to be used to attach from a local object.
     */
    public SnapshotFactoryBridge() {
    	this.nativeHandle = createNativeHandle();
    }
	
	// Native methods
	//

	/**
     * @return the native handler of the new Proxy instance.
     */
    static native long createNativeHandle();

    /**
     * @param nativeHandle of the native object
     */
    static native void freeNativeHandle(long nativeHandle);

    // Proxy methods
    //

    @Override
    public final SnapshotWriter createWriter() {
        if (snapshotLoader == null) {
            snapshotLoader = new SnapshotLoaderBridge(nativeHandle);
        }
        return snapshotLoader;
    }

    @Override
    public final StreamOpener createStreamOpener() {
        if (snapshotCreator == null) {
            snapshotCreator = new SnapshotCreatorBridge(nativeHandle);
        }
        return snapshotCreator;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (snapshotLoader != null) {
            snapshotLoader.releaseNativeHandle();
            snapshotLoader = null;
        }
        if (snapshotCreator != null) {
            snapshotCreator.releaseNativeHandle();
            snapshotCreator = null;
        }
        if (snapshotCreatorConfigurator != null) {
            snapshotCreatorConfigurator.releaseNativeHandle();
            snapshotCreatorConfigurator = null;
        }
        if (nativeHandle != 0) {
            freeNativeHandle(nativeHandle);
            nativeHandle = 0;
        }
    }

}
