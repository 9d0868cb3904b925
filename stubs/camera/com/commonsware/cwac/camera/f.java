// Stand-in for the camera library's picture transaction (the library is not served): the host that
// gets the picture, the flash mode to take it with, and whether a Bitmap is wanted too.
package com.commonsware.cwac.camera;

public class f {
    final a host;
    String flashMode;
    boolean needBitmap;

    public f(a host) {
        this.host = host;
    }

    public f a(String flashMode) {
        this.flashMode = flashMode;
        return this;
    }

    public f c(boolean needBitmap) {
        this.needBitmap = needBitmap;
        return this;
    }
}
