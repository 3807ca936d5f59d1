/*
 * Runs the first registration step. It collects an email, a password and a tutor or student
 * choice, checks them on the device, then asks the server in a background task whether the email
 * is already taken. attemptRegister is the single entry point for the register button, the
 * keyboard Done action and the Snackbar retry, and it hands the values to RegisterTask, which
 * reports back through onPostExecute. The registerTask field is shared state: it blocks a second
 * request while one is running and is cleared when the task ends or is cancelled. A free email
 * closes this screen and opens FinishRegisterActivity with the entered values.
 */
package com.pririlin.activities.intro;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.server_side.net.JsonParser;
import com.pririlin.util.EmailSuggestionStore;
import com.pririlin.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Register page. First step on registering. */
public class InitRegisterActivity extends AppCompatActivity {
    private final String TAG = InitRegisterActivity.class.getSimpleName();

    // UI References
    private AutoCompleteTextView emailField;
    private EditText passwordField;
    /**
     * Holds the last error Snackbar so the next attempt can dismiss it before trying again.
     */
    private Snackbar snackbar;
    private RadioGroup userTypeGroup;
    private RadioButton studentRadio;
    /**
     * Shown only when no role is picked; clearErrors hides it again.
     */
    private TextView roleErrorView;
    private RadioButton tutorRadio;
    private View formView;
    private ProgressBar progressBar;

    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;

    // Register task.
    private RegisterTask registerTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_register);


        //Set Title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        TextView tv = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title);
        tv.setText(getString(R.string.register_title));


        emailLayout = (TextInputLayout)findViewById(R.id.emailTextInput);
        // Set up the register form.
        emailField = (AutoCompleteTextView) findViewById(R.id.email);
        // Offers the stored email suggestions as a dropdown while the address is typed.
        List<String> suggestions = EmailSuggestionStore.getSuggestions(getApplicationContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                InitRegisterActivity.this, android.R.layout.simple_dropdown_item_1line, suggestions);
        emailField.setAdapter(adapter);

        passwordLayout = (TextInputLayout)findViewById(R.id.passwordTextInput);
        passwordField = (EditText) findViewById(R.id.password);
        // The Done key on the password keyboard submits the form the same way as the register
        // button; other actions return false so default handling continues.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });


        userTypeGroup = (RadioGroup) findViewById(R.id.userTypeRadioGroup);
        studentRadio = (RadioButton) findViewById(R.id.studentRadioButton);
        tutorRadio = (RadioButton) findViewById(R.id.tutorRadioButton);
        roleErrorView = (TextView)findViewById(R.id.errorRadioMessage);

        Button registerButton = (Button) findViewById(R.id.email_register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });


        Button alreadyMemberButton = (Button) findViewById(R.id.alreadyMemberButton);
        alreadyMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen before opening login, so the back button does not return to
                // registration.
                finish();
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));

            }
        });

        formView = findViewById(R.id.register_form);
        progressBar = (ProgressBar) findViewById(R.id.register_progress);
        // Tints the indeterminate spinner with the action bar colour.
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getApplicationContext(), R.color.actionbar_background),
                PorterDuff.Mode.SRC_IN);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow simply closes this screen; attemptRegister hides it while a request runs.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Resets every field error so that only the problems found by the current attempt are shown.
     */
    private void clearErrors() {
        emailLayout.setError(null);
        emailLayout.setErrorEnabled(false);
        passwordLayout.setError(null);
        passwordLayout.setErrorEnabled(false);
        roleErrorView.setVisibility(View.GONE);
    }

    /** Attempts to sign up the account specified by the register form. */
    public void attemptRegister() {
        // Any visible error Snackbar is dismissed first, so a tap on retry clears its own message.
        // A running task makes the call return at once, which stops repeated taps from sending
        // duplicate requests. Without a connection the form is not checked at all and only a retry
        // Snackbar appears.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        if (registerTask != null) {
            return;
        }
        if(!NetworkUtils.isConnected(getApplicationContext())) {
            showError(getString(R.string.no_connection));
            return;
        }

        // Reset errors.
        clearErrors();

        // Store values at the time of the register attempt.
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        // cancel becomes true when any check fails, and a true value blocks the request.
        boolean cancel = false;
        // All checks run even after one fails, so every error shows at once. The password is
        // checked before the email, so when both fail, for example both empty, focus ends on the
        // email field.
        View focusView = null;
        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            passwordLayout.setError(getString(R.string.error_field_required));
            passwordLayout.setErrorEnabled(true);
            focusView = passwordField;
            cancel = true;
        } else if (!isPasswordValid(password)) {
            passwordLayout.setError(getString(R.string.error_short_password));
            passwordLayout.setErrorEnabled(true);
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailLayout.setError(getString(R.string.error_field_required));
            emailLayout.setErrorEnabled(true);
            focusView = emailField;
            cancel = true;
        } else if (!isEmailValid(email)) {
            emailLayout.setError(getString(R.string.error_invalid_email));
            emailLayout.setErrorEnabled(true);
            focusView = emailField;
            cancel = true;
        }

        // -1 is the RadioGroup value for no checked button; this error sets no focus target.
        if(userTypeGroup.getCheckedRadioButtonId() == -1) {
            roleErrorView.setVisibility(View.VISIBLE);
            cancel = true;
        }

        // Tutor maps to -1 and student to 2; the value stays 0 when neither button is checked.
        int userType = 0;
        if(tutorRadio.isChecked()) {
            userType = -1;
        } else if(studentRadio.isChecked()) {
            userType =  2;
        }

        if (cancel) {
            // There was an error; don't attempt registration and focus the last form field with an error.
            if(focusView != null)
                focusView.requestFocus();
        } else {
            showProgress(true);
            // Hides the up arrow during the request; both a failure and a taken email turn it back
            // on.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            // The task keeps the values read above, so later edits to the fields do not change the
            // request.
            registerTask = new RegisterTask(email, password, userType);
            registerTask.execute((Void) null);
        }
    }

    private boolean isEmailValid(String email) {
        // The whole string must match the platform email pattern, not just part of it.
        return (!TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }


    private boolean isPasswordValid(String password) {
        // Only the length is checked, counted in Java chars; the content is not restricted.
        return password.length() >= 6;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        clearErrors();
        // A check still running when the user leaves must not open the next step.
        if (isFinishing() && registerTask != null) {
            // cancel(true) makes AsyncTask run onCancelled instead of onPostExecute, so no next
            // step opens. This happens only when the activity is finishing.
            registerTask.cancel(true);
        }
    }

    /** Shows the progress UI and hides the register form. */
    public void showProgress(final boolean show) {
        // Hides the keyboard first so it does not cover the spinner or a Snackbar that may follow.
        hideKeyboard();
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     To send retry http request.
     * */
    View.OnClickListener retryListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            // Retry runs the whole attempt again, including the connection check and the field
            // checks.
            attemptRegister();
        }
    };

    /** Shows unexpected error in Snackbar. */
    public void showError(String errorMessage) {
        hideKeyboard();
        // LENGTH_INDEFINITE keeps the message up until the next attempt or its retry action
        // dismisses it.
        snackbar =
                Snackbar
                        .make(findViewById(android.R.id.content), errorMessage,
                                Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.retry), retryListener);
        snackbar.show();
    }

    private void hideKeyboard() {
        // A focused view is needed for its window token; with nothing focused the keyboard is left
        // alone.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Represents an asynchronous registration task used to register the user. */
    public final class RegisterTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Text shown by onPostExecute when failed is set; both are written on the background
         * thread before the result is delivered.
         */
        private String errorMessage;
        private final String email;
        private final String password;
        private boolean failed;
        private final int userType;

        /**
         * errorMessage and failed start cleared, so a task that succeeds leaves them untouched.
         */
        RegisterTask(String email, String password, int userType) {
            this.email = email;
            this.password = password;
            this.userType = userType;
            errorMessage = "";
            failed = false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return checkEmailExists();
        }

        @Override
        protected void onPostExecute(Boolean emailExists) {
            // Clearing the field first lets the user submit again after any outcome below.
            registerTask = null;
            // When failed is false the result is non-null, because checkEmailExists returns null
            // only after setting failed.
            if (failed) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                showProgress(false);
                showError(errorMessage);
            } else {
                // false means the address is free. The activity finishes so back does not return
                // here, and the values go on as the EMAIL, PASSWORD and USERTYPE extras.
                if(!emailExists) {
                    //Go to final registration.
                    finish();
                    Intent intent = new Intent(getApplicationContext(), FinishRegisterActivity.class);
                    intent.putExtra("EMAIL", email);
                    intent.putExtra("PASSWORD", password);
                    intent.putExtra("USERTYPE", userType);
                    startActivity(intent);
                } else {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    showProgress(false);
                    // A taken email shows as a field error instead of a Snackbar, so no retry is
                    // offered.
                    emailLayout.setError(getString(R.string.error_email_exist));
                    emailLayout.setErrorEnabled(true);
                    emailField.requestFocus();
                }
            }

        }

        /**
         * Posts checkuser and the email to the server's v0/checkuser endpoint. The reply must
         * carry success equal to 1 and an exist string. If exist contains "true" the result is
         * true; otherwise, if it contains "false", the result is false, so "true" wins when both
         * appear. Every other reply throws the generic unknown error.
         */
        private Boolean checkEmailExists() {
            try {
                Context context = getApplicationContext();
                List params = new ArrayList();
                params.add(new Pair("checkuser", ""));
                params.add(new Pair("email", email));
                JSONObject response = JsonParser.postForm(context.getString(R.string.server_url) + "v0/checkuser", params);
                if (response == null) {
                    throw new Exception(context.getString(R.string.error_unknown));
                }
                // optString with a null fallback gives null when success is absent. A non-numeric
                // success makes parseInt throw, and that exception's own message is then what the
                // user sees.
                if (response.optString("success", null) != null && Integer.parseInt(response.getString("success")) == 1) {
                    String exist = response.getString("exist");
                    if (exist.contains("true")) {
                        return true;
                    }
                    if (exist.contains("false")) {
                        return false;
                    }
                }
                throw new Exception(context.getString(R.string.error_unknown));
            } catch (Exception ex) {
                // Every failure ends here, including network and JSON exceptions, and the
                // exception's message becomes the Snackbar text.
                errorMessage = ex.getMessage();
                failed = true;
            }

            // Reached only after a failure.
            return null;
        }

        @Override
        protected void onCancelled() {
            // Runs after cancel in place of onPostExecute, so no next screen opens; it only clears
            // the task and restores the form.
            registerTask = null;
            showProgress(false);
        }
    }
}
