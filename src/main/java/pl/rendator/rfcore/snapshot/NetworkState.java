/*
 * Gathers a one-time picture of the phone's network: identity, operator, SIM, call and data
 * activity, connection, service state and APN. fromSources copies values out of a PhoneState and
 * the optional platform objects into named metric fields, while create yields the same fields left
 * unset. The getters return the metric objects directly, and toString prints them in five groups
 * separated by newlines.
 */
package pl.rendator.rfcore.snapshot;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.telephony.ServiceState;

import pl.rendator.rfcore.snapshot.phone.PhoneState;
import pl.rendator.rfcore.snapshot.signal.CallStateMetric;
import pl.rendator.rfcore.snapshot.signal.ConnectionStateMetric;
import pl.rendator.rfcore.snapshot.signal.ConnectionTypeMetric;
import pl.rendator.rfcore.snapshot.signal.DataActivityMetric;
import pl.rendator.rfcore.snapshot.signal.DataStateMetric;
import pl.rendator.rfcore.signal.NetworkTypeMetric;
import pl.rendator.rfcore.snapshot.signal.OperatorMetric;
import pl.rendator.rfcore.signal.RawMetric;
import pl.rendator.rfcore.signal.ServiceStateMetric;

public class NetworkState {
    public static final String TAG = NetworkState.class.getSimpleName();

    private RawMetric<String> subscriberId = new RawMetric<String>("Subscriber Id", null);
    private RawMetric<String> deviceId = new RawMetric<String>("Device Id", null);
    private RawMetric<String> softwareVersion = new RawMetric<String>("Device Software Version", null);

    private RawMetric<String> countryIso = new RawMetric<String>("Network Country Iso", null);
    private OperatorMetric operator = new OperatorMetric("Network Operator");
    private NetworkTypeMetric networkType = new NetworkTypeMetric("Network Type");
    private RawMetric<Boolean> roaming = new RawMetric<Boolean>("Is Roaming", null);

    private RawMetric<String> simCountryIso = new RawMetric<String>("Sim Country Iso", null);
    private OperatorMetric simOperator = new OperatorMetric("Sim Operator");

    private RawMetric<String> line1Number = new RawMetric<String>("Line 1 Number", null);

    private CallStateMetric callState = new CallStateMetric("Call State");
    private DataActivityMetric dataActivity = new DataActivityMetric("Data Activity");
    private DataStateMetric dataState = new DataStateMetric("Data State");

    private ConnectionStateMetric connectionState = new ConnectionStateMetric("Connection State");
    private ConnectionTypeMetric connectionType = new ConnectionTypeMetric("Connection Type");
    private RawMetric<String> ssid = new RawMetric<String>("Ssid", null);

    private ServiceStateMetric serviceState = new ServiceStateMetric("Service State");

    private RawMetric<String> apn = new RawMetric<String>("Apn", null);

    private NetworkState() {
    }

    /**
     * phoneState is read right away and must not be null; networkInfo, wifiInfo and serviceState
     * may be null, and their metrics then stay unset.
     */
    public static NetworkState fromSources(PhoneState phoneState, NetworkInfo networkInfo,
                                           WifiInfo wifiInfo, ServiceState serviceState, String activeApn) {
        NetworkState res = new NetworkState();

        res.subscriberId.setBoth(phoneState.getSubscriberId(), null);
        res.deviceId.setBoth(phoneState.getDeviceId(), null);
        res.softwareVersion.setBoth(phoneState.getSoftwareVersion(), null);

        res.countryIso.setBoth(phoneState.getCountryIso(), null);
        // Operator metrics take both the display name and the numeric operator code from the same
        // PhoneState.
        res.operator.setBoth(phoneState.getOperatorName(), phoneState.getOperatorNumeric());
        // Network type goes through the metric's own update method instead of setBoth, as do
        // connection type and service state below.
        res.networkType.update(phoneState.getNetworkType());
        // Roaming and the call, data activity and data state codes are stored with setSingle, with
        // no second value.
        res.roaming.setSingle(phoneState.isRoaming());

        res.simCountryIso.setBoth(phoneState.getSimCountryIso(), null);
        res.simOperator.setBoth(phoneState.getSimOperatorName(), phoneState.getSimOperatorNumeric());

        res.line1Number.setBoth(phoneState.getLine1Number(), null);

        res.callState.setSingle(phoneState.getCallState());
        res.dataActivity.setSingle(phoneState.getDataActivity());
        res.dataState.setSingle(phoneState.getDataState());

        // ConnectionInfo
        if (networkInfo != null) {
            // The detailed state is stored whole; the type number is then also used to decide
            // whether Wi-Fi data applies.
            res.connectionState.setSingle(networkInfo.getDetailedState());
            int type = networkInfo.getType();
            res.connectionType.update(type);
            // SSID is recorded only when the active connection is Wi-Fi and Wi-Fi info was
            // supplied; for mobile data or a null wifiInfo the ssid metric stays unset.
            if (wifiInfo != null && type == ConnectivityManager.TYPE_WIFI) {
                res.ssid.setBoth(wifiInfo.getSSID(), "");
            }
        }

        if (serviceState != null) {
            // Only the numeric state code is kept from ServiceState.
            res.serviceState.update(serviceState.getState());
        }

        // A null APN is passed to setBoth as is.
        res.apn.setBoth(activeApn, null);

        return res;
    }

    /**
     * Returns a state with every metric unset; Snapshot uses it for a missing network part and
     * TelephonyMonitor after a SecurityException.
     */
    public static NetworkState create() {
        return new NetworkState();
    }

    public RawMetric<String> getSubscriberId() {
        return subscriberId;
    }

    public RawMetric<String> getDeviceId() {
        return deviceId;
    }

    public RawMetric<String> getCountryIso() {
        return countryIso;
    }

    /**
     * The field is an OperatorMetric, but callers get only the RawMetric view of it.
     */
    public RawMetric<String> getOperator() {
        return operator;
    }

    public NetworkTypeMetric getNetworkType() {
        return networkType;
    }

    public RawMetric<Boolean> isRoaming() {
        return roaming;
    }

    public RawMetric<String> getSimOperator() {
        return simOperator;
    }

    public RawMetric<Integer> getCallState() {
        return callState;
    }

    public RawMetric<Integer> getDataActivity() {
        return dataActivity;
    }

    public RawMetric<Integer> getDataState() {
        return dataState;
    }

    public ConnectionStateMetric getConnectionState() {
        return connectionState;
    }

    public ConnectionTypeMetric getConnectionType() {
        return connectionType;
    }

    public RawMetric<String> getSsid() {
        return ssid;
    }

    public ServiceStateMetric getServiceState() {
        return serviceState;
    }

    public RawMetric<String> getApn() {
        return apn;
    }

    @Override
    public String toString() {
        // Groups, one per line: network and roaming, device identity, SIM, call and data activity,
        // then service and connection details; softwareVersion, simCountryIso and line1Number are
        // printed here although no getter returns them.
        String res = "";

        res += countryIso;
        res += operator;
        res += networkType;
        res += roaming;

        res += "\n";
        res += subscriberId;
        res += deviceId;
        res += softwareVersion;

        res += "\n";
        res += simCountryIso;
        res += simOperator;
        res += line1Number;

        res += "\n";
        res += callState;
        res += dataActivity;
        res += dataState;

        res += "\n";
        res += serviceState;
        res += connectionState;
        res += connectionType;
        res += ssid;
        res += apn;

        return res;
    }
}
