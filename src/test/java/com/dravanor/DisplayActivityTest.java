/*
 * Tests DisplayActivity under Robolectric. The activity takes its photo from the static imageBytes
 * field, not from the intent. It shows the photo at half width and, on Done, saves a PNG under
 * Photograph and opens CheckOutActivity with the path. A second Done reuses that path and Retake
 * closes the activity. Intent extras lock the screen orientation. setUp refills imageBytes because
 * a static field outlives each test.
 */
package com.dravanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.dravanor.data.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DisplayActivityTest {

    @Before
    public void setUp() {
        // A 400-pixel-wide image makes the half-width preview 200 pixels wide.
        DisplayActivity.imageBytes = TestSupport.jpeg(400, 300);
        // Saving needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static DisplayActivity start(Intent intent) {
        // setup() runs the whole startup, so toasts and finishing done on launch can be checked at
        // once.
        return Robolectric.buildActivity(DisplayActivity.class, intent).setup().get();
    }

    @Test
    public void showsPhotoAndDoneSavesAndOpensCheckout() throws Exception {
        DisplayActivity activity = start(new Intent());
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgPhotoPreview)).getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());

        activity.findViewById(R.id.btn_done).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The save finishes asynchronously, so the test polls for the checkout start.
        TestSupport.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent checkout = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CheckOutActivity.class.getName(), checkout.getComponent().getClassName());
        File saved = new File(checkout.getStringExtra(AppConfig.fileUrlKey));
        // The saved file must be named image, digits, .png and must not be empty.
        assertTrue(saved.getName().matches("image\\d+\\.png") && saved.length() > 0);
        assertEquals("Photograph", saved.getParentFile().getName());

        activity.findViewById(R.id.btn_done).performClick();
        // A second Done opens checkout again with the first save's path.
        assertEquals(saved.getPath(), shadow.getNextStartedActivityForResult().intent.getStringExtra(AppConfig.fileUrlKey));

        // Retake finishes this activity rather than opening anything new.
        activity.findViewById(R.id.btn_retake).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedSaveShowsErrorAndOpensNoCheckout() throws Exception {
        DisplayActivity activity = start(new Intent());
        // A plain file named Photograph sits where the folder should go, so the save fails and
        // checkout never opens.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Photograph").createNewFile());
        activity.findViewById(R.id.btn_done).performClick();
        TestSupport.idleUntil(() -> activity.getString(R.string.error_occurred).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void noBytesShowsNoImageAndCloses() {
        // With no bytes, startup shows no_image and finishes.
        DisplayActivity.imageBytes = null;
        DisplayActivity activity = start(new Intent());
        assertEquals(activity.getString(R.string.no_image), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void orientationExtrasLockTheOrientation() {
        // The extras are read under these literal keys, and a true value selects the matching
        // orientation.
        DisplayActivity landscape = start(new Intent().putExtra("com.dravanor.EXTRA_LOCK_TO_LANDSCAPE", true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, landscape.getRequestedOrientation());

        // Fresh bytes are set before the second activity so that it also has a photo to show.
        DisplayActivity.imageBytes = TestSupport.jpeg(40, 30);
        DisplayActivity portrait = start(new Intent().putExtra("com.dravanor.EXTRA_LOCK_TO_PORTRAIT", true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, portrait.getRequestedOrientation());
    }
}
