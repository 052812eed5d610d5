package unnamed;

import java.util.concurrent.Callable;

public final class FirstElementCallable implements Callable<SnapshotQueue> {
  final SnapshotQueue[] elements;

  public FirstElementCallable(SnapshotQueue[] elements) {
    this.elements = elements;
  }

  @Override
  public final SnapshotQueue call() {
    SnapshotQueue e = this.elements[0];
    return e;
  }
}
