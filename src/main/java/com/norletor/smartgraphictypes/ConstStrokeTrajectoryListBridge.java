/*
 * Holds a native handle for a stroke trajectory list and releases it when the object is finalized.
 * The handle is freed at most once, because it is zeroed afterwards, and any throwable raised
 * during finalization is rethrown unchecked through sneakyThrow.
 */
package com.norletor.smartgraphictypes;

import unnamed.InkStroke;

public class ConstStrokeTrajectoryListBridge implements InkStroke {
    /**
     * Zero means no native resource is held; finalize skips the free in that case.
     */
    public long nativeHandle = 0;

    public ConstStrokeTrajectoryListBridge(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    static native void freeNativeHandle(long nativeHandle);

    @Override
    protected void finalize() {
        try {
            super.finalize();

            // Resetting to zero after the free keeps a second finalize call from freeing the same
            // handle twice.
            if (0 != nativeHandle) {
                freeNativeHandle(nativeHandle);
                nativeHandle = 0;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
