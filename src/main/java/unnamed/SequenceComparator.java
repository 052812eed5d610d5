package unnamed;

import com.fendevio.protocol.TransportLayer;

import java.util.Comparator;

/**
 * This class defines the sequence number ordering used when comparing a pair of packets.
 * Packets with a sequence number of 0 come first.
 */
public final class SequenceComparator implements Comparator {
    /** The {@link TransportLayer transport layer} instance that holds this sequence number comparator. */
    final TransportLayer transportLayer;

    /** The base sequence number that the packets are ordered from. */
    final int base;

    /**
     * Creates a sequence number comparator.
     * @param transportLayer the {@link TransportLayer transport layer} instance
     * @param base the base sequence number that the packets are ordered from
     */
    public SequenceComparator(final TransportLayer transportLayer, final int base) {
        this.transportLayer = transportLayer;
        this.base = base;
    }

    @Override
    public final int compare(final Object object1, final Object object2) {
        final Packet packet1 = (Packet)object1;
        final Packet packet2 = (Packet)object2;

        final int result;

        if (packet1.getSeqNum() == 0) {
            result = (packet2.getSeqNum() == 0) ? 0 : -1;
        }
        else if (packet2.getSeqNum() == 0) {
            result = 1;
        }
        else {
            // Makes relative to the base.
            int value1 = packet1.getSeqNum() - base;

            // Wrap negative distances around the sequence number range.
            value1 = (value1 >= 0) ? value1 : (value1 + 4095);

            // Makes relative to the base.
            int value2 = packet2.getSeqNum() - base;

            // Wrap negative distances around the sequence number range.
            value2 = (value2 >= 0) ? value2 : (value2 + 4095);

            result = (value1 - value2);
        }

        return result;
    }
}
