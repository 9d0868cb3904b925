/*
 * Tests what TermsActivity's agree button does about the camera and storage permissions. When both
 * are held, it opens CameraActivity. Otherwise it requests them with code 124 and opens the camera
 * on a granted result. A due rationale makes it show a dialog first. After a denial it shows a
 * dialog that leads to the app's settings, and on return it checks again. setUp gives each test a
 * fresh activity, and grant() makes the permissions held app-wide.
 */
package com.dravanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * assertArrayEquals compares order too, so the requested permissions must come in exactly this
     * order.
     */
    private static final String[] PERMS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private TermsActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(TermsActivity.class);
    }

    private void grant() {
        // Until this runs, the tests expect both permissions to be missing, as the request in
        // agreeAsksForPermissionsAndGrantOpensCamera shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
    }

    private void assertAskedForPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code is passed back unchanged in the onRequestPermissionsResult calls below.
        assertEquals(124, request.requestCode);
        assertArrayEquals(PERMS, request.requestedPermissions);
    }

    private void assertCameraOpened() {
        // Takes the next started intent off the queue; if nothing was started it is null and
        // getComponent fails the test.
        assertEquals(CameraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void agreeWithPermissionsHeldOpensCamera() {
        grant();
        activity.findViewById(R.id.btn_agree).performClick();
        assertCameraOpened();
    }

    @Test
    public void agreeAsksForPermissionsAndGrantOpensCamera() {
        activity.findViewById(R.id.btn_agree).performClick();
        assertAskedForPermissions();

        // Grants first so the held permissions agree with the GRANTED results delivered next under
        // the same code and array.
        grant();
        activity.onRequestPermissionsResult(124, PERMS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertCameraOpened();
    }

    @Test
    public void rationaleDialogComesFirstWhenDue() {
        // Only CAMERA is flagged as due a rationale; that alone must route the click through the
        // dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.findViewById(R.id.btn_agree).performClick();
        // Runs posted work so the dialog is shown before it is fetched.
        ShadowLooper.idleMainLooper();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rationale_camera_storage),
                shadowOf(rationale).getMessage().toString());
        // No request may be made while the rationale dialog is up.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());

        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertAskedForPermissions();
    }

    @Test
    public void permanentDenialOpensAppSettingsAndReturnChecksAgain() {
        activity.findViewById(R.id.btn_agree).performClick();
        // Draining this queue entry makes the later getNextStartedActivityForResult return the
        // settings intent.
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission prompt
        // Both denied with no rationale due must bring up the ask-again dialog.
        activity.onRequestPermissionsResult(124, PERMS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog settingsDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rationale_ask_again), shadowOf(settingsDialog).getMessage().toString());

        settingsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The settings screen is started for result with 16061, and that result is fed back below.
        assertEquals(16061, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The data is a package URI naming the application id.
        assertEquals("package:com.dravanor", settings.intent.getDataString());

        grant();
        // Delivers the settings result; with the permissions now granted, the activity must go on
        // to the camera.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, new Intent());
        assertCameraOpened();
    }
}
