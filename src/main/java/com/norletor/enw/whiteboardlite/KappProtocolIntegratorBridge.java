/*
 * Implements WorkspaceHost by linking a protocol input factory to an InputHost. beginDraw hands
 * the local input sink and the host's ink capturer to native code, which produces outgoing
 * messages. endDraw has native code turn incoming remote messages into strokes through the host's
 * stroke injector, then writes any queued strokes. cancelDraw resets the host, the input sources
 * and the queue. Both draw steps cast the factory and host objects to their bridge classes, so
 * they need those concrete types.
 */
package com.norletor.enw.whiteboardlite;

import com.norletor.kappprotocol.core.LocalInputSinkBridge;
import com.norletor.kappprotocol.core.RemoteInputSourceBridge;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import unnamed.InputFactory;
import unnamed.InkStroke;
import unnamed.InkSink;
import unnamed.InputHost;
import unnamed.PenTool;
import unnamed.ProtocolFactories;
import unnamed.SelectionSource;
import unnamed.Tool;
import unnamed.WorkspaceHost;

public class KappProtocolIntegratorBridge implements WorkspaceHost {
    @SuppressWarnings("unused")
    InputHost service;

    @SuppressWarnings("unused")
    InputFactory inputs;

    @SuppressWarnings("unused")
    ByteArrayOutputStream outgoingBuffer;

    /**
     * Thread-safe queue of strokes that endDraw drains into the ink controller.
     */
    ConcurrentLinkedQueue<InkStroke> pendingStrokes;


    public KappProtocolIntegratorBridge(InputHost service) {
        this.service = service;
        this.inputs = ProtocolFactories.createFactoryBridge();
        this.outgoingBuffer = new ByteArrayOutputStream();
        this.pendingStrokes = new ConcurrentLinkedQueue<>();
    }

    /////////// Drawing-specific Methods ///////////

    @Override
    public final void beginDraw() {
        // Pass locally captured ink to the local input sink
        LocalInputSinkBridge localInkSink = (LocalInputSinkBridge) inputs.localInputSink();

        // Throws ClassCastException unless the host's tool is a LocalInkCapturerBridge, which is
        // the type RemoteInkServiceBridge returns.
        LocalInkCapturerBridge capturer = (LocalInkCapturerBridge) service.getTool();

        generateOutgoingMessages(localInkSink.nativeHandle,
                capturer.nativeHandle);
    }
    static native void generateOutgoingMessages(long localSinkHandle,
                                                long capturerHandle);


    @Override
    public final void endDraw() {
        // We turn incoming messages into strokes
        RemoteInputSourceBridge remoteSource = (RemoteInputSourceBridge) inputs.remoteInputSource();
        StrokeInjectorBridge destination = (StrokeInjectorBridge) service.getInkController();
        processIncomingMessages(remoteSource.nativeHandle, destination.nativeHandle);

        // Inject any queued strokes
        if (!pendingStrokes.isEmpty()) {
            // The controller is bracketed by open and close; the finally block means an injection
            // opened here is closed even if a write throws.
            InkSink injectionSink = service.getInkController();
            injectionSink.open();
            try {
                while(!pendingStrokes.isEmpty()) {
                    injectionSink.write(pendingStrokes.remove());
                }
            } finally {
                injectionSink.close();
            }
        }
    }
    static native void processIncomingMessages(long recognitionBufferHandle,
                                               long strokeInjectorHandle);

    @Override
    public final void cancelDraw() {
        InputFactory inputs = this.inputs;

        // For a RemoteInkServiceBridge host this runs its native clear before the local source is
        // closed and the remote source is emptied.
        service.start();

        inputs.localInputSource().close();
        inputs.remoteInputSource().clear();

        pendingStrokes.clear();
    }

    @Override
    public final PenTool getPenTool() {
        return inputs.localInputSource();
    }

    @Override
    public final Tool getEraser() {
        return service.getTool();
    }

    @Override
    public final boolean isDrawing() {
        // Reports drawing as long as the remote input source still has items.
        return inputs.remoteInputSource().hasMore();
    }

    @Override
    public final SelectionSource getSelection() {
        return inputs.remoteInputSink();
    }


}
