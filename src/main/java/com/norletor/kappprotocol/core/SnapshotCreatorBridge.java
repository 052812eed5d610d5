package com.norletor.kappprotocol.core;

import com.norletor.smartgraphictypes.ConstStrokeTrajectoryListBridge;

import java.io.InputStream;

import unnamed.InkStroke;
import unnamed.StreamOpener;

public class SnapshotCreatorBridge implements StreamOpener {
	// Variables
	//

	/**
     * The native (local/remote) handler of the class
     */
    long nativeHandle = 0;
	
	// Constructors and destructor
	//
	
	/**
     * Default constructor.
     * @param nativeHandle of the native object
     */
    public SnapshotCreatorBridge(long nativeHandle) {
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
    static native void freeNativeHandle(long nativeHandle);

    static native long encodeConstStrokeTrajectoryList(long nativeHandle, long constStrokeTrajectoryListNativeHandler);
    
	// Proxy methods
	//

	@Override
	public final InputStream openStream(InkStroke stroke) {
		long strokeTrajectoryListNativeHandle = ((ConstStrokeTrajectoryListBridge)stroke).nativeHandle;
		long inkMessageStreamNativeHandle = encodeConstStrokeTrajectoryList(nativeHandle, strokeTrajectoryListNativeHandle);
		return new MessageStreamBridge(inkMessageStreamNativeHandle);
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
