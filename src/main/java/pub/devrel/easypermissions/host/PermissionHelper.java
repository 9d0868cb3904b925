/*
 * Abstract base that stores a host object and builds common permission checks on the host-specific
 * rationale check that each subclass supplies. forActivity picks the concrete helper by platform
 * version. The aggregate checks loop over the permissions and stop at the first match.
 */
package pub.devrel.easypermissions.host;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

import pub.devrel.easypermissions.RationaleDialogFragment;

public abstract class PermissionHelper<T> {
    private T host;

    public PermissionHelper(T activity) {
        this.host = activity;
    }

    public abstract void requestPermissions(String rationale, int positiveButton, int negativeButton, int requestCode, String... perms);

    public abstract boolean shouldShowRequestPermissionRationale(String perm);

    public abstract Context getContext();

    /**
     * The dialog is shown with the tag "RationaleDialogFragment" on the given manager.
     */
    protected void showRationale(FragmentManager fm, String rationale, int positiveButton, int negativeButton, int requestCode, String... perms){
        RationaleDialogFragment.newInstance(positiveButton, negativeButton, rationale, requestCode, perms).show(fm, "RationaleDialogFragment");
    }

    public static PermissionHelper forActivity(Activity host){
        // API levels below 23 get MarshmallowPermissionHelper, and 23 and above get
        // ActivityPermissionHelper.
        return Build.VERSION.SDK_INT < 23? new MarshmallowPermissionHelper(host) : new ActivityPermissionHelper(host);
    }

    /**
     * Returns true as soon as any permission needs a rationale; an empty array gives false.
     */
    public boolean shouldShowRationale(String... perms){
        boolean shouldShow = false;
        for(String perm : perms){
            if(shouldShowRequestPermissionRationale(perm)){
                shouldShow = true;
                break;
            }
        }
        return shouldShow;
    }

    /**
     * Stops at the first permanently denied permission; an empty list gives false.
     */
    public boolean somePermissionPermanentlyDenied(List<String> perms){
        boolean permDenied = false;
        for(String perm : perms){
            if(permissionPermanentlyDenied(perm)){
                permDenied = true;
                break;
            }
        }
        return permDenied;
    }

    public T getHost(){
        return this.host;
    }

    /**
     * Counts any permission with no rationale as permanently denied, so it only has meaning after
     * a request for that permission was denied.
     */
    public boolean permissionPermanentlyDenied(String perm) {
        return !shouldShowRequestPermissionRationale(perm);
    }
}
