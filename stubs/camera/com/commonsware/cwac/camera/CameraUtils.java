// Stand-in for the camera library's parameter helper (the library is not served).
package com.commonsware.cwac.camera;

import android.hardware.Camera;

import java.util.List;

public class CameraUtils {

    /** The first of the given flash modes that the camera supports, or null if none is. */
    public static String findBestFlashModeMatch(Camera.Parameters parameters, String... flashModes) {
        List<String> supported = parameters.getSupportedFlashModes();
        if (supported != null) {
            for (String mode : flashModes) {
                if (supported.contains(mode)) {
                    return mode;
                }
            }
        }
        return null;
    }
}
