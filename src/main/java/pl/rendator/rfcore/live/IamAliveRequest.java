/*
 * Builds the argument map for the periodic "iamAlive" cloud call. Version, send time, interval in
 * seconds, test state and scheduler state are always present. Id, last location, connection type,
 * network type, email and the last handled command id are added only when available, so absent
 * values are left out rather than sent as null.
 */
package pl.rendator.rfcore.live;

import java.util.Date;

import pl.rendator.rfcore.check.TaskSink;
import pl.rendator.rfcore.location.LocationSnapshot;
import pl.rendator.rfcore.parse.FieldMap;
import pl.rendator.rfcore.scheduler.SchedulerControl;
import pl.rendator.rfcore.snapshot.NetworkState;
import pl.rendator.rfcore.snapshot.Snapshot;
import pl.rendator.rfcore.snapshot.signal.ConnectionTypeMetric;

public class IamAliveRequest extends FieldMap {
    /**
     * Wire codes for whether a test is running: 0 when no test sink is known, 1 when it is idle, 2
     * while a test runs.
     */
    private enum TestState {
        UNKNOWN(0),
        IDLE(1),
        TESTING(2);

        private final int value;

        TestState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Wire codes for the test scheduler: 0 when no scheduler is known, 1 stopped, 2 started.
     */
    private enum SchedulerState {
        UNKNOWN(0),
        STOPPED(1),
        STARTED(2);

        private final int value;

        SchedulerState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public IamAliveRequest(
            String installationId,
            String email,
            int interval,
            String lastCommandId,
            LocationSnapshot location,
            TaskSink<?> checkFilter,
            SchedulerControl scheduler,
            Snapshot status
            ) {
        putField("version", 3);
        putField("date", new Date());

        if (installationId != null) {
            putField("id", installationId);
        }

        if (location != null) {
            putField("posLatitude", location.getLatitude());
            putField("posLongitude", location.getLongitude());
            // posTime is the fix time stored in the location, not the time the snapshot was taken.
            putField("posTime", location.getTime());
            putField("posAccuracy", location.getAccuracy());
        }

        if (status != null) {
            NetworkState networkState = status.getNetwork();

            ConnectionTypeMetric connectionType = networkState.getConnectionType();
            // Empty metrics are skipped, so the server then sees no conType or netType key.
            if (!connectionType.isEmpty()) {
                putField("conType", connectionType.getRawValue());
            }

            if (!networkState.getNetworkType().isEmpty()) {
                putField("netType", networkState.getNetworkType().getRawValue());
            }
        }

        if (email != null) {
            putField("email", email);
        }

        TestState testState = TestState.UNKNOWN;
        if (checkFilter != null) {
            testState = checkFilter.isRunning() ? TestState.TESTING : TestState.IDLE;
        }

        SchedulerState schedulerState = SchedulerState.UNKNOWN;
        if (scheduler != null) {
            schedulerState = scheduler.isStarted() ? SchedulerState.STARTED : SchedulerState.STOPPED;
        }

        // Callers pass seconds; LiveUpdater sends intervalMs / 1000, so 60000 ms becomes 60.
        putField("interval", interval);

        if (lastCommandId != null) {
            putField("lastCommandId", lastCommandId);
        }

        putField("testState", testState.getValue());

        putField("schedulerState", schedulerState.getValue());
    }
}
