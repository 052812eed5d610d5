package unnamed;

public interface MessageSource extends AutoCloseable {
  Message2 next();

  /**
   * Close the source. Should be called to release resources.
   */
  @Override
  void close();
}
