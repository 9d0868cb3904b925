/*
 * Activity-bound PermissionHelper that never asks for a rationale. requestPermissions drops the
 * rationale and button labels and goes straight to ActivityCompat, so results reach the activity's
 * onRequestPermissionsResult. The activity also serves as the context.
 */
package pub.devrel.easypermissions.host;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

/**
 * Below API 23 permissions are granted at install: no rationale is ever due, and a request only
 * reports the install-time grants back to the activity.
 */
class MarshmallowPermissionHelper extends PermissionHelper<Activity> {
    public MarshmallowPermissionHelper(Activity object) {
        super(object);
    }

    @Override
    public void requestPermissions(String rationale, int positiveButton, int negativeButton, int requestCode, String... perms) {
        ActivityCompat.requestPermissions(getHost(), perms, requestCode);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String perm) {
        return false;
    }

    @Override
    public Context getContext() {
        return getHost();
    }
}
