/*
 * Lazily creates one TrafficStatsSource and one SpeedMeterImpl in static fields and returns them
 * on later calls.
 */
package pl.rendator.rfcore.traffic;

public class SpeedMeterProvider {

    private static TrafficSource source;
    private static SpeedMeter meter;

    private TrafficSource createSource() {
        return new TrafficStatsSource();
    }

    private SpeedMeter createMeter() {
        return new SpeedMeterImpl(getSource());
    }

    public synchronized TrafficSource getSource()  {
        if (source == null) {
            source = createSource();
        }
        return source;
    }

    /**
     * A meter starts sampling when it is built, so the first getMeter call starts the
     * once-per-second schedule.
     */
    synchronized public SpeedMeter getMeter() {
        if (meter == null) {
            meter = createMeter();
        }
        return meter;
    }

}
