/*
 * Implements TrafficSource by passing each call to the matching android.net.TrafficStats static
 * method, with no caching or adjustment.
 */
package pl.rendator.rfcore.traffic;

import android.net.TrafficStats;

public class TrafficStatsSource implements TrafficSource {

    /**
     * TrafficStats returns UNSUPPORTED (-1) for counters the device lacks, and this value is
     * passed on unchanged.
     */
    @Override
    public long getTotalRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    @Override
    public long getUidRxBytes(int uid) {
        return TrafficStats.getUidRxBytes(uid);
    }

    @Override
    public long getTotalTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }

    @Override
    public long getMobileRxBytes() {
        return TrafficStats.getMobileRxBytes();
    }

    @Override
    public long getMobileTxBytes() {
        return TrafficStats.getMobileTxBytes();
    }
}
