/*
 * Keeps one live Snapshot up to date from telephony sources. start records the Context, builds a
 * PhoneState through the RfCore singleton and fills the network part. listen registers a
 * PhoneStateListener for cell, signal, service, call and data-connection events, and stop
 * unregisters it and drops the PhoneState. The on* methods write into the shared snapshot and
 * stamp it with the current time, and poll pulls cell data on demand. start must run before
 * listen, because listen reuses the stored Context.
 */
package pl.rendator.rfcore.snapshot;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.util.Log;

import java.util.List;

import pl.rendator.rfcore.RfCore;
import pl.rendator.rfcore.location.LocationSnapshot;
import pl.rendator.rfcore.cell.BaseCellSampler;
import pl.rendator.rfcore.cell.CellData;
import pl.rendator.rfcore.cell.CellSampler;
import pl.rendator.rfcore.cell.DetailedCellSampler;
import pl.rendator.rfcore.cell.GsmLteCellSampler;
import pl.rendator.rfcore.cell.LteIdentitySampler;
import pl.rendator.rfcore.cell.RadioChannelSampler;
import pl.rendator.rfcore.cell.WcdmaCellSampler;
import pl.rendator.rfcore.snapshot.phone.PhoneState;

public class TelephonyMonitor {
    public static final String TAG = TelephonyMonitor.class.getSimpleName();

    /**
     * Created once and changed in place; getSnapshot returns this same object, so readers see
     * later updates.
     */
    private Snapshot snapshot = Snapshot.empty();
    private boolean started = false;

    private PhoneStateListener phoneListener;
    private PhoneState telephony;
    private Context context;
    /**
     * Chosen by SDK level on first use, then cached for the monitor's lifetime.
     */
    private CellSampler platformApi;

    private CellSampler createPlatformApi() {
        // Checks run from the newest SDK level down, so a device gets the sampler for the highest
        // level it meets; an API 26 device gets DetailedCellSampler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            return new LteIdentitySampler();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new DetailedCellSampler();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new RadioChannelSampler();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new WcdmaCellSampler();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return new GsmLteCellSampler();
        } else {
            return new BaseCellSampler();
        }
    }

    private CellSampler getPlatformApi(){
        if (platformApi == null){
            platformApi = createPlatformApi();
        }
        return platformApi;
    }

    private void initTelephony(Context context, int subscriptionId) {
        // Replaces any previous PhoneState, then refreshes the network part from it.
        this.telephony = RfCore.getInstance().getState().getNetworkInfo().createPhoneState(context, subscriptionId);
        this.refreshAll();
    }

    private boolean refreshAll(){
        // With all-null sources only PhoneState values are read, so connection, SSID, service
        // state and APN stay unset.
        return onNetworkState(null, null, null, null);
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    public void start(Context context, int subscriptionId){
        this.context = context;
        this.initTelephony(context, subscriptionId);
    }

    /**
     * Any earlier registration is removed first, so at most one listener is registered through
     * this monitor at a time.
     */
    public synchronized void listen(PhoneStateListener listener, int subscriptionId){
        if (started){
            stop();
        }

        started = true;
        initTelephony(context, subscriptionId);
        phoneListener = listener;
        // Subscribes to six event kinds at once on the newly built PhoneState.
        telephony.listen(listener, PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_CELL_LOCATION |
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE |
                PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    /**
     * New location available
     */
    public void onLocation(LocationSnapshot loc){
        snapshot.setLocation(loc);
        snapshot.setTimestamp(System.currentTimeMillis());
    }

    /**
     * New signal info available
     */
    public void onSignal(SignalInfo sig) {
        snapshot.setSignal(sig);
        snapshot.setTimestamp(System.currentTimeMillis());
    }

    /**
     * New network state available
     */
    public void onNetwork(NetworkState net){
        snapshot.setNetwork(net);
        snapshot.setTimestamp(System.currentTimeMillis());
    }

    /**
     * Power state change
     */
    public void onPower(PowerState power){
        snapshot.setSystem(power);
        snapshot.setTimestamp(System.currentTimeMillis());
    }

    /**
     * New traffic stats available
     */
    public void onTraffic(TrafficInfo traffic){
        snapshot.setTraffic(traffic);
        snapshot.setTimestamp(System.currentTimeMillis());
    }

    /**
     * Clears started and the PhoneState even when nothing was registered; afterwards poll and
     * onNetworkState return false until telephony is set up again.
     */
    public synchronized void stop() {
        started = false;

        if (telephony != null && phoneListener != null) {
            telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }

        telephony = null;
        phoneListener = null;
    }

    /**
     * Returns false without a PhoneState. Cell info is tried first; cell location is read only
     * when onCellInfo returned false, which happens on a SecurityException.
     */
    public boolean poll(){
        if (telephony == null){
            return false;
        }

        if (onCellInfo(null)){
            return true;
        }

        return onCellLocation(null);
    }

    public boolean onCellLocation(CellLocation loc){
        try {
            // A null argument means read the current location from the PhoneState.
            loc = loc == null ? telephony.getCellLocation() : loc;

            CellSampler cellApi = getPlatformApi();
            // The sampler writes into the snapshot's existing CellData; its result only decides
            // whether the timestamp moves, and the method returns true even when nothing changed.
            boolean res = cellApi.readLocation(snapshot.getCell(), loc);
            if (res){
                snapshot.setTimestamp(System.currentTimeMillis());
            }

            return true;
        } catch(SecurityException e){
            Log.d(TAG, "Security exception");
            snapshot.setCell(CellData.create());
            snapshot.setTimestamp(System.currentTimeMillis());
        }

        return false;
    }

    public boolean onCellInfo(List<CellInfo> info) {
        try {
            // Null means fetch all cell info now; neighbouring cells are fetched as well and
            // passed to the sampler.
            info = info == null ? telephony.getAllCellInfo() : info;

            List<NeighboringCellInfo> neighbouringCellInfo =
                    telephony == null ? null : telephony.getNeighboringCellInfo();

            CellSampler cellApi = getPlatformApi();
            boolean res = cellApi.readCellInfo(snapshot.getCell(), info, neighbouringCellInfo);
            if (res){
                snapshot.setTimestamp(System.currentTimeMillis());
            }
            return true;
        } catch(SecurityException e){
            Log.d(TAG, "Security exception");
            snapshot.setCell(CellData.create());
            snapshot.setTimestamp(System.currentTimeMillis());
        }

        return false;
    }

    public boolean onNetworkState(NetworkInfo networkInfo, WifiManager wifiManager,
                                  ServiceState serviceState, String activeApn){
        // Does nothing and returns false before start or after stop.
        if (telephony == null) return false;

        try {
            // Wi-Fi info is read only when a WifiManager is supplied; fromSources uses it only for
            // Wi-Fi connections.
            WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
            NetworkState res = NetworkState.fromSources(telephony, networkInfo, wifiInfo, serviceState, activeApn);
            onNetwork(res);
            return true;
        } catch(SecurityException e){
            Log.d(TAG, "Security exception");
            // On SecurityException the network part becomes an empty NetworkState, still
            // timestamped through onNetwork.
            onNetwork(NetworkState.create());
        }

        return false;
    }
}
