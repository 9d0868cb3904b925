/*
 * Requests runtime permissions for an Activity host. The rationale dialog goes through the
 * Activity's fragment manager, and the platform request goes through ActivityCompat.
 */
package pub.devrel.easypermissions.host;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

class ActivityPermissionHelper extends PermissionHelper<Activity> {
    public ActivityPermissionHelper(Activity object) {
        super(object);
    }

    @Override
    @SuppressLint("NewApi")
    public void requestPermissions(String rationale, int positiveButton, int negativeButton, int requestCode, String... perms) {
        // One permission that needs a rationale is enough to show the dialog for the whole set
        // instead of requesting directly.
        if(shouldShowRationale(perms)){
            // Uses the framework FragmentManager, so the NewApi lint warning is suppressed.
            showRationale(getHost().getFragmentManager(), rationale, positiveButton, negativeButton, requestCode, perms);
        } else {
            ActivityCompat.requestPermissions(getHost(), perms, requestCode);
        }
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String perm) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getHost(), perm);
    }

    @Override
    public Context getContext() {
        return getHost();
    }
}
