/*
 * Listener that keeps the PermissionHelper passed to its constructor and starts with its active
 * flag set to false.
 */
package pl.rendator.rfcore.listener;

import pl.rendator.rfcore.permission.PermissionHelper;

public class Receiver implements Listener {
    public static final String TAG = Receiver.class.getSimpleName();

    private boolean active;
    private PermissionHelper permissionHelper;

    public Receiver(PermissionHelper permissionHelper) {
        this.permissionHelper = permissionHelper;
        this.active = false;
    }
}
