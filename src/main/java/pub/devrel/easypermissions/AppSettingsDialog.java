/*
 * Builder stores only the activity and build() wraps it. Each show() builds a new AlertDialog, so
 * one instance can be shown again. The activity learns the user came back by checking
 * onActivityResult for DEFAULT_SETTINGS_REQ_CODE.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.dravanor.R;

/**
 * Says the permissions are needed; its button opens this app's page in system settings, whose
 * return comes to the activity with request code 16061.
 */
public class AppSettingsDialog {
    /**
     * Must differ from the activity's other request codes, or its result cannot be told apart.
     */
    public static final int DEFAULT_SETTINGS_REQ_CODE = 16061;

    private final Activity activity;

    /**
     * Private, so instances come only from Builder.
     */
    private AppSettingsDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_settings_dialog)
                .setMessage(R.string.rationale_ask_again)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package URI built from this app's own name targets its details
                        // screen rather than the general settings list.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        // startActivityForResult is used rather than startActivity so that coming
                        // back reaches onActivityResult.
                        activity.startActivityForResult(intent, DEFAULT_SETTINGS_REQ_CODE);
                    }
                })
                .show();
    }

    public static class Builder {
        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(activity);
        }
    }
}
