/*
 * Lets a user ask for a password reset mail. attemptReset passes a request only when no task is
 * running, a network is up and the address is present and well formed. It then hides the form
 * behind a progress bar, turns off Up and starts ResetPasswordTask, which posts the form off the
 * main thread and turns any failure into a message. Back on the main thread the task clears its
 * field, then either shows a dialog whose OK closes the screen, or restores the form and shows the
 * message with a Retry action that calls attemptReset again.
 */
package com.pririlin.activities.intro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.activities.CommonActivity;
import com.pririlin.server_side.net.JsonParser;
import com.pririlin.util.EmailSuggestionStore;
import com.pririlin.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Asks the server to send a password reset mail to the given address. Opened from the login page. */
public class ResetPasswordActivity extends CommonActivity {

    private AutoCompleteTextView emailField;
    private TextInputLayout emailLayout;
    private View formView;
    private ProgressBar progressBar;
    private Snackbar snackbar;

    /**
     * Non-null exactly while a request is in flight: attemptReset returns early while it is set,
     * and onPostExecute clears it.
     */
    private ResetPasswordTask resetPasswordTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        setActionBarTitle(getString(R.string.title_reset_password));

        emailLayout = (TextInputLayout) findViewById(R.id.emailTextInput);
        emailField = (AutoCompleteTextView) findViewById(R.id.email);
        // The stored suggestions feed the auto-complete field's drop-down list.
        List<String> suggestions = EmailSuggestionStore.getSuggestions(getApplicationContext());
        emailField.setAdapter(new ArrayAdapter<String>(
                this, android.R.layout.simple_dropdown_item_1line, suggestions));
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the keyboard's Done action submits. Returning false for other actions
                // leaves them to the field's normal handling.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptReset();
                    return true;
                }
                return false;
            }
        });

        Button resetButton = (Button) findViewById(R.id.reset_password_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptReset();
            }
        });

        formView = findViewById(R.id.reset_form);
        progressBar = (ProgressBar) findViewById(R.id.reset_progress);
    }

    /** Checks the email field and sends the request. */
    public void attemptReset() {
        // An earlier error snackbar is indefinite, so it is dismissed first or it would stay over
        // the form.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        // A second tap while a request runs is ignored, so at most one task is started at a time.
        if (resetPasswordTask != null) {
            return;
        }
        // With no network the message appears in a snackbar whose Retry runs this method again,
        // and the field errors from before are left as they were.
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            showError(getString(R.string.no_connection));
            return;
        }

        // Errors from the previous attempt are cleared first, so only the current problem shows.
        emailLayout.setError(null);
        emailLayout.setErrorEnabled(false);

        String email = emailField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            emailLayout.setError(getString(R.string.error_field_required));
            emailLayout.setErrorEnabled(true);
            emailField.requestFocus();
        } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailLayout.setError(getString(R.string.error_invalid_email));
            emailLayout.setErrorEnabled(true);
            emailField.requestFocus();
        } else {
            showProgress(true);
            // Up is turned off so the user cannot leave while the request runs. onPostExecute
            // turns it back on only after a failure.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            resetPasswordTask = new ResetPasswordTask(email);
            resetPasswordTask.execute((Void) null);
        }
    }

    private void showProgress(boolean show) {
        // The keyboard is hidden whenever the form is swapped in or out, so it does not cover the
        // progress bar or the error.
        hideKeyboard();
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void showError(String errorMessage) {
        hideKeyboard();
        // LENGTH_INDEFINITE keeps the message up until Retry is tapped or the next attempt
        // dismisses it. The field keeps the snackbar so attemptReset can find and dismiss it.
        snackbar = Snackbar.make(findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        attemptReset();
                    }
                });
        snackbar.show();
    }

    private void hideKeyboard() {
        // Only a focused view gives a window token to hide the keyboard from, so nothing is done
        // when no view has focus.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Posts the email to the server's resetpassword call. */
    public final class ResetPasswordTask extends AsyncTask<Void, Void, Boolean> {

        private final String email;
        /**
         * Starts empty and is set only from a caught exception's message, which onPostExecute
         * shows on failure.
         */
        private String errorMessage = "";

        ResetPasswordTask(String email) {
            this.email = email;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Context context = getApplicationContext();
                List<Pair<String, String>> form = new ArrayList<>();
                form.add(new Pair<>("resetpassword", ""));
                form.add(new Pair<>("email", email));
                JSONObject response = JsonParser.postForm(context.getString(R.string.server_url) + "v0/resetpassword", form);
                // A missing response, or one with no success field, gives the unknown-error
                // message. A success other than 1, such as 0, gives the reset-failed message.
                // Every exception, including one thrown by postForm, ends as false with its
                // message kept.
                if (response == null || response.optString("success", null) == null) {
                    throw new Exception(context.getString(R.string.error_unknown));
                }
                if (response.optInt("success") != 1) {
                    throw new Exception(context.getString(R.string.error_reset_password));
                }
                return true;
            } catch (Exception ex) {
                errorMessage = ex.getMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared first so that a new attempt is possible whatever the outcome.
            resetPasswordTask = null;
            if (success) {
                // The dialog cannot be cancelled, so the screen closes only through OK.
                new AlertDialog.Builder(ResetPasswordActivity.this)
                        .setMessage(getString(R.string.reset_password_email_sent))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                finish();
                            }
                        })
                        .show();
            } else {
                // Failure puts the screen back as it was before the attempt: Up on and the form
                // visible, then the message with Retry.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                showProgress(false);
                showError(errorMessage);
            }
        }
    }
}
