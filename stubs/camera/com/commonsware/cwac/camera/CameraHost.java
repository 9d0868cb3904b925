// Stand-in for the camera library's host interface (the library is not served): what CameraView
// asks of its host and hands results to.
package com.commonsware.cwac.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

/**
 * Declares only a few of the library's callbacks; the real interface also chooses camera id,
 * preview and picture sizes.
 */
public interface CameraHost {

    /** Why the camera could not be used. */
    enum FailureReason {NO_CAMERAS_REPORTED, UNKNOWN}

    /** Adjusts the camera's parameters before the preview starts. */
    Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters);

    /** True to leave the preview stopped after a picture, so the picture can be shown. */
    boolean useSingleShotMode();

    boolean useFullBleedPreview();

    /** The camera could not be opened. */
    void onCameraFail(FailureReason reason);

    /** The picture as a Bitmap; this stand-in hands on only the JPEG data. */
    void saveImage(PictureTransaction xact, Bitmap bitmap);

    /** The picture as JPEG data. */
    void saveImage(PictureTransaction xact, byte[] jpegData);
}
