/*
 * Requests go through a PermissionHelper chosen for the activity. The activity must pass its own
 * permission result to onRequestPermissionsResult, which splits it into granted and denied lists.
 * It then calls PermissionCallbacks on each receiver that implements it. When every permission was
 * granted, it also runs by reflection the methods tagged with a matching AfterPermissionGranted
 * code.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.host.PermissionHelper;

/**
 * Checks and requests run-time permissions and reports the results to the activity's callbacks.
 */
public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * Stops at the first missing permission; an empty list returns true.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions, first through a dialog showing the rationale when the system says
     * one should be shown.
     */
    public static void requestPermissions(Activity host, String rationale, int requestCode, String... perms) {
        // The framework OK and Cancel strings are passed as button labels; the helper chosen for
        // the activity decides whether they are ever shown.
        PermissionHelper.forActivity(host).requestPermissions(rationale, android.R.string.ok,
                android.R.string.cancel, requestCode, perms);
    }

    /**
     * True when the system would no longer show its prompt for one of the permissions.
     */
    public static boolean somePermissionPermanentlyDenied(Activity host, List<String> perms) {
        return PermissionHelper.forActivity(host).somePermissionPermanentlyDenied(perms);
    }

    /**
     * Call from the activity's own result callback. permissions and grantResults must be parallel
     * arrays, since a shorter grantResults throws.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // Example: CAMERA and STORAGE with results GRANTED and DENIED give granted [CAMERA] and
        // denied [STORAGE]. Both callbacks fire and no tagged method runs.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                // Each callback is skipped when its list is empty, so a fully granted request
                // never calls onPermissionsDenied.
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
            // This is checked for every receiver, whether it implements the callbacks or not. It
            // needs at least one grant and no denial, so an empty result runs nothing.
            if (!granted.isEmpty() && denied.isEmpty()) {
                runAnnotatedMethods(receiver, requestCode);
            }
        }
    }

    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        // Climbs the superclass chain until null, so tagged methods declared in superclasses also
        // run.
        for (Class<?> type = receiver.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
                // Every matching method runs and is invoked with no arguments, so tagged methods
                // must take none.
                if (annotation != null && annotation.value() == requestCode) {
                    try {
                        // Lets private tagged methods be invoked.
                        method.setAccessible(true);
                        method.invoke(receiver);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        // An exception thrown by the tagged method comes back wrapped in an
                        // unchecked exception that carries the method's name.
                        throw new RuntimeException("Cannot run " + method.getName(), e);
                    }
                }
            }
        }
    }
}
