// Stand-in for the camera library's CameraView (the library is not served; a camera is a device).
// It drives android.hardware.Camera: a() opens the first camera and starts its preview, b() stops
// and releases it, c() restarts the preview, takePicture hands the picture to the transaction's host.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class CameraView extends SurfaceView {
    private a host;
    private Camera camera;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        while (!(context instanceof b) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        host = ((b) context).a();
    }

    public void a() {
        if (Camera.getNumberOfCameras() == 0) {
            host.a(a.a_2.NO_CAMERAS_REPORTED);
            return;
        }
        try {
            camera = Camera.open(0);
            camera.setParameters(host.a(camera.getParameters()));
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (Exception e) {
            b();
            host.a(a.a_2.UNKNOWN);
        }
    }

    public void b() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void c() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public void takePicture(final f xact) {
        if (camera == null) {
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
                handOn(xact, data);
            }
        });
    }

    /** Hands the picture to the host after takePicture returns, as a device's callback comes. */
    private void handOn(final f xact, final byte[] data) {
        post(new Runnable() {
            @Override
            public void run() {
                if (xact.needBitmap && data != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        xact.host.a(xact, bitmap);
                    }
                }
                xact.host.a(xact, data);
            }
        });
    }
}
