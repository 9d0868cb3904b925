/*
 * Keeps all its state in the arguments Bundle, so a recreated fragment rebuilds the same dialog.
 * newInstance writes the labels, the rationale, the request code and the permissions.
 * onCreateDialog reads them to build the alert, and onClick reads them again to act on the pressed
 * button.
 */
package pub.devrel.easypermissions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.Arrays;

/**
 * Shows why the permissions are needed. The positive button asks for them; the negative button
 * reports them denied to the activity's callbacks.
 */
public class RationaleDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * The keys written here must match the ones read in onCreateDialog and onClick exactly.
     */
    public static RationaleDialogFragment newInstance(int positiveButton, int negativeButton, String rationale, int requestCode, String... perms) {
        Bundle args = new Bundle();
        args.putInt("positiveButton", positiveButton);
        args.putInt("negativeButton", negativeButton);
        args.putString("rationale", rationale);
        args.putInt("requestCode", requestCode);
        args.putStringArray("permissions", perms);
        RationaleDialogFragment fragment = new RationaleDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without this, back or an outside tap could close the dialog without reaching onClick.
        // The request would then be neither made nor reported denied.
        setCancelable(false);
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setMessage(args.getString("rationale"))
                .setPositiveButton(args.getInt("positiveButton"), this)
                .setNegativeButton(args.getInt("negativeButton"), this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int requestCode = getArguments().getInt("requestCode");
        String[] perms = getArguments().getStringArray("permissions");
        // The positive button's request result goes to the activity's onRequestPermissionsResult,
        // not to this fragment. Any other button reports every permission denied, but only when
        // the activity implements PermissionCallbacks; otherwise nothing happens.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ActivityCompat.requestPermissions(getActivity(), perms, requestCode);
        } else if (getActivity() instanceof EasyPermissions.PermissionCallbacks) {
            ((EasyPermissions.PermissionCallbacks) getActivity()).onPermissionsDenied(requestCode, Arrays.asList(perms));
        }
    }
}
