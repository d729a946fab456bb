/*
 * Bundles one time-stamped reading of location, signal, cell, network, power and traffic state.
 * The constructor replaces each null part with an empty instance, so a new Snapshot has no null
 * parts. The setters store what they are given, except setLocation, which converts a
 * LocationSnapshot through LocationInfo.fromLocation. TelephonyMonitor keeps one instance and
 * updates it in place through these setters.
 */
package pl.rendator.rfcore.snapshot;

import android.text.format.DateFormat;

import pl.rendator.rfcore.location.LocationSnapshot;
import pl.rendator.rfcore.cell.CellData;

public class Snapshot {
    private long timestamp;
    private LocationInfo location;
    private SignalInfo signal;
    private CellData cell;
    private NetworkState network;
    private PowerState system;
    private TrafficInfo traffic;

    private Snapshot(long timestamp, LocationInfo loc, CellData cell, SignalInfo sig, NetworkState net, PowerState system, TrafficInfo traffic) {
        this.timestamp = timestamp;
        this.location = loc == null ? LocationInfo.create() : loc;
        this.signal = sig == null ? SignalInfo.create() : sig;
        this.cell = cell == null ? CellData.create() : cell;
        this.network = net == null ? NetworkState.create() : net;
        this.system = system == null ? PowerState.empty() : system;
        this.traffic = traffic == null ? TrafficInfo.create() : traffic;
    }

    public static Snapshot create(long timestamp, LocationInfo loc, CellData cell, SignalInfo sig, NetworkState net, PowerState system,  TrafficInfo traffic){
        return new Snapshot(timestamp, loc, cell, sig, net, system, traffic);
    }

    public static Snapshot empty(){
        // Timestamp 0 and every part empty.
        return new Snapshot(0, null, null, null, null, null, null);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * A null location still yields an empty LocationInfo, never null.
     */
    public void setLocation(LocationSnapshot loc) {
        this.location = LocationInfo.fromLocation(loc);
    }

    /**
     * Unlike the constructor, these setters do not replace null with an empty part, and toString
     * dereferences every part except location.
     */
    public void setCell(CellData cell) {
        this.cell = cell;
    }

    public void setSignal(SignalInfo sig) {
        this.signal = sig;
    }

    public void setNetwork(NetworkState net) {
        this.network = net;
    }

    public void setSystem(PowerState system) {
        this.system = system;
    }

    public void setTraffic(TrafficInfo traffic) {
        this.traffic = traffic;
    }

    public SignalInfo getSignal() {
        return signal;
    }

    public CellData getCell() {
        return cell;
    }

    public LocationInfo getLocation() {
        return location;
    }

    public NetworkState getNetwork() {
        return network;
    }

    public PowerState getSystem() {
        return system;
    }

    public TrafficInfo getTraffic() {
        return traffic;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        // The timestamp is formatted in the device's default time zone.
        sb.append("ACQUIRED: ").append(DateFormat.format("yyyy-MM-dd kk:mm:ss", timestamp)).append("\n");
        sb.append("\nLOCATION: \n\n").append(location == null ? "N/A" : location.toString());
        sb.append("\nSYSTEM\n\n").append(system.toString());
        sb.append("\nTRAFFIC\n\n").append(traffic.toString());
        sb.append("\nNETWORK\n\n").append(network.toString());
        sb.append("\nSIGNAL\n\n").append(signal.toString());
        sb.append("\nCELL\n\n").append(cell.toString());

        return sb.toString();
    }
}
