/*
 * Logs the user in from a login and password form and stores the result. attemptLogin sends the
 * trimmed fields in the background, then reads the response: when terms still need confirming it
 * opens TermsActivity and retries the login after a positive result; a status of 0 shows the
 * blocked-account view; any other success saves the login, with credentials only when auto-login
 * is ticked, and closes. Failures show the server's error text or a connection or generic message.
 * The form fields and check box are kept across re-creation through onSaveInstanceState and
 * onCreate.
 */
package cz.dornetix.tvprogram;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import org.json.JSONObject;

public class ActivityLogin extends BaseActivity {
    EditText loginField;
    EditText passwordField;
    ViewGroup rootView;

    private void attemptLogin() {
        try {
            this.hideKeyboard(this.loginField);
            this.hideKeyboard(this.passwordField);
            // Both values are trimmed, here and in onSaveInstanceState.
            String loginName = this.loginField.getText().toString().trim();
            String password = this.passwordField.getText().toString().trim();
            App.runInBackground(this, 0, new BgRunnable("") {
                JSONObject response = null;

                @Override
                public void doWork() {
                    // Runs off the UI thread; the response is read later in onFinish or onError.
                    this.response = ActivityLogin.this.login(loginName, password);
                }

                @Override
                public void onError(Throwable error) {
                    super.onError(error);
                    // If a response arrived before the error, it is still handled as a normal
                    // result.
                    if (this.response != null) {
                        this.onFinish();
                    } else if (!App.dataMan.isOnline()) {
                        ActivityLogin.this.showSnackbarRes(R.string.data_conn_err, ActivityLogin.this.rootView);
                    } else {
                        ActivityLogin.this.showSnackbarRes(R.string.error, ActivityLogin.this.rootView);
                    }

                }

                @Override
                public void onFinish() {
                    // Success needs both status_code 200 and a data object; anything else takes
                    // the error branch.
                    if (this.response.optInt("status_code", 0) == 200 && this.response.optJSONObject("data") != null) {
                        JSONObject data = this.response.optJSONObject("data");
                        if (data.optBoolean("missing_confirms", false)) {
                            // Terms must be accepted first; login is retried from onActivityResult.
                            String externalHash = data.optString("external_hash");
                            Intent intent = new Intent(ActivityLogin.this, TermsActivity.class);
                            intent.putExtra("uh", externalHash);
                            ActivityLogin.this.startActivityForResult(intent, 684);
                        } else if (data.optInt("status", 1) == 0) {
                            ActivityLogin.this.showAccountBlocked(data);
                        } else {
                            CompoundButton autoLogin = (CheckBox)ActivityLogin.this.findViewById(R.id.loginAutoCheck);

                            try {
                                if (autoLogin.isChecked()) {
                                    // Only with auto-login ticked are the login name and password
                                    // handed to saveLogin; otherwise null is passed for both.
                                    App.dataMan.saveLogin(this.response, true, loginName, password, ActivityLogin.this);
                                } else {
                                    App.dataMan.saveLogin(this.response, false, null, null, ActivityLogin.this);
                                }
                            } catch (GeneralSecurityException | UnsupportedEncodingException e) {
                            }

                            ActivityLogin.this.finish();
                        }

                    } else {
                        // A non-blank error text from the server is shown as is, before falling
                        // back to the connection or generic message.
                        String error = this.response.optString("error");
                        if (!error.trim().isEmpty()) {
                            ActivityLogin.this.showSnackbar(error, ActivityLogin.this.rootView);
                        } else if (!App.dataMan.isOnline()) {
                            ActivityLogin.this.showSnackbarRes(R.string.data_conn_err, ActivityLogin.this.rootView);
                        } else {
                            ActivityLogin.this.showSnackbarRes(R.string.error, ActivityLogin.this.rootView);
                        }

                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
    }

    private void trackScreen() {
        App.logDebug("Login");
        App.getAnalytics().setCurrentScreen(this, "Login", null);
    }

    @Override
    public View getProgressView() {
        return this.findViewById(R.id.work_indicator);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 684 is the request code used when TermsActivity was started from onFinish.
        if (requestCode == 684) {
            // Terms accepted: login is retried with the current fields.
            if (resultCode == RESULT_OK) {
                this.attemptLogin();
            } else if (resultCode == RESULT_CANCELED) {
                // Cancelling the terms leaves the user on this screen with a warning.
                Tools.showMessage(this.getString(R.string.warning), this.getString(R.string.terms_rejected), this);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.actionbar_ico_ok) {
            this.attemptLogin();
        } else if (view.getId() == R.id.actionbar_ico_cancel) {
            this.finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        this.setContentView(R.layout.activity_login);
        this.rootView = (ViewGroup)this.findViewById(R.id.root);
        this.setClickListenerById(R.id.actionbar_ico_cancel);
        this.setClickListenerById(R.id.actionbar_ico_ok);
        this.tintEditTextById(R.id.inputLogin);
        this.tintEditTextById(R.id.inputPassword);
        this.loginField = (EditText)this.findViewById(R.id.inputLogin);
        this.passwordField = (EditText)this.findViewById(R.id.inputPassword);
        ((TextView)this.findViewById(R.id.actionbar_title)).setText(R.string.LabelLogin);
        // Refills the fields and the auto-login check saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            this.loginField.setText(savedInstanceState.getString("login", ""));
            this.passwordField.setText(savedInstanceState.getString("pass", ""));
            ((CheckBox)this.findViewById(R.id.loginAutoCheck)).setChecked(savedInstanceState.getBoolean("autologin", false));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        this.trackScreen();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String loginName = this.loginField.getText().toString().trim();
        String password = this.passwordField.getText().toString().trim();
        CompoundButton autoLogin = (CheckBox)this.findViewById(R.id.loginAutoCheck);
        // The keys must match those read back in onCreate.
        outState.putString("login", loginName);
        outState.putString("pass", password);
        outState.putBoolean("autologin", autoLogin.isChecked());
    }
}
