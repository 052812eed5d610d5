package unnamed;

/** Creates the protocol objects that carry ink between the board and the engine. */
public interface InputFactory {
    SelectionSource remoteInputSink();

    RemoteInputSource remoteInputSource();

    PenTool localInputSource();

    LocalInputSink localInputSink();
}
