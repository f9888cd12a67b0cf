/*
 * Gives every screen shared helpers: a click handler that setClickListenerById wires views to,
 * showing and hiding the keyboard through the input method service, short multi-line snackbars, a
 * progress view that subclasses supply by overriding getProgressView, and login calls passed
 * through to App.dataMan.
 */
package cz.dornetix.tvprogram;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import org.json.JSONObject;

/**
 * Base of the app's activities: click wiring, keyboard, snackbars, the progress view and the
 * login calls shared by the screens.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Empty by default; screens that use setClickListenerById override it and branch on the view
     * id.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Null means the screen has no progress view, and setProgressVisible then does nothing.
     */
    public View getProgressView() {
        return null;
    }

    /** May be called from any thread. */
    public void setProgressVisible(final boolean visible) {
        // Posted to the UI thread because views may only be changed there; getProgressView is read
        // inside the posted task.
        runOnUiThread(() -> {
            View progress = getProgressView();
            if (progress != null) {
                progress.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    public BaseActivity getActivity() {
        return this;
    }

    public FragmentManager fragmentManager() {
        return getSupportFragmentManager();
    }

    public void setClickListenerById(int id) {
        // The id must be in the current layout, so call this after setContentView; otherwise
        // findViewById returns null and this throws.
        findViewById(id).setOnClickListener(this);
    }

    public void tintEditTextById(int id) {
        // Tints the view's existing background drawable gray in place.
        findViewById(id).getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so it hides the keyboard of that window even when the view
        // has no focus.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void showSnackbar(String text, ViewGroup parent) {
        SnackbarManager.show(Snackbar.with(getApplicationContext())
                .text(text)
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                .type(SnackbarType.MULTI_LINE), parent);
    }

    public void showSnackbarRes(int textId, ViewGroup parent) {
        showSnackbar(getString(textId), parent);
    }

    /** A short pause before background work that should not compete with the first layout. */
    public void pauseBriefly() {
        try {
            // Blocks the calling thread for 300 ms. An interrupt ends the wait early and is
            // swallowed, leaving the interrupt flag cleared.
            Thread.sleep(300);
        } catch (InterruptedException ignored) {
        }
    }

    /** Logs in at the listing server; returns its answer. Runs on a worker thread. */
    public JSONObject login(String user, String password) {
        // A network call that surfaces failures as IllegalStateException, so it must stay off the
        // UI thread.
        return App.dataMan.login(user, password);
    }

    public void showAccountBlocked(JSONObject data) {
        // The server's status_message wins; the local text is used only when it is absent.
        String message = data.optString("status_message", getString(R.string.accountBlocked));
        Tools.showMessage(getString(R.string.warning), message, this);
    }

    public void showLoginDialog() {
        // Request code 1; the result comes back to this activity's onActivityResult.
        startActivityForResult(new Intent(this, ActivityLogin.class), 1);
    }
}
