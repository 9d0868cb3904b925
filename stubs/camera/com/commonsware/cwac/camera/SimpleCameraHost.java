// Stand-in for the camera library's plain host (the library is not served): defaults that a host
// overrides.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;

public class SimpleCameraHost implements CameraHost {
    protected final Context context;

    public SimpleCameraHost(Context context) {
        this.context = context;
    }

    @Override
    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
        return parameters;
    }

    @Override
    public boolean useSingleShotMode() {
        return false;
    }

    @Override
    public boolean useFullBleedPreview() {
        return false;
    }

    @Override
    public void onCameraFail(FailureReason reason) {
        Log.e("CameraHost", "Camera failure: " + reason);
    }

    @Override
    public void saveImage(PictureTransaction xact, Bitmap bitmap) {
    }

    /**
     * Does nothing in this stub, unlike the library's SimpleCameraHost, which writes the JPEG to a
     * photo file.
     */
    @Override
    public void saveImage(PictureTransaction xact, byte[] jpegData) {
    }
}
