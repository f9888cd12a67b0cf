/*
 * Sends a comment on a background runnable and reports the result in a snackbar on the discussion
 * screen. doWork posts the text through the activity's sendComment. On success, onFinish clears
 * the draft and reloads the comments; otherwise it shows the server's description or a message
 * chosen by connectivity.
 */
package cz.dornetix.tvprogram;

import android.view.ViewGroup;

import org.json.JSONObject;

class CommentSendTask extends BgRunnable {
    final CommentSender sender;
    private JSONObject result;
    private String description;

    CommentSendTask(CommentSender sender, String tag) {
        super(tag);
        this.sender = sender;
    }

    @Override
    public void doWork() {
        // sendComment throws on failure, so description stays null and onError falls back to
        // the generic messages.
        result = sender.activity.sendComment(sender.text);
        // optString with a null fallback leaves description null when the reply has no
        // "description" key.
        description = result.optString("description", null);
    }

    @Override
    public void onFinish() {
        boolean sent = false;
        // The send counts as successful only when "status" equals exactly "success"; any other
        // status falls through to the description or generic messages.
        if (result != null && result.has("status")) {
            sent = "success".equals(result.optString("status"));
        }
        ViewGroup root = (ViewGroup) sender.activity.findViewById(R.id.root);
        if (sent) {
            sender.activity.showSnackbarRes(R.string.commentSent, root);
            // The draft is cleared only after success, so a failed comment is still prefilled when
            // the dialog is reopened.
            sender.activity.draft = "";
            sender.activity.loadComments();
        } else if (description != null) {
            sender.activity.showSnackbar(description, root);
        } else {
            if (App.dataMan.isOnline()) {
                sender.activity.showSnackbarRes(R.string.error, root);
            } else {
                sender.activity.showSnackbarRes(R.string.data_conn_err, root);
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        ViewGroup root = (ViewGroup) sender.activity.findViewById(R.id.root);
        if (description != null) {
            sender.activity.showSnackbar(description, root);
        } else {
            if (App.dataMan.isOnline()) {
                sender.activity.showSnackbarRes(R.string.error, root);
            } else {
                sender.activity.showSnackbarRes(R.string.data_conn_err, root);
            }
        }
    }
}
