package com.norletor.enw.whiteboardlite;

import unnamed.PreferenceReader;
import unnamed.ReaderProvider;
import unnamed.SettingResult;

class SettingsBridge implements PreferenceReader, ReaderProvider {

	private long nativeHandle = 0;

	private static native void freeNativeHandle( long handle );
	
	// Dispose method to release the native handle safely before the object can be garbage collected.
	public final void release() {
		if( nativeHandle != 0 ) {
			freeNativeHandle( nativeHandle );
		}
		nativeHandle = 0;
	}

	// Wraps an existing native settings handle.
	public SettingsBridge( long workspaceHandle ) {
		nativeHandle = workspaceHandle;
	}
	
	// Applies a setting natively and returns a native result code.
	private static native int applySetting( long handle, String aKey, int aDefaultSetting );
	@Override
	public final int readInt( String p0, int p1) {
		return mapResult(applySetting( nativeHandle, p0, p1));
	}

	private static native int applySetting( long handle, String aKey, float aDefaultSetting );
	@Override
	public final int readFloat( String p0, float p1) {
		return mapResult(applySetting( nativeHandle, p0, p1));
	}

	private static int mapResult(int resultCode) {
		switch(resultCode) {
			case 0:
				return SettingResult.SUCCESS;
			case 1:
				return SettingResult.KEY_NOT_FOUND;
			case 2:
				return SettingResult.TYPE_MISMATCH;
			case 3:
				return SettingResult.VALUE_OUT_OF_RANGE;
			default:
				return SettingResult.ERROR;
		}
	}

	@Override
	public final PreferenceReader reader() {
		return this;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		release();
	}
}
