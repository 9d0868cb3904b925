/*
 * Tests CameraActivity under Robolectric, with the camera replaced by the PhotoCamera shadow. Each
 * test starts the activity, captures through the footer, and checks the preview, buttons, flash
 * mode, saved PNG, checkout start or error toast that follow. setUp has to run before the activity
 * is built, because it registers camera 0, its flash modes, a 400x300 JPEG and mounted storage.
 * PhotoCamera keeps its data in static fields, so a test that changes jpeg does so before starting
 * the activity.
 */
package com.dravanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.dravanor.data.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.PhotoCamera.class)
public class CameraActivityTest {

    /** The device: hands the test's JPEG to the picture callback and notes the flash mode it was taken with. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow instances itself. A null value makes the
         * picture arrive with no data.
         */
        static byte[] jpeg;
        /**
         * Read from the camera's parameters at the moment of capture, so it shows which flash mode
         * the activity applied to that shot.
         */
        static String flashMode;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            flashMode = getParameters().getFlashMode();
            // The callback runs synchronously inside takePicture; the shutter and raw callbacks
            // are never called.
            jpegCallback.onPictureTaken(jpeg, null);
        }
    }

    private CameraActivity activity;

    @Before
    public void setUp() {
        PhotoCamera.jpeg = TestSupport.jpeg(400, 300);
        // Without this CameraInfo, opening camera 0 fails, as cameraThatCannotBeUsedIsReported
        // shows.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera camera = Camera.open(0);
        shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_AUTO,
                Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF);
        // Released so this setup camera is not still held open when the activity opens camera 0.
        camera.release();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void capture() {
        // Idling the main looper lets UI work posted after the picture callback finish before the
        // assertions run.
        activity.findViewById(R.id.layoutFooter).performClick();
        ShadowLooper.idleMainLooper();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void liveCameraAndFlashToggle() {
        activity = Robolectric.setupActivity(CameraActivity.class);
        // Reads cameraView's camera field by reflection to check that the preview started on
        // launch.
        Camera camera = ReflectionHelpers.getField(activity.cameraView, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        capture();
        // The first capture uses auto, the default mode.
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, PhotoCamera.flashMode);
        // Retake returns to the live camera so that a second shot can be taken.
        activity.findViewById(R.id.btnRetake).performClick();

        ToggleButton flash = activity.findViewById(R.id.togglFlash);
        // One click goes from auto to off, shown both by the off icon and by the mode of the next
        // shot.
        flash.performClick();
        assertEquals(R.drawable.ic_flash_off_white_36dp, shadowOf(flash.getButtonDrawable()).getCreatedFromResId());
        capture();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, PhotoCamera.flashMode);
    }

    @Test
    public void captureShowsHalfSizePhotoAndRetakeOrBackReturnsToCamera() {
        activity = Robolectric.setupActivity(CameraActivity.class);
        capture();
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgPhotoPreview)).getDrawable()).getBitmap();
        // The 400x300 JPEG is shown at 200x150, half its size on each side.
        assertEquals(200, shown.getWidth());
        assertEquals(150, shown.getHeight());
        // After a capture the Retake and Done buttons show, while the progress bar and the capture
        // footer are hidden.
        assertEquals(View.VISIBLE, visibility(R.id.layoutButton));
        assertEquals(View.GONE, visibility(R.id.progressBar));
        assertEquals(View.GONE, visibility(R.id.layoutFooter));

        activity.findViewById(R.id.btnRetake).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.layoutFooter));
        assertEquals(View.GONE, visibility(R.id.layoutButton));

        capture();
        // The first back from the preview returns to the camera without finishing; the second back
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, visibility(R.id.cameraView));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneSavesPngAndOpensCheckoutThenReusesIt() throws Exception {
        activity = Robolectric.setupActivity(CameraActivity.class);
        capture();
        activity.findViewById(R.id.btnDone).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Saving finishes off the main thread, so the test polls until a start-for-result is
        // recorded.
        TestSupport.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult checkout = shadow.getNextStartedActivityForResult();
        assertEquals(CheckOutActivity.class.getName(), checkout.intent.getComponent().getClassName());
        // The saved file's path travels in the AppConfig.fileUrlKey extra.
        File saved = new File(checkout.intent.getStringExtra(AppConfig.fileUrlKey));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Photograph"), saved.getParentFile());
        assertTrue(saved.getName().matches("image\\d+\\.png"));
        byte[] header = new byte[4];
        try (FileInputStream in = new FileInputStream(saved)) {
            in.read(header);
        }
        // Bytes 1 to 3 of a PNG signature spell "PNG", which shows the JPEG was re-encoded rather
        // than copied.
        assertEquals("PNG", new String(header, 1, 3));

        activity.findViewById(R.id.btnDone).performClick();
        // A second Done reopens checkout with the path from the first save.
        assertEquals(saved.getPath(), shadow.getNextStartedActivityForResult().intent.getStringExtra(AppConfig.fileUrlKey));
    }

    @Test
    public void failedSaveShowsErrorAndOpensNoCheckout() throws Exception {
        activity = Robolectric.setupActivity(CameraActivity.class);
        capture();
        // A plain file named Photograph sits where the folder should go, so the save fails.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Photograph").createNewFile());
        activity.findViewById(R.id.btnDone).performClick();
        TestSupport.idleUntil(() -> activity.getString(R.string.error_occurred).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void noImageDataShowsErrorAndLiveCamera() {
        // A null picture gives the error toast and leaves the live camera showing with no preview
        // buttons.
        PhotoCamera.jpeg = null;
        activity = Robolectric.setupActivity(CameraActivity.class);
        capture();
        assertEquals(activity.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.cameraView));
        assertEquals(View.GONE, visibility(R.id.layoutButton));
    }

    @Test
    public void cameraThatCannotBeUsedIsReported() {
        // With no camera registered, startup shows this fixed message.
        ShadowCamera.clearCameraInfo();
        activity = Robolectric.setupActivity(CameraActivity.class);
        assertEquals("Sorry, but you cannot use the camera now!", ShadowToast.getTextOfLatestToast());
    }
}
