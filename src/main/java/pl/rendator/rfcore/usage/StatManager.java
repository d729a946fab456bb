/*
 * Collects app usage in consecutive windows. Each load asks the session's usage tracker for the
 * span from the previous successful load to now, or for the past day on the first load. It wraps
 * the result in an AppUsage report and saves it through the session's components. If no tracker is
 * set or it returns null, nothing is saved and the window start stays put, so the next load covers
 * the longer span.
 */
package pl.rendator.rfcore.usage;

import android.content.Context;

import pl.rendator.rfcore.RfCore;
import pl.rendator.rfcore.analytics.ParseHelper;
import pl.rendator.rfcore.parse.AppUsage;

/**
 * Turns the application usage since the last load (at first the last day) into an AppUsage report
 * in the session's store.
 */
public class StatManager {

    /**
     * 24 * 3600 is int arithmetic giving 86,400; the final 1000L makes the product a long of
     * 86,400,000.
     */
    private static final long PERIOD = 24 * 3600 * 1000L;

    private final RfCore.SessionState state;

    /**
     * End of the last collected period; 0 before the first, which then covers the last day.
     */
    private long from;

    public StatManager(RfCore.SessionState state) {
        this.state = state;
    }

    /**
     * Does nothing while usage is not allowed or cannot be read.
     */
    public void load(Context context) {
        UsageProvider tracker = state.getUsageTracker();
        long now = System.currentTimeMillis();
        // For example, a first call at time T queries [T - 86,400,000, T], and a later call at T2
        // queries [T, T2].
        ApplicationUsage usage = tracker == null ? null : tracker.getUsage(from == 0 ? now - PERIOD : from, now);
        if (usage == null) {
            return;
        }
        from = now;
        AppUsage report = ParseHelper.createAppUsage(state);
        report.setUsage(usage);
        report.save(state.getComponents());
    }
}
