/*
 * Wraps a Dialog built by the caller so it is shown and managed as a DialogFragment;
 * onCreateDialog returns that same instance.
 */
package cz.dornetix.tvprogram.helpers;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/** Shows a dialog built by the caller as a DialogFragment. */
public class ColorizeFragment extends DialogFragment {
    private Dialog dialog;

    /**
     * Used on system re-creation. The dialog field stays null, so onCreateDialog dismisses the
     * fragment.
     */
    public ColorizeFragment() {
    }

    public ColorizeFragment(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            // Recreated by the system without the caller's dialog: nothing to show.
            dismissAllowingStateLoss();
            // A Dialog must still be returned, so the default one is handed back while the
            // fragment is being dismissed.
            return super.onCreateDialog(savedInstanceState);
        }
        return dialog;
    }
}
