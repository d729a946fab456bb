/*
 * Byte counters for all traffic, mobile traffic and one uid's received traffic.
 */
package pl.rendator.rfcore.traffic;

public interface TrafficSource {

    long getTotalRxBytes();

    long getUidRxBytes(int uid);

    long getTotalTxBytes();

    long getMobileRxBytes();

    long getMobileTxBytes();
}
