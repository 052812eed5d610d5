package com.norletor.kappprotocol.core;

import com.norletor.smartgraphictypes.StrokeTrajectoryListBridge;

import java.io.InputStream;

import unnamed.InkSinkAdapter;
import unnamed.SnapshotWriter;

/**
 * Mirror of the "SnapshotLoader" entity within the IDL model.
 *
 */
public class SnapshotLoaderBridge implements SnapshotWriter {
	// Variables
	//

	/**
     * The native (local/remote) handler of the class
     */
    long nativeHandle = 0;
    
    final String label = "WhiteboardLite";
	
	// Constructors and destructor
	//
	
	/**
     * Default constructor.
     * @param nativeHandle of the native object
     */
    public SnapshotLoaderBridge(long nativeHandle) {
        this.nativeHandle = createNativeHandle(nativeHandle);
    }
	
	// Native methods
	//

	/**
     * @param classHandle of the native object.
     * @return the native handler of the new Proxy instance.
     */
    static native long createNativeHandle(long classHandle);

    /**
     * @param nativeHandle of the instance
     */
    static native void freeNativeHandle(long nativeHandle);

    /**
     * Stream begin method.
     * @param nativeHandle of the instance
     */
    static native void beginLoading(long nativeHandle);

    /**
     * Stream load method.
     * @param nativeHandle of the instance
     * @param messageStream the stream to load
     */
    static native void load(long nativeHandle, InputStream messageStream);

    /**
     * Stream end method.
     * @param nativeHandle of the instance
     */
    static native void endLoading(long nativeHandle);

    static native long enumerateStrokeTrajectory(long classHandle);

	// Proxy methods
	//

	@Override
	public final void begin() {		
		beginLoading(nativeHandle);
	}

	@Override
	public final void write(InputStream messageStream) {
		load(nativeHandle, messageStream);
	}

	@Override
	public final void end() {
		endLoading(nativeHandle);		
	}

	@Override
	public final InkSinkAdapter getSnapshot() {
		long strokeTrajectoryList = enumerateStrokeTrajectory(nativeHandle);

		return new StrokeTrajectoryListBridge(strokeTrajectoryList);
	}

    /**
     * Dispose the native pointer of the instance.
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
