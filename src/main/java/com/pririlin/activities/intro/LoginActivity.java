/*
 * Signs a user in. The form's email and password are checked on the device, then LoginTask posts
 * them to the server and, on success, turns the returned user object into a MyProfile.
 * attemptLogin is reached from the login button, the keyboard Done action and the Snackbar retry,
 * and the loginTask field stops a second request from starting while one runs. A successful login
 * stores the profile, then replaces the whole task stack with either the pending-tutor screen or
 * the main tab screen. Other buttons lead to registration and to password reset.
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
import android.widget.TextView;

import com.google.gson.Gson;
import com.pririlin.R;
import com.pririlin.TabActivity;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.server_side.net.JsonParser;
import com.pririlin.util.EmailSuggestionStore;
import com.pririlin.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Login page. User can go to next step of logging in, registering or resetting the password through this page. */
public class LoginActivity extends AppCompatActivity {
    // UI references.
    private final String TAG = LoginActivity.class.getSimpleName();
    private AutoCompleteTextView emailField;
    private EditText passwordField;
    private View formView;
    private ProgressBar progressBar;
    /**
     * Last error Snackbar, dismissed at the start of the next attempt.
     */
    private Snackbar snackbar;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;

    // Values for login.
    private LoginTask loginTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //Set Title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        TextView tv = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title);
        tv.setText(getString(R.string.title_login));


        emailLayout = (TextInputLayout)findViewById(R.id.emailTextInput);
        // Set up the login form.
        emailField = (AutoCompleteTextView) findViewById(R.id.email);
        // Suggests stored email addresses in the dropdown while typing.
        List<String> suggestions = EmailSuggestionStore.getSuggestions(getApplicationContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                LoginActivity.this, android.R.layout.simple_dropdown_item_1line, suggestions);
        emailField.setAdapter(adapter);

        passwordLayout = (TextInputLayout)findViewById(R.id.passwordTextInput);
        passwordField = (EditText) findViewById(R.id.password);
        // The Done key on the password keyboard submits like the login button; other actions
        // return false so default handling continues.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });


        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });


        Button noAccountButton = (Button) findViewById(R.id.noAccountButton);
        noAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes login before opening registration, so the two screens replace each other
                // instead of stacking.
                finish();
                startActivity(new Intent(getApplicationContext(), InitRegisterActivity.class));

            }
        });
    
        Button resetPasswordButton = (Button) findViewById(R.id.resetPasswordButton);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the registration button, this keeps the login screen open underneath, so
                // back returns here.
                startActivity(new Intent(getApplicationContext(), ResetPasswordActivity.class));
            }
        });


        formView = findViewById(R.id.login_form);
        progressBar = (ProgressBar) findViewById(R.id.login_progress);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getApplicationContext(), R.color.actionbar_background),
                PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up closes the screen; attemptLogin hides it while a request runs.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void clearErrors() {
        emailLayout.setError(null);
        emailLayout.setErrorEnabled(false);
        passwordLayout.setError(null);
        passwordLayout.setErrorEnabled(false);
    }

    /** Attempts to sign in the account specified by the login form. */
    public void attemptLogin() {
        // An existing error Snackbar is dismissed first. A running loginTask makes repeated taps
        // do nothing. With no connection the form is not checked at all and only a retry Snackbar
        // is shown.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        if (loginTask != null) {
            return;
        }
        if(!NetworkUtils.isConnected(getApplicationContext())) {
            showError(getString(R.string.no_connection));
            return;
        }

        // Reset errors.
        clearErrors();

        // Store values at the time of the login attempt.
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        // cancel becomes true when any check fails, and a true value blocks the request.
        boolean cancel = false;
        // Unlike registration, the password only has to be non-empty here and no minimum length is
        // checked. Both fields are checked, and when both are empty focus ends on the email field.
        View focusView = null;
        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            passwordLayout.setError(getString(R.string.error_field_required));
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

        if (cancel) {
            // There was an error; don't attempt login and focus the last form field with an error.
            if(focusView != null)
                focusView.requestFocus();
        } else {
            showProgress(true);
            // Hides up during the request; only a failed login turns it back on.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            // The task keeps the values read above, so later typing does not affect the request.
            loginTask = new LoginTask(email, password);
            loginTask.execute((Void) null);
        }
    }

    private boolean isEmailValid(String email) {
        // The full string must match the platform email pattern.
        return (!TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }


    /** Shows the progress UI and hides the login form. */
    public void showProgress(final boolean show) {
        // The keyboard is hidden first so it does not cover the spinner or a following Snackbar.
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
            // Retry reruns the full attempt, including the connection check and the field checks.
            attemptLogin();
        }
    };

    /** Shows unexpected error in Snackbar. */
    public void showError(String errorMessage) {
        hideKeyboard();
        // Indefinite length keeps the error up until the next attempt dismisses it.
        snackbar =
                Snackbar
                        .make(findViewById(android.R.id.content), errorMessage,
                                Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.retry), retryListener);
        snackbar.show();
    }

    private void hideKeyboard() {
        // The focused view supplies the window token; with no focus the keyboard is left as it is.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        clearErrors();
        // A login still running when the user leaves must not open the next screen.
        if (isFinishing() && loginTask != null) {
            // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so no
            // profile is saved and no screen opens. This happens only when the activity is
            // finishing.
            loginTask.cancel(true);
        }
    }


    /** Represents an asynchronous login task used to authenticate the user. */
    public final class LoginTask extends AsyncTask<Void, Void, MyProfile> {

        private final String email;
        private final String password;
        /**
         * Set together with failed on the background thread and read in onPostExecute.
         */
        private String errorMessage;
        private boolean failed;

        LoginTask(String email, String password) {
            this.email = email;
            this.password = password;
            errorMessage = "";
            failed = false;
        }

        @Override
        protected MyProfile doInBackground(Void... params) {
            return performLogin();
        }

        @Override
        protected void onPostExecute(MyProfile user) {
            // Cleared first so a new attempt can start after any outcome.
            loginTask = null;

            if (failed) {
                // The action bar is null-checked here before the up arrow is restored.
                if(getSupportActionBar() != null)
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                showProgress(false);
                // Shows the message thrown in performLogin, for example the mismatch text when
                // success is not 1.
                showError(errorMessage);
            } else {

                //Save user to database.
                PririlinProviderDao.saveProfile(getApplicationContext(), user);

                // When failed is false, user is non-null, because performLogin returns null only
                // after setting failed.
                finish();


                // The profile is already saved before this point. isPendingTutor picks the
                // pending screen, and only the main screen gets the sync and new-session extras.
                Intent intent;

                if(user.isPendingTutor()){
                    intent = new Intent(getApplicationContext(), PendingTutorActivity.class);
                } else {
                    //Move to main screen.
                    intent = new Intent(getApplicationContext(), TabActivity.class);
                    intent.putExtra("REQUEST_FOR_FULL_SYNC", true);
                    intent.putExtra("IS_NEW_SESSION", true);
                }


                // NEW_TASK together with CLEAR_TASK empties the back stack, so back from the next
                // screen leaves the app instead of returning to login.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }

        /**
         * Posts login, email and password to the server's v0/login endpoint. A null reply or a
         * missing success field gives the generic login error, and a success other than 1 gives
         * the mismatch error. Otherwise the "user" object is read into a MyProfile with Gson. For
         * example, {"success":"0"} parses to 0 and leads to the mismatch message.
         */
        private MyProfile performLogin() {
            try {
                Context context = getApplicationContext();
                List params = new ArrayList();
                params.add(new Pair("login", ""));
                params.add(new Pair("email", email));
                params.add(new Pair("password", password));
                JSONObject response = JsonParser.postForm(context.getString(R.string.server_url) + "v0/login", params);
                if (response == null) {
                    throw new Exception(context.getString(R.string.error_login_unknown));
                }
                if (response.optString("success", null) == null) {
                    throw new Exception(context.getString(R.string.error_login_unknown));
                }
                if (Integer.parseInt(response.getString("success")) != 1) {
                    throw new Exception(context.getString(R.string.error_login_mismatch));
                }
                // getJSONObject throws when "user" is missing or not an object, and that
                // exception's message becomes the error text.
                String userJson = response.getJSONObject("user").toString();
                MyProfile user = new Gson().fromJson(userJson, MyProfile.class);

                return user;
            } catch (Exception ex) {
                // Every exception ends here, including network and parse errors, and its message
                // is what the Snackbar shows.
                errorMessage = ex.getMessage();
                failed = true;
            }

            // Reached only after a failure.
            return null;
        }

        @Override
        protected void onCancelled() {
            // Runs after cancel instead of onPostExecute; it only clears the task and restores the
            // form.
            loginTask = null;
            showProgress(false);
        }
    }
}
