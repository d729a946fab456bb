/*
 * Puts a platform UsageProvider behind the session's statistics consent and the usage-access
 * check, and passes the query through unchanged once both pass.
 */
package pl.rendator.rfcore.usage;

import android.content.Context;

import pl.rendator.rfcore.RfCore;

/**
 * Reads usage from the platform provider only while statistics are allowed for the current
 * subscriber and the app has usage access; otherwise gives null.
 */
public class UsageCollector implements UsageProvider {

    private final Context context;
    private final UsageProvider platform;

    public UsageCollector(Context context, UsageProvider platform) {
        this.context = context;
        this.platform = platform;
    }

    @Override
    public ApplicationUsage getUsage(long startDate, long endDate) {
        // The state is fetched on every call rather than captured at construction, so a consent or
        // access change takes effect on the next query.
        RfCore.SessionState state = RfCore.getInstance().getState();
        // needsUsageStatsAccess is true when something is lacking.
        if (platform == null || !state.isStatAllowed() || state.getPermissionHelper().needsUsageStatsAccess(context)) {
            // A null platform returns null before any session method is called.
            return null;
        }
        return platform.getUsage(startDate, endDate);
    }
}
