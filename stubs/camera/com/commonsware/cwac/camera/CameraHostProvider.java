// Stand-in for the camera library (not served): the activity that holds a CameraView and gives it
// its host.
package com.commonsware.cwac.camera;

public interface CameraHostProvider {
    CameraHost getCameraHost();
}
