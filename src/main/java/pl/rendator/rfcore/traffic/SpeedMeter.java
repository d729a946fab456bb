/*
 * Periodic traffic speed meter with receive and transmit rates and an update listener.
 */
package pl.rendator.rfcore.traffic;

public interface SpeedMeter {

    public interface Listener {

        void onUpdate(SpeedMeter speedMeter);
    }

    long getRxSpeed();

    void setListener(Listener listener);

    long getTxSpeed();
}
