/*
 * Carries a period's bounds and a package-to-milliseconds map as filled by a UsageProvider; there
 * are no setters, and the map has no getter.
 */
package pl.rendator.rfcore.usage;

import java.util.Map;

/**
 * Foreground time in milliseconds per package name over one period (epoch milliseconds). Stored
 * with Gson.
 */
public class ApplicationUsage {

    private long startDate;
    private long endDate;
    private Map<String, Long> apps;

    public ApplicationUsage(long startDate, long endDate, Map<String, Long> apps) {
        this.startDate = startDate;
        this.endDate = endDate;
        // The map is kept as passed, so later changes made by the caller through its own reference
        // show through here.
        this.apps = apps;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }
}
