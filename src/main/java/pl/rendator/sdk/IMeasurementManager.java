/*
 * Declares control of the measurement service: binding and unbinding, start and stop, reading the
 * latest Measurement, and notification name constants.
 */
package pl.rendator.sdk;

public interface IMeasurementManager {

    String NOTIFICATION_INITIALIZED = "pl.rendator.sdk.INITIALIZED";

    String NOTIFICATION_NEW_DATA = "newGsmData";

    String NOTIFICATION_NEW_SIGNAL = "newGsmSignal";

    void bindService();

    Measurement getLastMeasurement();

    void start();

    void stop();

    void unbindService();

}
