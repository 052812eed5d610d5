/*
 * Orders sessions by their timestamp, newest first.
 */
package unnamed;

import java.util.Comparator;

final class SessionNewestFirstComparator implements Comparator<Session> {
  @Override
  public final int compare(Session lhs, Session rhs) {
    long lhsTime = lhs.getTimestamp().getTime();
    long rhsTime = rhs.getTimestamp().getTime();
    // Compares instead of subtracting, so large times cannot overflow; lhs at 200 and rhs at 100
    // gives -1, placing lhs first.
    return lhsTime == rhsTime ? 0 : (lhsTime > rhsTime ? -1 : 1);
  }
}
