// Stand-in for the camera library's picture transaction (the library is not served): the host that
// gets the picture, the flash mode to take it with, and whether the preview stays stopped after it.
package com.commonsware.cwac.camera;

/**
 * Holds only flash and single-shot settings; the library's transaction also carries bitmap,
 * byte-array and tag options.
 */
public class PictureTransaction {
    final CameraHost host;
    String flashMode;
    boolean useSingleShotMode;

    public PictureTransaction(CameraHost host) {
        this.host = host;
    }

    public PictureTransaction flashMode(String flashMode) {
        this.flashMode = flashMode;
        return this;
    }

    public PictureTransaction useSingleShotMode(boolean useSingleShotMode) {
        this.useSingleShotMode = useSingleShotMode;
        return this;
    }
}
