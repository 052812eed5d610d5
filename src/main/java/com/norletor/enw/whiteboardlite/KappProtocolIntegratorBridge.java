package com.norletor.enw.whiteboardlite;

import com.norletor.kappprotocol.core.LocalInputSinkBridge;
import com.norletor.kappprotocol.core.RemoteInputSourceBridge;

import java.util.concurrent.ConcurrentLinkedQueue;

import unnamed.KappProtocolFactory;
import unnamed.KappProtocolInputs;
import unnamed.MessageBuffer;
import unnamed.InkStroke;
import unnamed.InkSink;
import unnamed.InputHost;
import unnamed.PenTool;
import unnamed.SelectionSource;
import unnamed.Tool;
import unnamed.WorkspaceHost;

public class KappProtocolIntegratorBridge implements WorkspaceHost {
    @SuppressWarnings("unused")
    InputHost service;

    @SuppressWarnings("unused")
    KappProtocolInputs inputs;

    @SuppressWarnings("unused")
    MessageBuffer outgoingBuffer;

    ConcurrentLinkedQueue<InkStroke> pendingStrokes;


    public KappProtocolIntegratorBridge(InputHost service) {
        this.service = service;
        this.inputs = KappProtocolFactory.createInputs();
        this.outgoingBuffer = KappProtocolFactory.createMessageBuffer();
        this.pendingStrokes = new ConcurrentLinkedQueue<>();
    }

    /////////// Drawing-specific Methods ///////////

    @Override
    public final void beginDraw() {
        // Pass locally captured ink to the local input sink
        LocalInputSinkBridge localInkSink = (LocalInputSinkBridge) inputs.getLocalSink();

        LocalInkCapturerBridge capturer = (LocalInkCapturerBridge) service.getTool();

        generateOutgoingMessages(localInkSink.nativeHandle,
                capturer.nativeHandle);
    }
    static native void generateOutgoingMessages(long localSinkHandle,
                                                long capturerHandle);


    @Override
    public final void endDraw() {
        // We turn incoming messages into strokes
        RemoteInputSourceBridge remoteSource = (RemoteInputSourceBridge) inputs.getRemoteSource();
        StrokeInjectorBridge destination = (StrokeInjectorBridge) service.getInkController();
        processIncomingMessages(remoteSource.nativeHandle, destination.nativeHandle);

        // Inject any queued strokes
        if (!pendingStrokes.isEmpty()) {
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
        KappProtocolInputs inputs = this.inputs;

        service.start();

        inputs.getPenTool().reset();
        inputs.getRemoteSource().reset();

        pendingStrokes.clear();
    }

    @Override
    public final PenTool getPenTool() {
        return inputs.getPenTool();
    }

    @Override
    public final Tool getEraser() {
        return service.getTool();
    }

    @Override
    public final boolean isDrawing() {
        return inputs.getRemoteSource().isActive();
    }

    @Override
    public final SelectionSource getSelection() {
        return inputs.getSelection();
    }


}
