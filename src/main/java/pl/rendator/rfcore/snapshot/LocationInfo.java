/*
 * Holds one location fix as named metrics with units, filled from a LocationSnapshot by
 * fromLocation or left unset by create. The getters return the metric objects themselves, so
 * callers read and change the same instances that toString prints.
 */
package pl.rendator.rfcore.snapshot;

import pl.rendator.rfcore.location.LocationSnapshot;
import pl.rendator.rfcore.snapshot.signal.FixDateMetric;
import pl.rendator.rfcore.signal.RawMetric;

public class LocationInfo {
    public static final String TAG = LocationInfo.class.getSimpleName();

    private FixDateMetric fixTime = new FixDateMetric("Fix date");
    private RawMetric<Double> latitude = new RawMetric<Double>("Latitude", "deg");
    private RawMetric<Double> longitude = new RawMetric<Double>("Longitude", "deg");
    private RawMetric<Integer> accuracy = new RawMetric<Integer>("Accuracy", "m");
    private RawMetric<String> provider = new RawMetric<String>("Provider", null);
    private RawMetric<Boolean> mockLocation = new RawMetric<Boolean>("Location from mock", null);
    private RawMetric<Boolean> mockEnabled = new RawMetric<Boolean>("Location mock enabled", null);

    private LocationInfo(){
    }

    public static LocationInfo fromLocation(LocationSnapshot snapshot){
        LocationInfo res = LocationInfo.create();
        // A null snapshot yields an instance whose metrics were never set, rather than null.
        if (snapshot == null){
            return res;
        }

        res.fixTime.setSingle(snapshot.getTime());
        // Coordinates pass 999.0 as setBoth's second argument, a value outside any valid latitude
        // or longitude; accuracy below passes -1.
        res.latitude.setBoth(snapshot.getLatitude(), 999.0);
        res.longitude.setBoth(snapshot.getLongitude(), 999.0);

        if (snapshot.hasAccuracy()){
            // The cast drops the fraction, so an accuracy of 12.7 m is stored as 12; with no
            // accuracy the metric is marked invalid with -1 instead.
            res.accuracy.setBoth((int) snapshot.getAccuracy(), -1);
        } else {
            res.accuracy.setInvalid(-1);
        }

        res.provider.setBoth(snapshot.getProvider(), null);
        res.mockLocation.setBoth(snapshot.isMockProvider(), null);
        res.mockEnabled.setBoth(snapshot.isFlagged(), null);

        return res;
    }

    public static LocationInfo create(){
        return new LocationInfo();
    }

    public RawMetric<Long> getFixTime() {
        return fixTime;
    }

    public RawMetric<Double> getLatitude() {
        return latitude;
    }

    public RawMetric<Double> getLongitude() {
        return longitude;
    }

    public RawMetric<Integer> getAccuracy() {
        return accuracy;
    }

    public RawMetric<Boolean> isFromMock() {
        return mockLocation;
    }

    public RawMetric<Boolean> isMockEnabled() {
        return mockEnabled;
    }

    @Override
    public String toString() {
        // Concatenates each metric's own text in field order, with no separator added here.
        String res = "";

        res += fixTime;
        res += latitude;
        res += longitude;
        res += accuracy;
        res += provider;
        res += mockLocation;
        res += mockEnabled;

        return res;
    }
}
