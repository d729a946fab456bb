/*
 * Describes a measurement server as a Parse record: name, address, optional ip, latency, upload
 * and download ports, and a numeric type code. TargetType turns that code into a family of check
 * factories. The four createXxxCheck methods at the bottom pick the family through getType and
 * pass it this target. initDefaults builds the built-in targets in memory and fills the static
 * fields, which stay null until it runs. Each later call replaces them with new instances.
 */
package pl.rendator.rfcore.parse;

import com.parse.ParseClassName;

import java.util.ArrayList;
import java.util.List;

import pl.rendator.rfcore.check.ProbeMetrics;
import pl.rendator.rfcore.check.ProbeSettings;
import pl.rendator.rfcore.check.Scorable;
import pl.rendator.rfcore.check.PingCheck;
import pl.rendator.rfcore.check.TcpTransferCheck;
import pl.rendator.rfcore.check.HttpTransferCheck;
import pl.rendator.rfcore.check.UdpPingCheck;
import pl.rendator.rfcore.check.UpPingCheck;

@ParseClassName("Target")
public class Target extends BaseParseObject {
    /**
     * initDefaults assigns these; defaultTarget ends up as the same instance as tiletonTcpTarget.
     */
    public static Target alkooTarget;
    public static Target defaultTarget;
    /**
     * initDefaults fills this with a single group that holds only tiletonTcpTarget.
     */
    public static List<List<Target>> targetGroups;
    public static Target tiletonTarget;
    public static Target tiletonTcpTarget;
    /**
     * Each ParseField is bound to this record under the quoted key; type stores
     * TargetType.getValue(), not the enum itself.
     */
    private ParseField.StringField name = new ParseField.StringField(this, "name");
    private ParseField.StringField address = new ParseField.StringField(this, "address");
    private ParseField.StringField ip = new ParseField.StringField(this, "ip");
    private ParseField.IntegerField latencyPort = new ParseField.IntegerField(this, "latencyPort");
    private ParseField.IntegerField uploadPort = new ParseField.IntegerField(this, "uploadPort");
    private ParseField.IntegerField downloadPort = new ParseField.IntegerField(this, "downloadPort");
    private ParseField.IntegerField type = new ParseField.IntegerField(this, "type");

    /**
     * Each constant's value is the code stored in the type field. The constants differ only in
     * which check classes they build: TILETON uses UdpPingCheck with HTTP transfers, ALKOO uses
     * PingCheck with TCP transfers, and TILETON_TCP uses UpPingCheck with HTTP transfers.
     */
    public enum TargetType {
        TILETON(0) {
            @Override
            public Scorable createLatencyCheck(Target target) {
                UdpPingCheck check = new UdpPingCheck();
                check.setHost(target.getHost());
                check.setPort(target.getLatencyPort());
                check.setExpectedCount(10);
                check.setStepTime(100000);
                check.setStepTimeout(3000000);
                check.setTimeout(10000000L);
                return check;
            }

            @Override
            public ProbeMetrics createPingCheck(Target target) {
                // Unlike the latency check, the ping check uses the address even when an ip is
                // set, and it sets no count or timings.
                UdpPingCheck check = new UdpPingCheck();
                check.setHost(target.getAddress());
                check.setPort(target.getLatencyPort());
                return check;
            }

            @Override
            public ProbeSettings createDownloadCheck(Target target) {
                // The download and upload checks differ only in which port value they pass to
                // setTimeLimit.
                HttpTransferCheck check = new HttpTransferCheck();
                check.setPath(target.getAddress());
                check.setTimeLimit(target.getDownloadPort());
                return check;
            }

            @Override
            public ProbeSettings createUploadCheck(Target target) {
                HttpTransferCheck check = new HttpTransferCheck();
                check.setPath(target.getAddress());
                check.setTimeLimit(target.getUploadPort());
                return check;
            }
        },
        ALKOO(1) {
            @Override
            public Scorable createLatencyCheck(Target target) {
                PingCheck check = new PingCheck();
                check.setHost(target.getHost());
                check.setPort(target.getLatencyPort());
                check.setExpectedCount(10);
                check.setStepTime(100000);
                check.setStepTimeout(3000000);
                check.setTimeout(10000000L);
                return check;
            }

            @Override
            public ProbeMetrics createPingCheck(Target target) {
                PingCheck check = new PingCheck();
                check.setHost(target.getAddress());
                check.setPort(target.getLatencyPort());
                return check;
            }

            @Override
            public ProbeSettings createDownloadCheck(Target target) {
                TcpTransferCheck check = new TcpTransferCheck();
                check.setPath(target.getAddress());
                check.setTimeLimit(target.getDownloadPort());
                return check;
            }

            @Override
            public ProbeSettings createUploadCheck(Target target) {
                TcpTransferCheck check = new TcpTransferCheck();
                check.setPath(target.getAddress());
                check.setTimeLimit(target.getUploadPort());
                return check;
            }
        },
        TILETON_TCP(2) {
            @Override
            public Scorable createLatencyCheck(Target target) {
                UpPingCheck check = new UpPingCheck();
                check.setHost(target.getHost());
                check.setPort(target.getLatencyPort());
                check.setExpectedCount(10);
                check.setStepTime(100000);
                check.setStepTimeout(3000000);
                check.setTimeout(10000000L);
                return check;
            }

            @Override
            public ProbeMetrics createPingCheck(Target target) {
                UpPingCheck check = new UpPingCheck();
                check.setHost(target.getAddress());
                check.setPort(target.getLatencyPort());
                return check;
            }

            @Override
            public ProbeSettings createDownloadCheck(Target target) {
                HttpTransferCheck check = new HttpTransferCheck();
                check.setPath(target.getAddress());
                check.setTimeLimit(target.getDownloadPort());
                return check;
            }

            @Override
            public ProbeSettings createUploadCheck(Target target) {
                HttpTransferCheck check = new HttpTransferCheck();
                check.setPath(target.getAddress());
                check.setTimeLimit(target.getUploadPort());
                return check;
            }
        };

        private int value;

        public abstract Scorable createLatencyCheck(Target target);

        public abstract ProbeMetrics createPingCheck(Target target);

        public abstract ProbeSettings createDownloadCheck(Target target);

        public abstract ProbeSettings createUploadCheck(Target target);

        private TargetType(int value) {
            this.value = value;
        }

        // Unknown values fall back to TILETON
        public static TargetType fromValue(int value) {
            // A linear scan over the constants: 2 gives TILETON_TCP, while 7 or -1 gives TILETON.
            for (TargetType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return TILETON;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Builds a target in memory with a fixed objectId. A null ip leaves the ip field unset, so
     * getHost falls back to the address. The system property rendator.targetHost replaces address
     * and ip (e.g. with this machine).
     */
    private static Target create(String objectId, TargetType type, String name, String address, String ip, int latencyPort, int uploadPort, int downloadPort) {
        Target target = new Target();
        String host = System.getProperty("rendator.targetHost");
        target.setObjectId(objectId);
        target.name.setValueAndSave(name, false);
        target.address.setValueAndSave(host == null ? address : host, false);
        if (ip != null && host == null) {
            target.ip.setValueAndSave(ip, false);
        }
        target.latencyPort.setValueAndSave(Integer.valueOf(latencyPort), false);
        target.uploadPort.setValueAndSave(Integer.valueOf(uploadPort), false);
        target.downloadPort.setValueAndSave(Integer.valueOf(downloadPort), false);
        target.type.setValueAndSave(Integer.valueOf(type.getValue()), false);
        return target;
    }

    public static void initDefaults() {
        // Unless the host override is set, the ALKOO target is the only one built with an ip, so
        // its latency checks go to that ip while pings and transfers use its address.
        tiletonTarget = create("C65SQd7mNL", TargetType.TILETON, "(PL) Primary", "203.0.113.10", null, 5005, 80, 80);
        alkooTarget = create("SjTjWWlb0e", TargetType.ALKOO, "(IT) Milano", "speedtestmi1.telecomitalia.it", "213.82.4.2", 8080, 8080, 8080);
        tiletonTcpTarget = create("rWZKoNS0TL", TargetType.TILETON_TCP, "(PL) Primary TCP", "203.0.113.11", null, 8888, 8888, 8888);
        // defaultTarget refers to the same instance as tiletonTcpTarget, not a copy, so a change
        // made through either field shows in both.
        defaultTarget = tiletonTcpTarget;
        // initDefaults puts only tiletonTcpTarget into a group; tiletonTarget and alkooTarget are
        // set only in their own static fields.
        targetGroups = new ArrayList();
        List<Target> group = new ArrayList();
        group.add(tiletonTcpTarget);
        targetGroups.add(group);
    }

    public String getName() {
        return (String) this.name.getValue();
    }

    public void setIp(String ip) {
        this.ip.setValueAndSave(ip, false);
    }

    // Prefers the IP over the address when one is set
    public String getHost() {
        // An empty ip string counts as unset, so "" also falls back to the address.
        String value = getIp();
        if (value == null || value.isEmpty()) {
            return getAddress();
        }
        return value;
    }

    public String getAddress() {
        return (String) this.address.getValue();
    }

    public String getIp() {
        return (String) this.ip.getValue();
    }

    /**
     * Unboxes the stored Integer, so reading a port that was never set throws
     * NullPointerException; the same holds for the other ports and for getType.
     */
    public int getLatencyPort() {
        return ((Integer) this.latencyPort.getValue()).intValue();
    }

    public int getUploadPort() {
        return ((Integer) this.uploadPort.getValue()).intValue();
    }

    public int getDownloadPort() {
        return ((Integer) this.downloadPort.getValue()).intValue();
    }

    public TargetType getType() {
        // The stored code goes through fromValue, so a code outside 0 to 2 reads back as TILETON.
        return TargetType.fromValue(((Integer) this.type.getValue()).intValue());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Target) {
            return this.address == null ? false : this.address.equals(((Target) o).getAddress());
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Returns the name, or null when none is set.
        return (String) this.name.getValue();
    }

    /**
     * Each factory builds the check from the current field values, so a change to the ip or ports
     * affects only checks created afterwards.
     */
    public Scorable createLatencyCheck() {
        return getType().createLatencyCheck(this);
    }

    public ProbeMetrics createPingCheck() {
        return getType().createPingCheck(this);
    }

    public ProbeSettings createDownloadCheck() {
        return getType().createDownloadCheck(this);
    }

    public ProbeSettings createUploadCheck() {
        return getType().createUploadCheck(this);
    }
}
