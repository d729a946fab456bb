/*
 * Declares permission checks and requests for an Activity or a support Fragment; PermissionManager
 * implements it by forwarding to the session's PermissionHelper.
 */
package pl.rendator.sdk;

import android.app.Activity;
import android.support.v4.app.Fragment;

public interface IPermissionManager {

	boolean isPermissionResponse(Activity activity, int requestCode);

	boolean isPermissionResponse(Fragment fragment, int requestCode);

	boolean needsPermission(Activity activity);

	void requestPermissions(Activity activity, String permission);

	void requestPermissions(Fragment fragment, String permission);
}
