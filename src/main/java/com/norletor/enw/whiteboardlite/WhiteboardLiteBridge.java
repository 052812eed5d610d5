/*
 * Root Backend that owns the top-level native object, which the constructor creates with no
 * arguments. The workspace, input host and settings wrappers are each built from this handle on
 * first request and then cached. getInk instead makes a new StrokeHistoryBridge over a freshly
 * created native history on each call, and that wrapper owns it. Finalization releases every
 * cached wrapper that exists, then frees the root handle last.
 */
package com.norletor.enw.whiteboardlite;

import unnamed.Backend;
import unnamed.Canvas2;
import unnamed.InkHost;
import unnamed.InputHost;
import unnamed.ReaderProvider;

public class WhiteboardLiteBridge implements Backend {
    private WorkspaceLiteBridge workspace;
    private RemoteInkServiceBridge inkService;
    private SettingsBridge settings;
    private TestProbesBridge testProbes;
    private ScreenPixelsUnitConverterBridge unitConverter;
    private PagePreviewLiteBridge pagePreview;

    @SuppressWarnings("unused")
    private long nativeHandle = 0;

    private static native long createNativeHandle();

    private static native long getSettings(long handle);

    private static native long createStrokeHistory(long handle);

    private static native void freeNativeHandle(long handle);

    public WhiteboardLiteBridge() {
        nativeHandle = createNativeHandle();
    }

    @Override
    public final Canvas2 getWorkspace() {
        if (workspace == null) workspace = new WorkspaceLiteBridge(nativeHandle);
        return workspace;
    }

    @Override
    public final InputHost getInput() {
        if (inkService == null) {
            inkService = new RemoteInkServiceBridge(nativeHandle);
        }
        return inkService;
    }

    @Override
    public final ReaderProvider getRenderer() {
        if (settings == null) {
            // Settings come from a separate handle fetched from the root, not from the root handle
            // itself.
            long settingsHandle = WhiteboardLiteBridge.getSettings(nativeHandle);

            settings = new SettingsBridge(settingsHandle);
        }
        return settings;
    }

    @Override
    public final InkHost getInk() {
        // Not cached: each call creates another native history, freed only when its wrapper is
        // finalized.
        return new StrokeHistoryBridge(createStrokeHistory(nativeHandle));
    }

    // functional dispose pattern
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (settings != null) {
            settings.release();
            settings = null;
        }
        if (workspace != null) {
            workspace.dispose();
            workspace = null;
        }
        if (inkService != null) {
            inkService.dispose();
            inkService = null;
        }
        if (testProbes != null) {
            testProbes.release();
            testProbes = null;
        }
        if (unitConverter != null) {
            unitConverter.release();
            unitConverter = null;
        }
        if (pagePreview != null) {
            pagePreview.release();
            pagePreview = null;
        }
        // Freed after all child wrappers have been released, and zeroed so it is freed once.
        if (nativeHandle != 0) {
            freeNativeHandle(nativeHandle);
            nativeHandle = 0;
        }
    }

}
