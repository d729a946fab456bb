/*
 * Forwards each permission call to the PermissionHelper of the current RfCore session and holds no
 * state of its own. The Activity and support Fragment overloads map onto the helper's matching
 * methods.
 */
package pl.rendator.sdk.manager;

import android.app.Activity;
import android.support.v4.app.Fragment;

import pl.rendator.rfcore.RfCore;
import pl.rendator.rfcore.RfCore.SessionState;
import pl.rendator.rfcore.permission.PermissionHelper;
import pl.rendator.sdk.IPermissionManager;

public class PermissionManager implements IPermissionManager {

    private SessionState getSession() {
        return RfCore.getInstance().getState();
    }

    /**
     * The helper is looked up on every call, so a replaced session is picked up without recreating
     * this manager.
     */
    private PermissionHelper getPermissionHelper(){
        return getSession().getPermissionHelper();
    }

    @Override
    public boolean isPermissionResponse(Activity activity, int requestCode){
        return getPermissionHelper().isRequestCodeFor(activity, requestCode);
    }

    @Override
    public boolean isPermissionResponse(Fragment fragment, int requestCode){
        return getPermissionHelper().isRequestCodeFor(fragment, requestCode);
    }

    /**
     * Returns the needsGroupPermission result unchanged.
     */
    @Override
    public boolean needsPermission(Activity activity){
        return getPermissionHelper().needsGroupPermission(activity);
    }

    /**
     * Unlike needsPermission, both request overloads take a permission string and pass it to the
     * helper's group methods.
     */
    @Override
    public void requestPermissions(Activity activity, String permission){
        getPermissionHelper().ensureGroupForActivity(activity, permission);
    }

    @Override
    public void requestPermissions(Fragment fragment, String permission){
        getPermissionHelper().ensureGroupForFragment(fragment, permission);
    }
}
