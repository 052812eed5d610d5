/*
 * Models a 48-byte NTP packet that can be parsed from bytes, copied and exported as a JsonObject,
 * with static conversions between millisecond time and 64-bit NTP timestamps. NtpClockState tracks
 * progress toward a required sample count along with theta and delta estimates. Its static
 * addSample turns a packet into a reply-style copy stamped with a given time.
 */
package unnamed;

import java.util.Locale;

public final class NtpPacket implements Cloneable {
	public int leap = 0, version = 4, mode = 5, stratum = 15, poll = 4, precision = -10;
	public int rootDelay = 0, rootDispersion = 0;
	public int refId = 2130706433;
	public long refTime = 0L, originTime = 0L, receiveTime = 0L, transmitTime = 0L;

	public NtpPacket() { }

	public NtpPacket(final byte[] data) {
		// The first 32-bit word packs six fields of 2, 3, 3, 8, 8 and 8 bits, and only precision
		// is read signed.
		final int first32Bits = ByteUtils.readInt(data, 0, 4);
		leap = ByteUtils.getBits(first32Bits, 1, 2);
		version = ByteUtils.getBits(first32Bits, 4, 3);
		mode = ByteUtils.getBits(first32Bits, 7, 3);
		stratum = ByteUtils.getBits(first32Bits, 15, 8);
		poll = ByteUtils.getBits(first32Bits, 23, 8);
		precision = ByteUtils.getSignedBits(first32Bits, 31, 8);
		// Bytes 4 to 47 follow as three 4-byte values and then four 8-byte timestamps.
		rootDelay = ByteUtils.readInt(data, 4, 4);
		rootDispersion = ByteUtils.readInt(data, 8, 4);
		refId = ByteUtils.readInt(data, 12, 4);
		refTime = ByteUtils.readLong(data, 16, 8);
		originTime = ByteUtils.readLong(data, 24, 8);
		receiveTime = ByteUtils.readLong(data, 32, 8);
		transmitTime = ByteUtils.readLong(data, 40, 8);
	}

	public static long toNtpTime(final long time) {
		// Whole seconds go in the high 32 bits after adding an offset that fromNtpTime subtracts
		// again. The millisecond remainder scales to a 32-bit fraction, so 1500 ms gives floor(500
		// * 2^32 / 1000) = 0x80000000.
		long seconds = time / 1000L + 2208988800L & 4294967295L;
		long fraction = (long) Math.floor(time % 1000L * Math.pow(2.0D, 32.0D) / 1000.0D) & 4294967295L;
		return seconds << 32 | fraction;
	}

	public static long fromNtpTime(final long ntpTime) {
		long seconds = (ntpTime >> 32 & 4294967295L) - 2208988800L;
		// The fraction rounds back to milliseconds, so 0x80000000 yields 500 and non-negative
		// times survive a round trip.
		long fraction = Math.round((ntpTime & 4294967295L) / Math.pow(2.0D, 32.0D) * 1000.0D);
		return seconds * 1000L + fraction;
	}

	/**
	 * Every field is a primitive, so the copy shares nothing with this packet.
	 */
	public final NtpPacket copy() {
		NtpPacket copy = new NtpPacket();
		copy.leap = leap;
		copy.version = version;
		copy.mode = mode;
		copy.stratum = stratum;
		copy.poll = poll;
		copy.precision = precision;
		copy.rootDelay = rootDelay;
		copy.rootDispersion = rootDispersion;
		copy.refId = refId;
		copy.refTime = refTime;
		copy.originTime = originTime;
		copy.receiveTime = receiveTime;
		copy.transmitTime = transmitTime;
		return copy;
	}

	public final JsonObject toMap() {
		JsonObject pkt = new JsonObject();
		pkt.put("leap", leap);
		pkt.put("version", version);
		pkt.put("mode", mode);
		pkt.put("stratum", stratum);
		pkt.put("poll", poll);
		pkt.put("precision", precision);
		pkt.put("rootdelay", rootDelay);
		pkt.put("rootdisp", rootDispersion);
		pkt.put("refid", refId);
		// Timestamps stay in raw NTP form and are not converted to milliseconds.
		pkt.put("reftime", refTime);
		pkt.put("org", originTime);
		pkt.put("rec", receiveTime);
		pkt.put("xmt", transmitTime);
		return pkt;
	}

	public final Object clone() { return copy(); }
	public final String toString() { return toMap().toString(); }

	public static final class NtpClockState implements Cloneable {
		public int maxStratum;
		public final int requiredSamples;
		public final double weight;
		public double theta, delta;
		public double[] thetas, deltas;
		public int sampleCount;
		public long lastTime;
		private String cancelReason;

		public NtpClockState() {
			this(15, 7, 1D);
		}

		private NtpClockState(final int maxStratum, final int requiredSamples, final double weight) {
			this.maxStratum = maxStratum;
			this.requiredSamples = requiredSamples;
			this.weight = weight;
			theta = 0.0D;
			delta = 0.0D;
			this.sampleCount = 0;
			this.lastTime = 0L;
		}

		/**
		 * Works on a copy, so the caller's packet is unchanged. The old transmit time becomes the
		 * origin, and receive and transmit both take the given time in NTP form.
		 */
		public static NtpPacket addSample(NtpPacket packet, final int stratum, final long time) {
			packet = packet.copy();
			packet.stratum = stratum;
			packet.originTime = packet.transmitTime;
			packet.receiveTime = toNtpTime(time);
			packet.transmitTime = toNtpTime(time);
			return packet;
		}

		public final void cancel(String reason) {
			if (StringUtils.isBlank(reason)) {
				throw new IllegalArgumentException("Must provide a reason for cancellation.");
			}
			// Setting the count to requiredSamples makes isFinished true, while toString reports
			// the cancel reason first.
			sampleCount = requiredSamples;
			lastTime = 0L;
			cancelReason = reason;
		}

		public final boolean isFinished() {
			return sampleCount == requiredSamples;
		}

		public final Object clone() {
			// Only the settings and the theta and delta estimates carry over; sample count,
			// lastTime, arrays and any cancel reason start fresh.
			NtpClockState cloned = new NtpClockState(maxStratum, requiredSamples, weight);
			cloned.theta = theta;
			cloned.delta = delta;
			return cloned;
		}

		public final String toString() {
			if (!StringUtils.isBlank(cancelReason)) {
				return String.format(Locale.ROOT, "cancelled: %s", cancelReason);
			} else if (isFinished()) {
				return String.format(Locale.ROOT, "finished: theta = %s ms, delta = %s ms", Numbers.format(theta), Numbers.format(delta));
			} else {
				return String.format(Locale.ROOT, "in progress; got %d of %d samples, estimated theta = %s ms, delta = %s ms", sampleCount, requiredSamples, Numbers.format(theta), Numbers.format(delta));
			}
		}
	}
}
