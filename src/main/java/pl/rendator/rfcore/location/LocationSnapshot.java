/*
 * Wraps an Android Location together with a caller-supplied flag and the wall-clock time the
 * snapshot was made; the getters read through to the wrapped location.
 */
package pl.rendator.rfcore.location;

import android.location.Location;
import android.os.Build;

import java.util.Date;

public class LocationSnapshot {
    private Location location;
    private boolean flagged;
    private long timestampMs;

    private LocationSnapshot(Location location, boolean flagged) {
        this.location = location;
        this.flagged = flagged;
        // Capture time, separate from getTime(), which is the fix time stored in the location.
        timestampMs = new Date().getTime();
    }

    /**
     * Null for a null location, or below API 18, where the mock-provider flag is not available.
     */
    static private Boolean readMockFlag(Location location) {
        if (location == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return location.isFromMockProvider();
        }
        else {
            return null;
        }
    }

    /**
     * Returns null for a null location, so every instance wraps a non-null location and the
     * getters read it without checks.
     */
    public static LocationSnapshot create(Location location, boolean flagged) {
        if (location == null) {
            return null;
        }

        return new LocationSnapshot(location, flagged);
    }

    /**
     * Distance in meters between the two wrapped fixes; another must not be null.
     */
    public float distanceTo(LocationSnapshot another) {
        return location.distanceTo(another.location);
    }

    public long getTimestamp() {
        return timestampMs;
    }

    public long getTime() {
        return location.getTime();
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public boolean hasAccuracy() {
        return location.hasAccuracy();
    }

    public float getAccuracy() {
        return location.getAccuracy();
    }

    public String getProvider() {
        return location.getProvider();
    }

    public Boolean isMockProvider() {
        return readMockFlag(location);
    }

    public boolean isFlagged() {
        return flagged;
    }
}
