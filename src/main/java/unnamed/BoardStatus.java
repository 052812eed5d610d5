package unnamed;

/** A board's status as the app shows it: which status (general, storage, network), its raw code and the problem it means. */
public final class BoardStatus {

    /** kind: 1 general, 2 storage, 3 network (0 none); second: the raw status; third: the problem (-1 contact support, 1..6). */
    public static final class Triple {
        public final int first;
        public final int second;
        public final int third;

        public Triple(int first, int second, int third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }

        @Override
        public final String toString() {
            return String.format(java.util.Locale.US, "(%d, 0x%x, %d)", first, second, third);
        }
    }

    /** The problem a status without a known meaning stands for: its top two bits mark an error (3), which needs support. */
    public static int parseFlag(int status) {
        return (status >> 14 & 3) == 3 ? -1 : 0;
    }
}
