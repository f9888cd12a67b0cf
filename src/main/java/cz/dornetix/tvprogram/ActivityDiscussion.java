/*
 * Shows the discussion comments of one show and lets a logged-in user post a new one. onCreate
 * reads the show id and starts loadComments, which fetches the comments on a background runnable
 * and binds them, wrapped in two spacer rows, to a CommentAdapter. The action icon opens the
 * compose dialog; valid text goes to submitComment, which hands a CommentSender to App.autoLogin.
 * On confirmation a CommentSendTask calls sendComment off the UI thread, and after a successful
 * send it clears draft and calls loadComments again.
 */
package cz.dornetix.tvprogram;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import cz.dornetix.tvprogram.helpers.ColorizeFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDiscussion extends BaseActivity {
    /**
     * Read from the "showID" intent extra, which defaults to 0; trackScreen skips reporting unless
     * the id is positive.
     */
    int showId;
    /**
     * Written by the background doWork and read in onFinish; null there means the fetch produced
     * no array.
     */
    JSONArray comments;
    ListView listView;
    View noDataView;
    /**
     * Last text typed in the compose dialog, trimmed, kept across openings so a rejected or failed
     * comment can be edited; CommentSendTask empties it after a successful send.
     */
    String draft = "";
    /**
     * Cleared in onCreate and whenever the dialog opens; onActivityResult reopens the dialog only
     * while this is true and the user is logged in.
     */
    boolean pendingCompose;

    /**
     * Logged-in users get an input dialog prefilled with draft; everyone else gets a title-only
     * dialog with a cancel button.
     */
    private void showComposeDialog() {
        if (App.dataMan.isLoggedIn()) {
            pendingCompose = false;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText input = (EditText) getLayoutInflater().inflate(R.layout.dialog_input, null, false);
            input.setText(draft);
            builder.setView(input);
            input.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            builder.setTitle(R.string.composeTitle);
            builder.setPositiveButton(R.string.composeSend, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    final String v = input.getText().toString().trim();
                    dialog.dismiss();
                    // The draft is saved before the length check, so text rejected as too short
                    // reappears the next time the dialog opens.
                    draft = v;
                    // The length is taken after trimming: "  hello  " counts as 5 and is rejected,
                    // while "hello!" counts as 6 and is submitted.
                    if (v.length() < 6) {
                        showSnackbarRes(R.string.textTooShort, (ViewGroup) findViewById(R.id.root));
                    } else {
                        submitComment(v);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            Dialog dialog = builder.create();
            // Asks for the soft keyboard to be visible as soon as the dialog window appears.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            final ColorizeFragment css = new ColorizeFragment(dialog);
            css.show(getSupportFragmentManager(), "input");
            // Selecting a restored draft lets the first keystroke replace it, while the text stays
            // available for editing.
            if (!draft.isEmpty()) {
                input.selectAll();
            }
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.composeNotLoggedTitle));
            builder.setNegativeButton(R.string.cancel, null);
            final ColorizeFragment css = new ColorizeFragment(builder.create());
            css.show(getSupportFragmentManager(), "-");
        }
    }

    /**
     * Runs on a worker thread from CommentSendTask.doWork: it posts showID and text as a UTF-8
     * form to the sendcomment endpoint and returns the reply body parsed as JSON. Any failure
     * (missing cookies, network, non-JSON body) is rethrown unchecked.
     */
    JSONObject sendComment(String text) {
        // The current time in milliseconds is appended as a query value, so two consecutive
        // requests never share a URL; the no-cache headers below serve the same end.
        String disqusEndpoint = DataMan2.listingServer() + "/tvprogram/api/" +
                DataMan2.ApiPoint.sendcomment + "?unused=" +
                System.currentTimeMillis();
        CookieStore cookieStore = new BasicCookieStore();
        DefaultHttpClient client = null;
        try {
            // Copies every entry of the stored user info's "_cookies" object into the cookie
            // store, each scoped to the listing server's host and path "/", so the client sends
            // them with this POST; a missing "_cookies" object throws JSONException here.
            JSONObject _cookies = App.dataMan.getUserInfo().getJSONObject("_cookies");
            Iterator<String> it = _cookies.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = _cookies.getString(key);
                BasicClientCookie cookie = new BasicClientCookie(key, value);
                cookie.setDomain(Uri.parse(DataMan2.listingServer()).getHost());
                cookie.setPath("/");
                cookieStore.addCookie(cookie);
            }

            client = new DefaultHttpClient();
            client.setCookieStore(cookieStore);
            HttpPost post = new HttpPost(disqusEndpoint);
            post.addHeader("Pragma", "no-cache");
            post.addHeader("Cache-Control", "no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("showID", Integer.toString(showId)));
            nameValuePairs.add(new BasicNameValuePair("text", text));
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
            HttpResponse response = FirebasePerfHttpClient.execute(client, post);
            App.dataMan.processResponse(response);
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder buffer = new StringBuilder();
            String line;
            // readLine drops the line breaks, and the lines are joined with no separator before
            // parsing.
            while ((line = in.readLine()) != null) {
                buffer.append(line);
            }
            return new JSONObject(buffer.toString());
        } catch (Throwable thr) {
            // sneakyThrow never returns; the throw keyword only lets the compiler see that this
            // path ends, so no return value is needed after the catch.
            throw sneakyThrow(thr);
        } finally {
            // Shutting the connection manager down closes the connection and the reply stream.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }

    // Rethrows any throwable unchecked, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Reports the screen as "Discussion" plus the id, for example "Discussion42" for show 42.
     */
    private void trackScreen() {
        if (showId > 0) {
            App.logDebug("Discussion" + showId);
            App.getAnalytics().setCurrentScreen(this, "Discussion" + showId, null);
        }
    }

    /**
     * Uses two view types: spacer rows and comment rows holding a nickname and a text field.
     */
    class CommentAdapter extends ArrayAdapter {
        public CommentAdapter(List<JSONObject> objects) {
            super(ActivityDiscussion.this.getActivity(), R.layout.row_disqus, objects);
        }

        private boolean isSpacer(JSONObject obj) {
            // An object counts as a spacer if it carries the "_s_" key or has no keys at all.
            return obj.has("_s_") || !obj.keys().hasNext();
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject item = (JSONObject) getItem(position);
            // Type 1 is a spacer and type 0 is a comment; both must stay below the 2 returned by
            // getViewTypeCount.
            return (isSpacer(item)) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup view = null;
            JSONObject item;
            TextView nickname = null, text = null;
            try {
                item = (JSONObject) getItem(position);
                if (isSpacer(item)) {
                    // Spacer rows are inflated fresh each time and returned before any binding, so
                    // they never reach the text fields.
                    return getLayoutInflater().inflate(R.layout.row_spacer, parent, false);
                } else if (convertView instanceof ViewGroup) {
                    view = (ViewGroup) convertView;
                } else {
                    view = (ViewGroup) getLayoutInflater().inflate(R.layout.row_disqus, parent, false);
                }
                nickname = (TextView) view.findViewById(R.id.nickname);
                text = (TextView) view.findViewById(R.id.text);
                nickname.setText(item.getString("userName"));
                text.setText(item.getString("text"));
            } catch (Exception ignored) {
                if (nickname != null) {
                    nickname.setText("");
                }
                if (text != null) {
                    text.setText("");
                }
            }
            return view;
        }
    }

    /**
     * Called from onCreate and again by CommentSendTask after a successful send, replacing the
     * adapter each time.
     */
    void loadComments() {
        App.runInBackground(this, 0, new BgRunnable("disqus-fetch") {
            // Spacer rows are marked by the "_s_" key
            private JSONObject createSpacer() {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("_s_", "_s_");
                } catch (JSONException e) {
                }
                return obj;
            }

            @Override
            public void doWork() throws IOException, JSONException {
                // Runs off the UI thread and fetches with the arguments 0 and 1000; the result is
                // stored in the field for onFinish to read.
                comments = App.dataMan.getComments(showId, 0, 1000);
            }

            @Override
            public void onFinish() {
                // On a null result only a snackbar is shown, which tells a connectivity problem
                // from other errors; the visibility of the list and the no-data view is left
                // unchanged.
                if (comments == null) {
                    if (App.dataMan.isOnline()) {
                        showSnackbarRes(R.string.error, (ViewGroup) findViewById(R.id.root));
                    } else {
                        showSnackbarRes(R.string.data_snackbar_err, (ViewGroup) findViewById(R.id.root));
                    }
                } else if (comments.length() > 0) {
                    try {
                        List<JSONObject> list = Tools.toJsonObjectList(comments);
                        // One spacer goes at each end, so 3 comments become 5 rows, with the
                        // comments at positions 1 to 3.
                        list.add(0, createSpacer());
                        list.add(createSpacer());
                        CommentAdapter adapter = new CommentAdapter(list);
                        listView.setAdapter(adapter);
                    } catch (JSONException ignored) {
                    }
                    noDataView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    // An empty array shows the no-data message in place of the list.
                    noDataView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (App.dataMan.isOnline()) {
                    showSnackbarRes(R.string.error, (ViewGroup) findViewById(R.id.root));
                } else {
                    showSnackbarRes(R.string.data_snackbar_err, (ViewGroup) findViewById(R.id.root));
                }
            }
        });
    }

    @Override
    public View getProgressView() {
        return findViewById(R.id.work_indicator);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new instance starts with no draft.
        draft = "";
        setContentView(R.layout.activity_discussion);
        setClickListenerById(R.id.actionbar_ico_left);
        setClickListenerById(R.id.actionbar_ico_action);
        showId = getIntent().getIntExtra("showID", 0);
        noDataView = findViewById(R.id.noDataMessage);
        listView = (ListView) findViewById(R.id.listview);
        pendingCompose = false;
        loadComments();
    }

    protected void submitComment(String text) {
        try {
            App.autoLogin(new CommentSender(this, text), this);
        } catch (MainActivity.NotLoggedException ignored) {
            showSnackbar("Při přihlašování nastala chyba.", (ViewGroup) findViewById(R.id.root));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The compose dialog reopens for request code 1 whatever the result code, and for any
        // other request code only when the result code is 2.
        if (requestCode == 1) {
            if (pendingCompose && App.dataMan.isLoggedIn()) {
                showComposeDialog();
            }
        } else if (resultCode == 2) {
            if (pendingCompose && App.dataMan.isLoggedIn()) {
                showComposeDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreen();
    }

    /**
     * The left action-bar icon closes the screen, and the action icon opens the compose dialog.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.actionbar_ico_left) {
            finish();
        } else if (v.getId() == R.id.actionbar_ico_action) {
            showComposeDialog();
        }
    }
}
