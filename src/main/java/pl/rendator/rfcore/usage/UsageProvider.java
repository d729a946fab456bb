package pl.rendator.rfcore.usage;

/**
 * Source of per-application usage between two epoch-millisecond dates.
 */
public interface UsageProvider {

    /**
     * Null when usage cannot be read.
     */
    ApplicationUsage getUsage(long startDate, long endDate);
}
