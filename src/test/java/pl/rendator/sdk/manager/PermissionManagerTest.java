/*
 * Drives the SDK's IPermissionManager through Robolectric's permission shadows, from NSearchTrain,
 * which asks as soon as it is set up, and from a support Fragment on a plain FragmentActivity. No
 * permission is granted up front, so every setup begins refused. The tests check which permissions
 * are asked for and in what order. They also check that a rationale dialog comes first when the
 * package manager says one should. Finally, they check that only an answer with the matching
 * request code starts MeasurementService.
 */
package pl.rendator.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zentarix.apps.chugunka.activities.NSearchTrain;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import pl.rendator.SdkTestBase;
import pl.rendator.rfcore.service.MeasurementService;
import pl.rendator.sdk.IPermissionManager;
import pl.rendator.sdk.SdkFactory;

/** The SDK's permission requests, from NSearchTrain (an Activity) and from a support Fragment. */
public class PermissionManagerTest extends SdkTestBase {
    /**
     * All four are requested together in this order, and each recorded request must list exactly
     * these.
     */
    private static final String[] GROUP = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET};

    private IPermissionManager permissions() {
        return SdkFactory.getInstance().getPermissionManager();
    }

    @Test
    public void refusedPermissionsAreAskedForAndTheAnswerStartsTheMeasurement() {
        NSearchTrain search = Robolectric.buildActivity(NSearchTrain.class).setup().get();

        // Setup has already sent the request; needsPermission stays true until the shadow holds
        // the grants.
        assertTrue(permissions().needsPermission(search));
        PermissionsRequest request = shadowOf(search).getLastRequestedPermission();
        assertEquals(Arrays.asList(GROUP), Arrays.asList(request.requestedPermissions));
        // Nothing is started while the request is unanswered.
        assertNull(shadowOf(app).getNextStartedService());
        // A code one above the sent one is not taken as this request's answer.
        assertFalse(permissions().isPermissionResponse(search, request.requestCode + 1));

        // The grants go into the shadow first so the checks after the callback see them;
        // Robolectric answers no request, so the result is delivered by hand.
        shadowOf(app).grantPermissions(GROUP);
        int[] granted = new int[GROUP.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        search.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertFalse(permissions().needsPermission(search));
        // The answer itself is what starts the measurement service.
        assertEquals(MeasurementService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aFragmentShowsTheRationaleThenAsks() {
        // A rationale for just one of the four permissions is enough to bring up the dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so it has a host before the request.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "measurement").commitNow();

        permissions().requestPermissions(fragment, "Measurements need these");
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Measurements need these", shadowOf(rationale).getMessage().toString());
        // While the rationale is shown, nothing has been requested yet.
        assertNull(shadowOf(host).getLastRequestedPermission());

        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The request runs from work posted by the click, so the looper is idled before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(Arrays.asList(GROUP), Arrays.asList(request.requestedPermissions));
        // The host activity adds the fragment's index above the low 16 bits, which the fragment gets back.
        assertTrue(permissions().isPermissionResponse(fragment, request.requestCode & 0xffff));
    }

    @Test
    public void cancellingTheRationaleAsksNothing() {
        // On setup NSearchTrain shows the rationale for this permission instead of asking at once.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        NSearchTrain search = Robolectric.buildActivity(NSearchTrain.class).setup().get();

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button leaves no request and no started service.
        assertNull(shadowOf(search).getLastRequestedPermission());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
