// Stand-in for the camera library's CameraView (the library is not served; a camera is a device).
// It drives android.hardware.Camera: onResume() opens the first camera and starts its preview,
// onPause() stops and releases it, restartPreview() restarts the preview, takePicture hands the
// picture to the transaction's host.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class CameraView extends SurfaceView {
    private CameraHost host;
    private Camera camera;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        while (!(context instanceof CameraHostProvider) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        host = ((CameraHostProvider) context).getCameraHost();
    }

    public void onResume() {
        if (Camera.getNumberOfCameras() == 0) {
            host.onCameraFail(CameraHost.FailureReason.NO_CAMERAS_REPORTED);
            return;
        }
        try {
            // Always opens camera 0 in this stub, where the library asks the host's getCameraId
            // which camera to open.
            camera = Camera.open(0);
            camera.setParameters(host.adjustPreviewParameters(camera.getParameters()));
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (Exception e) {
            onPause();
            host.onCameraFail(CameraHost.FailureReason.UNKNOWN);
        }
    }

    public void onPause() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void restartPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public void takePicture(final PictureTransaction xact) {
        if (camera == null) {
            // With no open camera this stub hands the host null data, where the library throws
            // IllegalStateException.
            handOn(xact, null);
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (xact.flashMode != null) {
            parameters.setFlashMode(xact.flashMode);
        } else if (parameters.getFlashMode() != null) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        camera.setParameters(parameters);
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                if (!xact.useSingleShotMode && !host.useSingleShotMode()) {
                    cam.startPreview();
                }
                handOn(xact, data);
            }
        });
    }

    /** Hands the picture to the host after takePicture returns, as a device's callback comes. */
    private void handOn(final PictureTransaction xact, final byte[] data) {
        // Posts to the UI thread, where the library hands pictures on from a background task.
        post(new Runnable() {
            @Override
            public void run() {
                xact.host.saveImage(xact, data);
            }
        });
    }
}
