package unnamed;

/** {@link AnalyticsEventLogger} under the name some callers use. */
public final class EventTracker extends AnalyticsEventLogger {
    private EventTracker() { }
}
