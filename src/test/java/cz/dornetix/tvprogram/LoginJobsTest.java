/*
 * Tests login, auto-login, the terms page and posting to a show's discussion, starting from the
 * state TestSupport.startLoaded prepares. logIn follows the app's own route: main asks for the
 * login screen, the captured intent builds ActivityLogin, and the form is filled and confirmed.
 * Results are read from App.dataMan, the current snackbar, the latest dialog and the intents the
 * shadows recorded, and asynchronous steps are awaited with TestSupport.waitFor. Which answer
 * comes back (wrong password, blocked account, terms needed) depends only on the name and password
 * given.
 */
package cz.dornetix.tvprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nispok.snackbar.SnackbarManager;

import cz.dornetix.tvprogram.helpers.AddReminderDialogFragment;
import cz.dornetix.tvprogram.model.Emise;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = TestSupport.startLoaded();
    }

    /** Opens the login screen as App.performLogin does, fills it in and confirms. */
    private ActivityLogin logIn(String name, String password, boolean auto) {
        main.showLoginDialog();
        // getNextStartedActivityForResult returns the recorded request and consumes it; the login
        // activity is built from that intent so its extras arrive unchanged.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.inputLogin)).setText(name);
        ((EditText) login.findViewById(R.id.inputPassword)).setText(password);
        ((CheckBox) login.findViewById(R.id.loginAutoCheck)).setChecked(auto);
        // The action bar's OK icon submits the form.
        login.findViewById(R.id.actionbar_ico_ok).performClick();
        return login;
    }

    /**
     * Returns null when no snackbar is showing, so waitFor conditions can call equals on a literal
     * without a null check.
     */
    private static String snackbarText() {
        return SnackbarManager.getCurrentSnackbar() == null ? null : SnackbarManager.getCurrentSnackbar().getText().toString();
    }

    private static String messageDialogBody() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_body)).getText().toString();
    }

    @Test
    public void autoLoginKeepsEncryptedPasswordAndNextStartLogsInBySelf() throws Exception {
        // The password is padded with spaces, and the assertions below expect the trimmed value to
        // be stored and decoded.
        ActivityLogin login = logIn("jana", " heslo123 ", true);
        TestSupport.waitFor(login::isFinishing);
        assertTrue(App.dataMan.isLoggedIn());
        assertEquals("jana", App.dataMan.getStringValue("l_arg0"));
        // "l_arg0" holds the name as typed and "l_arg1" the password in encoded form; decodeValue
        // with the activity as context must return the trimmed password.
        String stored = App.dataMan.getStringValue("l_arg1");
        assertNotEquals("heslo123", stored);
        assertEquals("heslo123", App.dataMan.decodeValue(stored, main));

        // Dropping App.dataMan and launching again acts as a new start; a lastLoginTime above zero
        // shows that the stored credentials logged in without the form.
        App.dataMan = null;
        TestSupport.launch();
        TestSupport.waitFor(() -> App.dataMan.lastLoginTime > 0);
        assertEquals("jana", App.dataMan.getUserInfo().getString("name"));
    }

    @Test
    public void loginAnswersWrongPasswordBlockedAccountTermsAndOffline() throws Exception {
        ActivityLogin wrong = logIn("jana", "spatne", false);
        // A wrong password shows the error as a snackbar and leaves the login screen open for
        // another try.
        TestSupport.waitFor(() -> "Nesprávné jméno nebo heslo.".equals(snackbarText()));
        assertFalse(wrong.isFinishing());

        logIn("blokovany", "heslo123", false);
        // Waits for a message dialog, one that has a dialog_body view, rather than for any dialog.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_body) != null);
        assertEquals(main.getString(R.string.accountBlocked), messageDialogBody());

        ActivityLogin terms = logIn("novy", "heslo123", false);
        TestSupport.waitFor(() -> shadowOf(terms).peekNextStartedActivityForResult() != null);
        Intent termsIntent = shadowOf(terms).getNextStartedActivityForResult().intent;
        assertEquals(TermsActivity.class.getName(), termsIntent.getComponent().getClassName());
        // A new user must first accept the terms; TermsActivity gets the hex form of the user
        // name's hashCode as "uh".
        assertEquals(Integer.toHexString("novy".hashCode()), termsIntent.getStringExtra("uh"));
        // Accepting leads to a second start for result; answering that one with RESULT_CANCELED
        // must end in terms_rejected and leave nobody logged in.
        shadowOf(terms).receiveResult(termsIntent, Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> shadowOf(terms).peekNextStartedActivityForResult() != null);
        shadowOf(terms).receiveResult(shadowOf(terms).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.terms_rejected), messageDialogBody());
        assertFalse(App.dataMan.isLoggedIn());

        TestSupport.goOffline();
        logIn("jana", "heslo123", false);
        // With the network off, the same login fails with the data_conn_err snackbar.
        TestSupport.waitFor(() -> main.getString(R.string.data_conn_err).equals(snackbarText()));
    }

    @Test
    public void storedLoginIsReusedForHalfAnHourThenRenewed() throws Exception {
        // The anonymous callback reports through this flag, which is set only when onConfirmed
        // runs.
        AtomicBoolean confirmed = new AtomicBoolean();
        AddReminderDialogFragment.iCallback callback = new AddReminderDialogFragment.iCallback() {
            @Override
            public void onConfirmed(JSONObject authData) {
                confirmed.set(true);
            }
        };
        try {
            App.autoLogin(callback, main);
            // Without a stored login autoLogin must throw NotLoggedException, and reaching this
            // line means it returned instead.
            throw new AssertionError("not logged in");
        } catch (MainActivity.NotLoggedException expected) {
        }
        // Stores a fresh login with auto-login on, and lastLoginTime is then taken as the
        // reference.
        App.dataMan.saveLogin(App.dataMan.login("jana", "heslo123"), true, "jana", "heslo123", main);
        long loggedAt = App.dataMan.lastLoginTime;
        // Inside the reuse window the callback runs at once and lastLoginTime stays the same, so
        // no new login happened.
        App.autoLogin(callback, main);
        assertTrue(confirmed.get());
        assertEquals(loggedAt, App.dataMan.lastLoginTime);
        confirmed.set(false);
        // Moving lastLoginTime back 31 minutes puts it past the half-hour window, so autoLogin
        // logs in again asynchronously and lastLoginTime moves forward.
        App.dataMan.lastLoginTime -= 31 * 60000L;
        App.autoLogin(callback, main);
        TestSupport.waitFor(confirmed::get);
        assertTrue(App.dataMan.lastLoginTime > loggedAt);
    }

    @Test
    public void termsPageClosesOnLoginAddressAndSendsOtherLinksOut() {
        // Without the "uh" extra the terms activity finishes straight away.
        assertTrue(Robolectric.buildActivity(TermsActivity.class).setup().get().isFinishing());
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class,
                new Intent().putExtra("uh", "abc")).setup().get();
        WebView web = terms.findViewById(R.id.webview);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning false lets the WebView load the page itself, so an address with a further
        // segment after the login path keeps the page open.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.newsportal.example/prihlaseni/souhlas"));
        assertFalse(terms.isFinishing());
        // Other hosts return true, so the WebView does not load them, and they go out as an
        // ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.other.example/podminky"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(terms).getNextStartedActivity().getAction());
        // The bare login address closes the page with RESULT_OK.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.newsportal.example/prihlaseni"));
        assertTrue(terms.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
    }

    @Test
    public void discussionLoadsCommentsAndSendsOnlyLongEnoughTextWhenLoggedIn() throws Exception {
        Emise show = (Emise) ((cz.dornetix.tvprogram.model.Channel) App.dataMan.getChannels().get(1)).emises.get(0);
        ActivityDiscussion discussion = Robolectric.buildActivity(ActivityDiscussion.class,
                new Intent(main, ActivityDiscussion.class).putExtra("showID", show.emiseId)).setup().get();
        // A visible noDataView means the comments loaded and there were none.
        TestSupport.waitFor(() -> discussion.noDataView.getVisibility() == View.VISIBLE);

        View compose = discussion.findViewById(R.id.actionbar_ico_action);
        // Compose tapped while logged out gives an alert titled composeNotLoggedTitle instead of
        // an input.
        compose.performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main.getString(R.string.composeNotLoggedTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Logs in through the discussion activity's own login call, with auto-login off and no
        // credentials kept.
        App.dataMan.saveLogin(discussion.login("jana", "heslo123"), false, null, null, discussion);
        EditText input = openCompose(compose);
        // "  ahoj  " trims to four characters and is refused as textTooShort; reopening shows the
        // trimmed text was kept.
        input.setText("  ahoj  ");
        TestSupport.pressDialogButton(android.R.id.button1);
        assertEquals(main.getString(R.string.textTooShort), snackbarText());
        input = openCompose(compose);
        assertEquals("ahoj", input.getText().toString());
        input.setText("Pěkný díl, díky.");
        TestSupport.pressDialogButton(android.R.id.button1);
        TestSupport.waitFor(() -> discussion.listView.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.commentSent), snackbarText());
        ListView list = discussion.listView;
        // Three entries and two view types: item 0 uses type 1, and item 1 is the sent comment as
        // a JSONObject with its "text".
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(2, list.getAdapter().getViewTypeCount());
        assertEquals(1, list.getAdapter().getItemViewType(0));
        assertEquals("Pěkný díl, díky.", ((JSONObject) list.getAdapter().getItem(1)).getString("text"));

        JSONObject user = App.dataMan.getUserInfo();
        // An invalid session cookie in the stored user makes the send fail with a not-logged-in
        // snackbar, and the list keeps its three entries.
        user.put("_cookies", new JSONObject().put("session", "neplatna"));
        App.dataMan.setValue("USER", user.toString());
        input = openCompose(compose);
        input.setText("Další komentář k dílu.");
        TestSupport.pressDialogButton(android.R.id.button1);
        TestSupport.waitFor(() -> "Nejste přihlášeni.".equals(snackbarText()));
        assertEquals(3, list.getAdapter().getCount());
    }

    private static EditText openCompose(View compose) {
        compose.performClick();
        TestSupport.waitFor(() -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's view is the EditText itself, so this is the field whose text the send
        // reads.
        return (EditText) shadowOf(dialog).getView();
    }
}
