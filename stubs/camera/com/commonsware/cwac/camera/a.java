// Stand-in for the camera library's host interface (the library is not served): what CameraView
// asks of its host and hands results to.
package com.commonsware.cwac.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

public interface a {

    /** Why the camera could not be used. */
    enum a_2 {NO_CAMERAS_REPORTED, UNKNOWN}

    /** Adjusts the camera's parameters before the preview starts. */
    Camera.Parameters a(Camera.Parameters parameters);

    boolean g();

    boolean i();

    /** The camera could not be opened. */
    void a(a_2 reason);

    /** The picture, decoded, for a transaction that asked for a Bitmap. */
    void a(f xact, Bitmap bitmap);

    /** The picture as JPEG data. */
    void a(f xact, byte[] jpegData);
}
