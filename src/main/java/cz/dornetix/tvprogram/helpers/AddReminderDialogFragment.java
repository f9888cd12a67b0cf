/*
 * Builds a list dialog of reminder lead times from the notifTimesLabels array, with the
 * AlarmNoNotif row added at the end when asked. The dialog is titled with the show when one is
 * given. Tapping a row reports its position and label through onTimeSelected, and the cancel
 * button reports onCancel with null. The interface's other methods are default no-ops that this
 * dialog does not call, so implementers override only what they use.
 */
package cz.dornetix.tvprogram.helpers;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dornetix.tvprogram.R;
import cz.dornetix.tvprogram.model.Emise;

import org.json.JSONObject;

/**
 * Asks how long before a show its reminder should come: the lead times of notifTimesLabels, then
 * AlarmNoNotif. The choice goes to the callback as its position and label.
 */
public class AddReminderDialogFragment extends DialogFragment {

    /** Callbacks of the reminder dialog and of the login that other screens run through it. */
    public interface iCallback {
        default void onSave(String title, JSONObject reminders) {}

        default void onTimeSelected(int pos, String txt) {}

        default void onCancel(JSONObject reminders) {}

        default void onConfirmed(JSONObject authData) {}

        default void onResult(String error, JSONObject data) {}

        default void onCancelled(int code, String login) {}
    }

    private Emise emise;
    private boolean withNoNotification;
    private iCallback callback;

    /**
     * Used when the system re-creates the fragment. It leaves emise and callback null, so the
     * dialog then has no title and taps reach no callback.
     */
    public AddReminderDialogFragment() {
    }

    public AddReminderDialogFragment(Emise emise, boolean withNoNotification, iCallback callback) {
        this.emise = emise;
        this.withNoNotification = withNoNotification;
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] labels = getResources().getStringArray(R.array.notifTimesLabels);
        final String[] items;
        if (withNoNotification) {
            // With the extra row, the "no notification" position equals labels.length. For
            // example, 4 lead times take positions 0 to 3 and the extra row is 4.
            items = new String[labels.length + 1];
            System.arraycopy(labels, 0, items, 0, labels.length);
            items[labels.length] = getString(R.string.AlarmNoNotif);
        } else {
            // Uses the resource array as it is; items is only read after this.
            items = labels;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        if (emise != null) {
            builder.setTitle(emise.title);
        }
        // which is the tapped index into items, so pos follows the order built above.
        builder.setItems(items, (dialog, which) -> {
            if (callback != null) callback.onTimeSelected(which, items[which]);
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            // The reminders argument is always null from this dialog.
            if (callback != null) callback.onCancel(null);
        });
        return builder.create();
    }
}
