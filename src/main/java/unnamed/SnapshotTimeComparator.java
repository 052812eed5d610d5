/*
 * Orders snapshots by their timestamp, oldest first.
 */
package unnamed;

import java.util.Comparator;

final class SnapshotTimeComparator implements Comparator<Snapshot2> {
  final Session session;

  SnapshotTimeComparator(Session session) {
    this.session = session;
  }

  @Override
  public final int compare(Snapshot2 lhs, Snapshot2 rhs) {
    long lhsTime = lhs.getTimestamp();
    long rhsTime = rhs.getTimestamp();
    // Explicit comparison avoids overflow from subtraction; 100 against 200 gives -1, so the
    // earlier snapshot sorts first.
    return lhsTime == rhsTime ? 0 : (lhsTime < rhsTime ? -1 : 1);
  }
}
