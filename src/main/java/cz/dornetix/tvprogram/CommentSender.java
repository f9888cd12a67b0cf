/*
 * Callback given to App.autoLogin for one comment text. Confirmation starts a CommentSendTask, and
 * a login result is turned into a snackbar message.
 */
package cz.dornetix.tvprogram;

import android.view.ViewGroup;

import cz.dornetix.tvprogram.helpers.AddReminderDialogFragment;

import org.json.JSONObject;

class CommentSender implements AddReminderDialogFragment.iCallback {
    final ActivityDiscussion activity;
    final String text;

    CommentSender(ActivityDiscussion activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onResult(String error, JSONObject data) {
        // An explicit error string is shown as given.
        if (error == null && data != null) {
            // With no error given, the first non-empty of "description", "status" and "error" is
            // shown; with none of them, the generic message below.
            error = data.optString("description");
            if (error.isEmpty()) {
                error = data.optString("status");
            }
            if (error.isEmpty()) {
                error = data.optString("error");
            }
            if (error.isEmpty()) {
                // An empty result becomes null, so that case falls to the connectivity-based
                // messages below.
                error = null;
            }
        }
        if (error != null) {
            activity.showSnackbar(error, (ViewGroup) activity.findViewById(R.id.root));
        } else {
            if (App.dataMan.isOnline()) {
                activity.showSnackbarRes(R.string.error, (ViewGroup) activity.findViewById(R.id.root));
            } else {
                activity.showSnackbarRes(R.string.data_conn_err, (ViewGroup) activity.findViewById(R.id.root));
            }
        }
    }

    @Override
    public void onCancelled(int code, String login) {

    }

    @Override
    public void onConfirmed(JSONObject authData) {
        // Runs after login is confirmed and passes this sender to the task, which reads the
        // activity and the text from it.
        App.runInBackground(activity.getActivity(), 0, new CommentSendTask(this, "send-comment"));
    }
}
