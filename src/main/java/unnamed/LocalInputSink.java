package unnamed;

/** The protocol object that receives the locally captured ink. */
public interface LocalInputSink {
}
