/*
 * Supplies the target for tests as a bolts Task, either straight from memory or by running a
 * BestTarget search through the session's check filter. getTarget decides using isLocationChanged
 * and isCacheFresh. The search's completion listener then updates the shared fields: bestTarget,
 * valid, lastFixTime, targetLists and the remembered location. When skipFetch is true the search
 * reuses the cached target lists; otherwise it is given the location, cell ids and operator.
 */
package pl.rendator.rfcore.parse.target;

import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import java.util.List;

import pl.rendator.rfcore.RfCore;
import pl.rendator.rfcore.analytics.ParseHelper;
import pl.rendator.rfcore.check.manager.TestRunner;
import pl.rendator.rfcore.location.LocationSnapshot;
import pl.rendator.rfcore.location.LocationTracker;
import pl.rendator.rfcore.parse.Target;
import pl.rendator.rfcore.parse.check.BestTarget;
import pl.rendator.rfcore.snapshot.NetworkState;
import pl.rendator.rfcore.snapshot.TelephonyMonitor;
import pl.rendator.rfcore.cell.CellData;
import pl.rendator.rfcore.task.Task.TaskEvent;
import pl.rendator.rfcore.task.Task.TaskListener;

/**
 * Default target provider. Keeps the best target found in memory and its position.
 * If the test client moves too far the target is re-fetched.
 */
public class CachedTargetProvider implements TargetProvider {
    public static final String TAG = CachedTargetProvider.class.getSimpleName();

    private TelephonyMonitor settings;
    private LocationTracker locationSource;

    // The best target found
    private Target bestTarget = Target.defaultTarget;
    // Set after each completed search
    private boolean valid = true;

    // Time the best target was found (ms), 0 if unknown
    private long lastFixTime = 0;

    // Target lists from the last loaded search
    private List<List<Target>> targetLists = Target.targetGroups;

    // A remembered position of a previous fix
    private boolean hasLastLocation = false;
    /**
     * This can still be null when hasLastLocation is true, if the loaded search had been started
     * without a location.
     */
    private LocationSnapshot lastLocation = null;

    public CachedTargetProvider(LocationTracker locationSource, TelephonyMonitor settings) {
        this.locationSource = locationSource;
        this.settings = settings;
    }

    /**
     * The returned Task completes only when the listener sees TaskEvent.DONE and ignores other
     * events, so a search that never reaches DONE leaves the Task pending.
     */
    private Task<Target> fetchBestTarget(final boolean skipFetch, final LocationSnapshot location) {
        final RfCore.SessionState sessionState = RfCore.getInstance().getState();

        final TaskCompletionSource<Target> future = new TaskCompletionSource<>();
        final BestTarget targetSearch = createSearch(sessionState, skipFetch, location);

        TaskListener<BestTarget> taskListener = (event, search) -> {
            if (event != TaskEvent.DONE)
                return;

            Target bestTarget = search.getBestTarget();
            valid = true;

            // Target lists and location are replaced only when the search reports itself loaded;
            // otherwise the previous ones are kept.
            if (search.isLoaded()) {
                targetLists = search.getTargetLists();
                hasLastLocation = true;
                lastLocation = location;
            }

            // When nothing is found, lastFixTime becomes 0, so isCacheFresh is false on the next
            // call and another search is started.
            if (bestTarget != null && search.isFound()) {
                this.bestTarget = bestTarget;

                lastFixTime = System.currentTimeMillis();

                Log.i(TAG, String.format("Best target found: %s", bestTarget.getName()));
            } else {
                this.bestTarget = Target.defaultTarget;

                lastFixTime = 0;

                Log.i(TAG, "Best target unknown using default");
            }

            // The result is the field just written, which is the default target when no best
            // target was found.
            future.setResult(this.bestTarget);
        };

        sessionState.getCheckFilter().start(targetSearch, taskListener);

        return future.getTask();
    }

    /**
     * With skipFetch the search gets only the cached target lists. Otherwise it gets the location,
     * plus the cell id and LAC when the snapshot has non-null values, plus the operator even when
     * that is null.
     */
    private BestTarget createSearch(RfCore.SessionState sessionState, boolean skipFetch, LocationSnapshot location) {
        BestTarget targetSearch = ParseHelper.createBestTarget(sessionState, TestRunner.TestOrigin.SYSTEM);
        targetSearch.setSkipFetch(skipFetch);

        if (skipFetch) {
            targetSearch.setTargetLists(targetLists);
        } else {
            targetSearch.setLocation(location);

            CellData cellData = settings.getSnapshot().getCell();

            if (cellData != null) {
                Integer val = cellData.getCidCi().getValue();
                if (val != null)
                    targetSearch.setCid(val);
                val = cellData.getLacTac().getValue();
                if (val != null)
                    targetSearch.setLac(val);
            }

            NetworkState networkState = settings.getSnapshot().getNetwork();

            if (networkState != null) {
                String operator = networkState.getOperator().getValue();
                targetSearch.setOperator(operator);
            }
        }

        return targetSearch;
    }

    /**
     * Despite its name, a true result means the cached lists can be reused without a fetch. For
     * example, a fix 30 km from the last loaded one gives true and 60 km gives false. A missing
     * current location also gives true, while no loaded search yet or no stored location gives
     * false.
     */
    private boolean isLocationChanged(LocationSnapshot location) {
        if (!valid) {
            // Check value known to be not valid anymore
            return true;
        }

        if (!hasLastLocation) {
            // Never checked before
            return false;
        }

        if (location == null) {
            // Location not known
            return true;
        }

        if (lastLocation == null) {
            // Previous check had no location, but now has one?
            return false;
        }

        // 50 km
        float distance = location.distanceTo(lastLocation);
        Log.d(TAG, "Distance to last location: " + distance);

        // The threshold is 50000 in distanceTo's units, which the comment above reads as 50 km.
        return distance < 50f * 1000;
    }

    private boolean isCacheFresh() {
        if (!valid)
            return true;

        // 30 * 60 * 1000 = 1,800,000 ms, which fits in an int, so the cache counts as fresh for 30
        // minutes after a successful fix.
        return System.currentTimeMillis() - lastFixTime < 30 * 60 * 1000; // 30min
    }

    /**
     * The cached target is returned only when both checks pass. A nearby position with a stale fix
     * runs a search over the cached lists, and a far or first position runs a full search.
     */
    @Override
    public Task<Target> getTarget() {
        LocationSnapshot location = locationSource.getLastLocation();
        final boolean skipFetch = isLocationChanged(location);
        final boolean cacheFresh = isCacheFresh();

        if (skipFetch && cacheFresh) {
            return Task.forResult(bestTarget);
        }

        return fetchBestTarget(skipFetch, location);
    }
}
