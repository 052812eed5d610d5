package unnamed;

/**
 * Receives each TouchSample passed to its single method.
 */
public interface StrokeConsumer {
    public void consume(TouchSample sample);
}
