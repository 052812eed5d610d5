/*
 * Wraps an array of MessageCursor so that call returns its first slot.
 */
package unnamed;

import java.util.concurrent.Callable;

public final class FirstElementCallable implements Callable<MessageCursor> {
  final MessageCursor[] elements;

  public FirstElementCallable(MessageCursor[] elements) {
    this.elements = elements;
  }

  @Override
  public final MessageCursor call() {
    // Read at call time, so a value stored into the array after construction is seen; an empty
    // array throws ArrayIndexOutOfBoundsException.
    MessageCursor e = this.elements[0];
    return e;
  }
}
