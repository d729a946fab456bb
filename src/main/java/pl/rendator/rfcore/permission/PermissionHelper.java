/*
 * Requests Android runtime permissions by group and matches result codes back to their requester.
 * Groups are registered statically, each identified by its list index. A requester (activity or
 * fragment) is numbered by its simple class name in first-use order, and its request code is 10 +
 * requesterIndex × groupCount + groupIndex. ensureGroup collects a group's missing permissions,
 * can show a rationale dialog first, and requests only those permissions; isRequestCodeFor decodes
 * a code with the same arithmetic on the same instance. Separate checks report missing group,
 * overlay and usage-stats access.
 */
package pl.rendator.rfcore.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import pl.rendator.SdkConfig;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class PermissionHelper {

	/**
	 * Must stay declared before the group constants, whose static initializers run in textual
	 * order and append here, giving indices 0 to 5 and a size of 6.
	 */
	private static final List<String[]> permissionGroups = new ArrayList<>();

	/**
	 * Index 0, used by both ensureGroupFor methods, needsGroupPermission and isRequestCodeFor.
	 */
	private static final int locationPhoneInternetGroup = registerPermissionGroup(new String[] {
			ACCESS_FINE_LOCATION,
			ACCESS_COARSE_LOCATION,
			READ_PHONE_STATE,
			INTERNET
	});

	private static final int storagePermissionGroup = registerPermissionGroup(new String[] {
			READ_EXTERNAL_STORAGE,
			WRITE_EXTERNAL_STORAGE}
	);

	private static final int internetPermissionGroup = registerPermissionGroup(new String[] {
			INTERNET
	});

	private static final int locationOnlyPermissionGroup = registerPermissionGroup(new String[] {
			ACCESS_FINE_LOCATION,
			ACCESS_COARSE_LOCATION
	});

	private static final int noPermissionGroup = registerPermissionGroup(new String[] {});

	private static final int phoneStatePermissionGroup = registerPermissionGroup(new String[] {
			READ_PHONE_STATE
	});

	/**
	 * A name's position is its requester index. The list belongs to this instance, so only the
	 * helper that issued a code can decode it. Classes with the same simple name share an index.
	 */
	private List<String> requesterNames = new ArrayList<>();

	/**
	 * Returns base request code for object
	 *
	 * @param index unique index of object for group of objects you can extract using requestCodeWithIndex(..)
	 *
	 * @return base request code for object
	 */

	private int requestCodeBase(int index) {
		// Each requester owns a block of groupCount codes: with 6 groups, requester 0 starts at
		// 10, requester 1 at 16 and requester 2 at 22.
		return 10 + index * permissionGroups.size();
	}

	private int requestCodeWithIndex(int index, int eligibleFor) {
		// Example: requester 1 asking for group 5 gets 16 + 5 = 21.
		return requestCodeBase(index) + eligibleFor;
	}

	private int requestCodeFor(Activity activity, Fragment fragment) {
		// The fragment takes precedence, so a fragment and its host activity are numbered
		// separately.
		if (fragment != null) {
			return requestCodeForObject(fragment);
		} else {
			return requestCodeForObject(activity);
		}
	}

	private int requestCodeForObject(Object object) {
		String name = object == null ? null : object.getClass().getSimpleName();
		return requestCodeForName(name);
	}

	private int requestCodeForName(String key) {
		// Unseen names are registered, so even a lookup assigns a new index.
		if (!requesterNames.contains(key)) {
			requesterNames.add(key);
		}
		return requesterNames.indexOf(key);
	}

	private static int registerPermissionGroup(String[] permissions) {
		permissionGroups.add(permissions);
		return permissionGroups.size() - 1;
	}

	private String messageOrDefault(Activity activity, String message, int defaultMessageResourceID) {
		return message == null ? activity.getString(defaultMessageResourceID) : message;
	}

	private void ensureGroup(final Activity activity, final Fragment fragment, final int groupIndex, String message) {

		final List<String> denied = new ArrayList<>();
		boolean needExplanation = false;

		String[] requestedGroup = permissionGroups.get(groupIndex);

		for (String p : requestedGroup) {
			// Once any denied permission asks for a rationale, the needExplanation term keeps the
			// flag set for the rest of the loop.
			if (collectDeniedPermission(activity, fragment, denied, p) || needExplanation) {
				needExplanation = true;
			} else {
				needExplanation = false;
			}
		}

		// Nothing happens when everything is granted. Otherwise only the denied permissions are
		// requested, behind a dialog whose Cancel button does nothing.
		if (denied.size() > 0) {
			if (needExplanation) {
				showRationaleDialog(activity, messageOrDefault(activity, message, SdkConfig.permissionUsageDescription), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						requestPermissionsNow(activity, fragment, groupIndex, denied);
					}
				});
			} else {
				requestPermissionsNow(activity, fragment, groupIndex, denied);
			}
		}
	}

	private void requestPermissionsNow(Activity activity, Fragment fragment, int groupIndex, List<String> denied) {

		// The code ties the result back to this requester and group through isRequestCodeFor.
		int requestCode = requestCodeWithIndex(requestCodeFor(activity, fragment), groupIndex);
		String[] permissionsArray = denied.toArray(new String[denied.size()]);
		if (fragment != null) {
			fragment.requestPermissions(permissionsArray, requestCode);
		} else {
			ActivityCompat.requestPermissions(activity, permissionsArray, requestCode);
		}
	}

	private void showRationaleDialog(Activity activity, String message, DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder builder = buildRationaleDialog(activity, message, okListener);
		builder.setNegativeButton(android.R.string.cancel, null).create().show();
	}

	private boolean collectDeniedPermission(Activity activity, Fragment fragment, List<String> denied, String permission) {
		// Returns whether the platform suggests a rationale for a missing permission, and false
		// for a granted one.
		if (!hasPermission(activity, permission)) {

			denied.add(permission);

			if (fragment != null) {
				return fragment.shouldShowRequestPermissionRationale(permission);
			} else {
				return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
			}
		} else {
			return false;
		}
	}

	private boolean hasPermission(Context context, String permission) {
		// A null context or permission counts as not granted.
		return context != null && permission != null &&
				ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	private boolean hasMissingPermission(Context context, String[] permissions) {
		// An empty group has nothing missing.
		for (String p : permissions) {
			if (!hasPermission(context, p))
				return true;
		}

		return false;
	}

	private boolean matchesRequestCode(Object object, int requestedGroupIndex, int requestCode) {
		// Example: requester 1 owns [16, 22); code 16 gives offset 0 and matches group 0, 17 does
		// not, and 10 lies outside. An object this helper has not seen is registered here with a
		// new block above all issued codes, so it matches none of them.
		int currentRequestIndex = requestCodeForObject(object);
		int myRequestBase = requestCodeBase(currentRequestIndex);
		if (requestCode < myRequestBase || requestCode >= requestCodeBase(currentRequestIndex + 1)) {
			return false;
		} else {
			int target = requestCode - myRequestBase;
			return target == requestedGroupIndex;
		}
	}

	private AlertDialog.Builder buildRationaleDialog(Activity activity, String message, DialogInterface.OnClickListener okListener) {
		return new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener);
	}

	public void ensureGroupForActivity(Activity activity, String message) {
		ensureGroup(activity, null, locationPhoneInternetGroup, message);
	}

	public void ensureGroupForFragment(Fragment fragment, String message) {
		// The fragment must be non-null, and the rationale dialog is built on its activity.
		ensureGroup(fragment.getActivity(), fragment, locationPhoneInternetGroup, message);
	}

	public boolean needsGroupPermission(Activity activity) {
		return hasMissingPermission(activity, permissionGroups.get(locationPhoneInternetGroup));
	}

	public boolean needsOverlayPermission(Context context) {
		// Before API 23 this returns false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(context)) {
				return true;
			}
		}
		return false;
	}


	public boolean isRequestCodeFor(Object object, int requestCode) {
		return matchesRequestCode(object, locationPhoneInternetGroup, requestCode);
	}

	public boolean needsUsageStatsAccess(Context context) {
		// A missing READ_PHONE_STATE alone makes this true.
		if (hasMissingPermission(context, permissionGroups.get(phoneStatePermissionGroup))) {
			return true;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}
		AppOpsManager opsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

		int permissionCode = opsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
				android.os.Process.myUid(), context.getPackageName());

		// For MODE_DEFAULT the answer falls back to the PACKAGE_USAGE_STATS permission check.
		if (permissionCode == AppOpsManager.MODE_DEFAULT) {
			return !hasPermission(context, Manifest.permission.PACKAGE_USAGE_STATS);
		}

		// Any other mode except MODE_ALLOWED, for example MODE_IGNORED or MODE_ERRORED, means
		// access is still needed.
		return permissionCode != AppOpsManager.MODE_ALLOWED;
	}
}
