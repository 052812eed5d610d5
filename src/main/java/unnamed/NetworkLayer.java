/*
 * Base class for a packet network layer. Options are parsed from key-value preferences and cover
 * packet size, packet rate with dynamic up and down scaling, window size and the first sequence
 * number. A copy-on-write list of listeners is notified of starts, packets, errors and stops.
 * startScheduler runs a single worker thread that calls start() every few milliseconds. configure
 * replaces the options and can add simulated packet-dropping problems. Incoming packets pass
 * through those problems and a checksum check before listeners and the transport see them.
 * Outgoing packets pass through the outgoing filters. Subclasses supply the sending, starting and
 * state hooks.
 */
package unnamed;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.TransportLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class NetworkLayer {
	
	/**
	 * Callbacks driven by the notify methods: onStarted from notifyListeners, onPacket from
	 * notifyPacketListeners, onError from notifyError and onStopped from notifyStopped.
	 */
	public interface Listener
	{
	void onStarted(NetworkLayer device, SessionLayer session);
	void onPacket(Packet packet);
	void onError(NetworkLayer device, int flags);
	void onStopped(SessionLayer session);

	}
	
	/**
	 * Tunable transport settings. setBytesPerPacket and setPacketsPerSecond leave a frozen
	 * instance unchanged.
	 */
	public static final class Options implements Cloneable {
		
		/**
		 * Built from null prefs, so it keeps 40 packets per second and medium-size packets. It is
		 * the only instance created frozen here.
		 */
		public static final Options DEFAULT = new Options(null, true);

		public Options()
		{
			this(null, false);
		}
		
		public Options(KeyValueMap prefs)
		{
			this(prefs, false);
		}
		
		/**
		 * Delegates to copy(), so a clone is always unfrozen, even a clone of DEFAULT.
		 */
		@Override
		public final Object clone()
		{
			return copy();
		}
		
		/**
		 * frozen is assigned only at the end, so the freeze guards never block values applied
		 * during construction. The packet rate is set before the dynamic limits because
		 * setPacketsPerSecond resets them. The span flag is read before bytes-per-packet, so a
		 * small packet size can still turn spanning on after an explicit false.
		 */
		private Options(KeyValueMap prefs, boolean freeze)
		{
			if (prefs != null) {
				if (prefs.containsKey("packets-per-second")) {
					setPacketsPerSecond(Numbers.toInt(prefs.get("packets-per-second")));
				} else {
					setPacketsPerSecond(40);
				}
				if (prefs.containsKey("allow-messages-to-span-packets")) {
					allowSpan = Truthiness.isTruthy((Object) prefs.get("allow-messages-to-span-packets"));
				}
				if (prefs.containsKey("bytes-per-packet")) {
					setBytesPerPacket(Numbers.toInt(prefs.get("bytes-per-packet")));
				}
				if (prefs.containsKey("require-padding-packets")) {
					boolean flag = Truthiness.isTruthy((Object) prefs.get("require-padding-packets"));
					if (!isFrozen()) this.requirePadding = flag;
				}
				// Empty, "random" or "undefined" (any case) store 4095, which pickSeqNum treats as
				// "choose randomly". Any other number is clamped to [1, 4094]: 0 becomes 1 and
				// 5000 becomes 4094. A non-numeric value makes Integer.parseInt throw
				// NumberFormatException.
				if (prefs.containsKey("initial-seqnum")) {
					String value = prefs.get("initial-seqnum");
					if (!isFrozen()) {
						if (StringUtils.isEmpty(value) 
								|| (Comparators.ignoreCase.compare(value, "random") == 0)
								|| (Comparators.ignoreCase.compare(value, "undefined") == 0)) {
							initialSeqNum = 4095;
						} else {
							int num = Integer.parseInt(value);
							if (!isFrozen()) {
								if (num == 4095) {
									initialSeqNum = 4095;
								} else {
									initialSeqNum = Math.max(1, Math.min(num, 4094));
								}
							}
						}
					}
				}
				if (prefs.containsKey("window-size")) {
					setWindowSize(Numbers.toInt(prefs.get("window-size")));
				}
				// An unparsable or infinite value leaves the default 0.8 in place. Finite values
				// are clamped to [0, 1], so 1.5 becomes 1.
				if (prefs.containsKey("idle-load-limit")) {
					double dbl = Numbers.parseDouble(prefs.get("idle-load-limit"), Double.NaN);
					boolean finite = !Double.isNaN(dbl) && !Double.isInfinite(dbl);
					if (!isFrozen() && finite) {
						this.idleLoadLimit = Math.max(0, Math.min(1, dbl));
					}
				}
			} else {
				setPacketsPerSecond(40);
			}
			if (prefs != null) {
				// The scales are relative to the configured base rate. For example, 40 packets per
				// second with a max of 80 gives maxScale 2.0, and a min of 4 gives minScale 0.1.
				if (prefs.containsKey("dynamic-packet-rate-max")) {
					maxPacketRate = Integer.parseInt(prefs.get("dynamic-packet-rate-max"));
					maxScale = (double)maxPacketRate / basePacketRate;
				}
				if (prefs.containsKey("dynamic-packet-rate-min")) {
					minPacketRate = Integer.parseInt(prefs.get("dynamic-packet-rate-min"));
					minScale = (double)minPacketRate / basePacketRate;
				}
			}
			this.frozen = freeze;
		}
		
		private boolean isFrozen()
		{
			return frozen;
		}
			
		/**
		 * Returns an unfrozen instance. rateScale, enabled, lastTime, lastSeenTime and loadFactor
		 * are not carried over and start at their defaults.
		 */
		public final Options copy()
		{
			Options newOpts = new Options();
			newOpts.bytesPerPacket = this.bytesPerPacket;
			newOpts.packetsPerSecond = this.packetsPerSecond;
			newOpts.allowSpan = this.allowSpan;
			newOpts.requirePadding = this.requirePadding;
			newOpts.initialSeqNum = this.initialSeqNum;
			newOpts.basePacketRate = this.basePacketRate;
			newOpts.maxPacketRate = this.maxPacketRate;
			newOpts.minPacketRate = this.minPacketRate;
			newOpts.minScale = this.minScale;
			newOpts.maxScale = this.maxScale;
			newOpts.paused = this.paused;
			newOpts.windowSize = this.windowSize;
			newOpts.idleLoadLimit = this.idleLoadLimit;
			newOpts.versionNegotiated = this.versionNegotiated;
			return newOpts;
		}
		
		public final Options setWindowSize (int size)
		{
			// A window is never smaller than 2.
			size = Math.max(2, size);
			this.windowSize = size;
			return this;
		}
		
		public final Options setBytesPerPacket(int newSize)
		{
			if (!this.frozen) {
				// Example: 1000 becomes 992, then Packet.HeaderLayout.length / 8 is added, and the
				// result is clamped between PacketLimits.minSize and maxSize.
				newSize &= ~0xf; // Round down to fall on 16-byte boundary.
				newSize += Packet.HeaderLayout.length / 8;
				this.bytesPerPacket = Math.max(Packet.PacketLimits.minSize,
						Math.min(Packet.PacketLimits.maxSize, newSize));
				// Packets smaller than the medium size force spanning on, so messages can still be
				// split across them.
				if (this.bytesPerPacket < Packet.PacketLimits.mediumSize) {
					this.allowSpan = true;
				}
			}
			return this;
		}
		
		public final Options setPacketsPerSecond(int newValue)
		{
			if (!this.frozen) {
				// Resets the dynamic range: the max equals the base rate, and the min has a floor
				// of 2. Example: 40 gives (int)1.99 = 1, raised to 2; 100 gives 4.
				newValue = Math.max(2, newValue);
				this.packetsPerSecond = newValue;
				this.basePacketRate = newValue;
				this.maxPacketRate = (int)(1.0 * basePacketRate);
				this.minPacketRate = Math.max(2, (int)(0.04978706836786395 * basePacketRate));
			}
			return this;
		}
		
		private double minScale = 0.04978706836786395;
		private double maxScale = 1.0;
		private double rateScale = 1.0;
		public long lastTime;
		public long lastSeenTime;
		public double loadFactor;
		/**
		 * Example with base 40 and scale 1.0: a clear call gives scale 0.8646, 34.58 is floored to
		 * 34, and the call returns -6. An unclear call at scale 1.0 is capped at maxScale 1.0,
		 * changes nothing and returns 0. lastTime is updated either way.
		 */
		public int adjustRate(long timeNow, boolean clear)
		{
			// Scales the packet rate down when clear is set and up otherwise,
			// bounded by the minimum and maximum scale; returns the change in packets per second.
			double tmpRate;
			if (clear) {
				tmpRate = Math.max(rateScale * 0.8646647167633873, minScale);
			} else {
				tmpRate = Math.min(rateScale * 1.049787068367864, maxScale);
			}
			int delta = 0;
			if (tmpRate != rateScale) {
				rateScale = tmpRate;
				int lastRate = this.packetsPerSecond;
				tmpRate = basePacketRate * rateScale;
				// The rate is rounded up when rising and down when falling, so a single step
				// always moves it when the scale changes, within [minPacketRate, maxPacketRate].
				this.packetsPerSecond = Math.min(maxPacketRate, Math.max(minPacketRate, (int)(!clear?Math.ceil(tmpRate):Math.floor(tmpRate))));
				delta = this.packetsPerSecond - lastRate;
			}
			lastTime = timeNow;
			return delta;
		}

		
		public boolean enabled = false;
		
		private int initialSeqNum = 4095;
		public boolean versionNegotiated;

		/** The first sequence number to use: the configured one, or a random one in [1, 4094] when undefined (4095). */
		public final int pickSeqNum()
		{
			return initialSeqNum != 4095 ? initialSeqNum : 1 + new java.util.Random().nextInt(4094);
		}
		public boolean paused;
		
		public boolean allowSpan = false;
		public boolean requirePadding = false;
		
		/** The preferred size of each packet in bytes. */
		public int bytesPerPacket = Packet.PacketLimits.mediumSize;
		
		/** The preferred number of packets per second. */
		public int packetsPerSecond = 40;
		
		private int basePacketRate = 40;
		private int maxPacketRate = 40;
		private int minPacketRate = 2;
		
		public double idleLoadLimit = .8;
		
		public int windowSize = 40;
		
		/**
		 * True only for DEFAULT.
		 */
		public final boolean frozen;
		
	}
	
	/**
	 * Null until startScheduler runs and again after stopScheduler, which lets the scheduler be
	 * restarted.
	 */
	private ScheduledThreadPoolExecutor executor;
	public String name;
	
	public final String getName()
	{
		// Never returns null; an unset name reads as "".
		return name != null ? name : "";
	}
	
	public Options options = new Options();	
	
	public final Options getOptions()
	{
		return options;
	}
	
	/**
	 * Gives an unfrozen copy, so changes by the caller do not reach the live options.
	 */
	public Options snapshotOptions()
	{
		return options.copy();
	}
	
	/**
	 * Copy-on-write, so each notify loop iterates over a snapshot, and listeners may add or remove
	 * listeners during a callback.
	 */
	public CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
	
	public abstract void transmit(final TransportLayer packet, String host);

	public final void notifyListeners(final SessionLayer session)
	{
	for(Listener l : this.listeners)
	{
	l.onStarted(this, session);
	}
	}

	public final void handleException(Exception ex)
	{
	for(Listener l : this.listeners)
	{
	}
	}


	
	/**
	 * Always ends by throwing a RuntimeException that wraps t. On the scheduler thread this
	 * propagates out of afterExecute.
	 */
	public final void handleFailure(Throwable t, String threadName)
	{
	for(Listener l : this.listeners)
	{	
	}
	throw new RuntimeException(t);
	}
	
	public final void handleEvent(final AddressCodec event, SessionLayer session)
	{
	for(Listener l : this.listeners)
	{
	}
	}
	
	public abstract void start();
	
	public abstract DeviceInformation getDeviceInfo();
	
public final void startScheduler() {
	// Does nothing while an executor exists, so repeated calls do not start a second ticker.
	if (this.executor == null) {
		executor = new TaskScheduler(this, 1, new NetworkThreadFactory(this));
		// With both policies false, shutdown discards pending periodic and delayed work instead of
		// letting it run.
		executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		// Fixed delay: each tick starts 5 ms after the previous one finishes, so a slow start()
		// stretches the interval instead of causing ticks to pile up.
		executor.scheduleWithFixedDelay(new PeriodicTask2(this), TICK_TIME_INTERVAL_MILLISEC, TICK_TIME_INTERVAL_MILLISEC, TimeUnit.MILLISECONDS);
	}
}

public final void stopScheduler()
{
	if(this.executor!=null)
	{
	// shutdown does not wait for a tick that is already running.
	this.executor.shutdown();
	this.executor=null;
	}
}

public final void removeListener(Listener listener, boolean reserved)
{
// Only the most recently added occurrence is removed, since addListener accepts duplicates. A
// listener that is not present is a no-op.
int index = listeners.lastIndexOf(listener);
if (index >= 0) {
listeners.remove(index);
}

}
 
public final void addListener(Listener listener, boolean reserved)
{
this.listeners.add(listener);
}

public final void notifyPacketEvent(Packet packet, int allows, SessionLayer session)
{
	for (Listener listener : this.listeners) {
	}
}
private final static long TICK_TIME_INTERVAL_MILLISEC = 5;

public final void notifyPacketListeners(Packet packet, SessionLayer session)
{
	for (Listener listener : this.listeners) {
		listener.onPacket(packet);
	}
}

public final void notifyPacketDropped(Packet packet, SessionLayer session)
{
	for (Listener listener : this.listeners) {
	}
}

public abstract void sendPacket(Packet packet, TransportLayer address);

public final void notifyStateChanged(PairingAddress newActive)
{
for(Listener l : this.listeners)
{
}
}

public abstract boolean isAcceptable(PairingAddress address);


/**
 * Monotonic milliseconds, usable only for measuring elapsed time, not as wall-clock time.
 */
public long nowMillis() {
	return System.nanoTime() / 1000000L;
}

/**
 * A filter returns the packet to pass on, or null to drop it.
 */
public interface NetworkProblem {

	public Packet filterOutgoing(Packet packet);
	public Packet filterIncoming(Packet packet);
	public void configure(KeyValueMap prefs);

}

public final void notifyError(PairingAddress address, int code, Exception ex)
{
for(Listener l : this.listeners)
{
// Listeners receive only this layer and the code.
l.onError(this, code);
}
}

public abstract boolean applyEnabled(boolean enabled);

public final void notifyStopped(SessionLayer session)
{
	for (Listener listener : this.listeners) {
		listener.onStopped(session);
	}
}


public final void notifyDisconnected(PairingAddress address)
{
	for (Listener listener : this.listeners) {
	}
}

public abstract PairingAddress currentState();

public final void notifyConnected(PairingAddress address)
{
	for (Listener listener : this.listeners) {
	}
}

/**
 * No-op implementations, so a subclass overrides only the callbacks it needs.
 */
public static class ListenerAdapter implements Listener
{

@Override
public void onStopped(SessionLayer device) {
	
}

@Override
public void onError(NetworkLayer device, int device2) {
	
}

@Override
public void onStarted(NetworkLayer device, SessionLayer session) {
	
}

@Override
public void onPacket(Packet address) {
	
}

}

/**
 * Simulated loss in one direction. After startAfter packets it drops the next dropFor, then either
 * stops or restarts the cycle.
 */
public static final class PacketDropper implements NetworkProblem {
	
	
	private String direction;
	private int sequence;
	private int count;
	private int startAfter;
	private int dropFor;
	private boolean repeat;

	public PacketDropper(String dir)
	{
		direction = dir;
		sequence = 0;
		count = 0;
		startAfter = 40;
		dropFor = 4;
		repeat = false;
	}
	/**
	 * Defaults trace: packets 1–40 pass, 41–44 are dropped, and the 45th passes and ends the
	 * cycle. count keeps the running total that is logged.
	 */
	private boolean shouldDrop()
	{
		boolean result = false;
		if (sequence >= 0) {
			count += 1;
			sequence += 1;
			if (sequence > startAfter && sequence <= startAfter + dropFor) {
				Logger2.getInstance().info("timeToDrop", "dropping %s packet %d (#%d in sequence)", direction, count, sequence);
				result = true;
			} else if (sequence > startAfter + dropFor) {
				// Resetting to 1 means 40 more packets (45–84) pass before the next drop. A value
				// of -1 stops counting for good.
				if (repeat) {
					sequence = 1;
				} else {
					sequence = -1;
				}
			}
		}
		return result;
	}
	@Override
	public final Packet filterOutgoing(Packet packet) {
		// shouldDrop is consulted only when the direction check passes, so traffic in the other
		// direction is neither counted nor dropped.
		return direction == "outgoing" && shouldDrop()? null: packet;
	}
	@Override
	public final Packet filterIncoming(Packet packet) {
		return direction == "incoming" && shouldDrop()? null: packet;
	}
	@Override
	public final void configure(KeyValueMap prefs) {
		final String startKey = String.format(
				Locale.ROOT, "drop-%s-start-after", direction);
		if (prefs.containsKey(startKey)) {
			startAfter = Integer.parseInt(prefs.get(startKey));
		}
		final String dropKey = String.format(
				Locale.ROOT, "drop-%s-drop-for", direction);
		if (prefs.containsKey(dropKey)) {
			dropFor = Integer.parseInt(prefs.get(dropKey));
		}
		final String repeatKey = String.format(
				Locale.ROOT, "drop-%s-repeat", direction);
		if (prefs.containsKey(repeatKey)) {
			repeat = Truthiness.isTruthy((Object) prefs.get(repeatKey));
		}
		Logger2.getInstance().info("setNetworkProblemOptions",
				"dropping %s packets; start after: %d, drop for: %d, repeat: %s",  
				direction, startAfter, dropFor, repeat?"yes":"no");
	}
	
}

public ArrayList<NetworkProblem> problems = null;

public final void configure(KeyValueMap config)
{
	// Replaces the options outright with a new unfrozen instance built from config.
	this.options = new Options(config);
	if (config.containsKey("network-problems")) {
		String problemList = config.get("network-problems");
		String[] dropRules = StringUtils.split(problemList, new char[]{','});
		for (String rule: dropRules) {
			NetworkProblem problem;
			if (Comparators.ignoreCase.compare("drop-outgoing", rule) == 0) {
				problem = new PacketDropper("outgoing");
			} else if (Comparators.ignoreCase.compare("drop-incoming", rule) == 0) {
				problem = new PacketDropper("incoming");
			} else {
				// Rules before the bad one have already been added to problems.
				throw new IllegalArgumentException(String.format(Locale.ROOT, "Unrecognized network-problem: \"%s\"", rule));
			}
			problem.configure(config);
			// Created lazily, so problems stays null when no rule is configured.
			if (problems == null) {
				problems = new ArrayList<>();
			}
			problems.add(problem);
		}
	}
}

/**
 * Runs the packet through each problem's incoming filter in list order. It stops at the first
 * drop, so later problems do not count that packet. It returns the packet unchanged when there are
 * no problems.
 */
public final Packet applyProblems(Packet packet)
{
	Packet updated = packet;
	if (problems != null) {
		Iterator<NetworkProblem> iterator = problems.iterator();
		while (iterator.hasNext()) {
			updated = iterator.next().filterIncoming(updated);
			if (updated == null) break;
		}
	}
	return updated;
}

/** A packet on its way out, through the simulated network problems (null: dropped). */
public final Packet applyOutgoingProblems(Packet packet)
{
	if (problems != null) {
		for (NetworkProblem problem : problems) {
			packet = problem.filterOutgoing(packet);
			if (packet == null) break;
		}
	}
	return packet;
}

/** A packet read from the link for the transport: through the simulated problems, then on if its checksum holds. */
public final void deliverIncoming(Packet packet, int length, TransportLayer transport)
{
	Packet updated = applyProblems(packet);
	if (updated == null) return;
	// Listeners see a valid packet before the transport handles it.
	if (updated.verifyChecksum()) {
		notifyPacketListeners(updated, transport.sessionLayer);
		transport.handleIncomingPacket(this, updated);
	} else {
		// A packet that fails the checksum is reported with its length instead of being handed to
		// the transport.
		notifyPacketEvent(updated, length, transport.sessionLayer);
	}
}

}
