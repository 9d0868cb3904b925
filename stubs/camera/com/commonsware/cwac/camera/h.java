// Stand-in for the camera library's plain host (the library is not served): defaults that a host
// overrides.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;

public class h implements a {
    protected final Context context;

    public h(Context context) {
        this.context = context;
    }

    @Override
    public Camera.Parameters a(Camera.Parameters parameters) {
        return parameters;
    }

    @Override
    public boolean g() {
        return false;
    }

    @Override
    public boolean i() {
        return false;
    }

    @Override
    public void a(a_2 reason) {
        Log.e("CameraHost", "Camera failure: " + reason);
    }

    @Override
    public void a(f xact, Bitmap bitmap) {
    }

    @Override
    public void a(f xact, byte[] jpegData) {
    }
}
