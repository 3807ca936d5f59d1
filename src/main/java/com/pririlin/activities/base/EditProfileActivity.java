/*
 * Shows a form for editing the locally stored user profile, fetches the latest copy from the
 * server and sends the edited fields back. onCreate reads the stored profile for its id and API
 * key, then LoadProfileTask fetches the server copy, looks up every form view, fills the country,
 * city, gender and acceptance spinners and splits the stored phone number into code and local
 * part. The save menu action checks the required fields, rebuilds the phone number and city value,
 * and starts SaveProfileTask. On success that task writes the fields to the content provider,
 * broadcasts the update and closes the screen. All three tasks share one progress dialog, and the
 * tutor list is edited in place through TutorDialog.
 */
package com.pririlin.activities.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pririlin.MyApplication;
import com.pririlin.R;
import com.pririlin.adapters.MyTutorAdapter;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.StringPair;
import com.pririlin.server_side.ServerSideApi;
import com.pririlin.server_side.net.ErrorResponse;
import com.pririlin.server_side.net.JsonParser;
import com.pririlin.util.AppException;
import com.pririlin.util.CountryLoader;
import com.pririlin.util.NetworkUtils;
import com.pririlin.widgets.DividerItemDecoration;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Most view fields stay null until LoadProfileTask's onPostExecute assigns them, so any code that
 * may run before a successful load has to check them for null first.
 */
public class EditProfileActivity extends AppCompatActivity {

    /**
     * Shared by all three tasks: each creates it only when it is null, so an already showing
     * dialog keeps its first message, and dismissProgress resets it to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Each task field is set when its task starts and cleared again in that task's onPostExecute
     * or onCancelled.
     */
    private VerifyEmailTask verifyEmailTask;
    private LoadProfileTask loadProfileTask;
    private SaveProfileTask saveProfileTask;
    private Snackbar snackbar;

    // UI components
    private EditText emailInput;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText phoneCodeInput;
    private EditText phoneNumberInput;
    private EditText organizationInput;
    private EditText bioInput;

    private Spinner genderSpinner;
    private Spinner citySpinner;
    private Spinner countrySpinner;
    private Spinner acceptsNewSpinner;

    private TextView emailStatusText;
    private TextView acceptsNewLabel;
    private TextView countryErrorText;
    private TextInputLayout firstNameInputLayout;
    private TextInputLayout lastNameInputLayout;
    private TextInputLayout phoneInputLayout;
    private TextInputLayout organizationInputLayout;
    private TextInputLayout bioInputLayout;

    private Button verifyEmailButton;
    private Button editTutorsButton;

    private LinearLayout bioLayout;
    private LinearLayout myTutorsLayout;

    private RecyclerView myTutorsRecyclerView;
    private MyTutorAdapter myTutorsAdapter;
    /**
     * Mutable list taken from the profile; TutorDialog changes it in place and the save joins it
     * back into one value with MyProfile.joinTutors.
     */
    private List<String> myTutors;
    /**
     * Each pair holds a display label (phone code and name split by three spaces) in first and the
     * stored country value in second; spinner positions index straight into this list.
     */
    private List<StringPair> countries = new ArrayList<>();
    /**
     * Short city names backing the city spinner; null until a country with a non-empty label has
     * been selected.
     */
    private List<String> cityList;
    /**
     * Full city strings for the selected country; the save picks the first full name that contains
     * the chosen short name.
     */
    private List<String> cityFullNames;
    /**
     * City position waiting to be applied once the country listener has filled the city spinner;
     * -1 means nothing is pending.
     */
    private int savedCityPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        // Keeps the keyboard closed on entry so it does not cover the progress dialog and form.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // load data
        user = PririlinProviderDao.getProfile(getApplicationContext());
        // The locally stored profile is read first because fetchProfile needs its id and apiKey to
        // call the server.
        loadProfileTask = new LoadProfileTask(this);
        loadProfileTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            case R.id.action_save_changes:

                // The form's views are looked up only once the profile has loaded; until then
                // there is nothing to save.
                if (firstNameInput == null)
                    return true;

                // Every error is cleared before the new checks, so messages from an earlier failed
                // save do not remain on fields that are now valid.
                String firstName = firstNameInput.getText().toString();
                firstNameInputLayout.setError(null);
                firstNameInputLayout.setErrorEnabled(false);
                String lastName = lastNameInput.getText().toString();
                lastNameInputLayout.setError(null);
                lastNameInputLayout.setErrorEnabled(false);
                String organization = organizationInput.getText().toString();
                organizationInputLayout.setError(null);
                organizationInputLayout.setErrorEnabled(false);
                String phoneNumber = phoneNumberInput.getText().toString();
                phoneInputLayout.setError(null);
                phoneInputLayout.setErrorEnabled(false);

                String bio = "";

                // Students never see the bio field, so their bio is saved as an empty string.
                if(!user.isStudent()) {
                    bio = bioInput.getText().toString();
                    bioInputLayout.setError(null);
                    bioInputLayout.setErrorEnabled(false);
                }

                String gender = "";
                // Gender is sent as "M" for position 0 and "F" for position 1; any other position
                // leaves it empty.
                if(genderSpinner.getSelectedItemPosition() == 0)
                    gender = "M";
                else if(genderSpinner.getSelectedItemPosition() == 1)
                    gender = "F";

                countryErrorText.setVisibility(View.GONE);
                // The selected position indexes countries directly, so the spinner must use the
                // adapter built from this same list in loadLocations.
                String country = countries.get(countrySpinner.getSelectedItemPosition()).second;
                String city = "";
                // Example: if the spinner shows a short name and cityFullNames holds a longer
                // entry containing it, that first matching entry is sent; a blank short name or no
                // match sends an empty city.
                if(cityList != null && cityList.size() > 0) {
                    String cityName = cityList.get(citySpinner.getSelectedItemPosition());
                    if(!cityName.equals("")) {
                        for(String fullName : cityFullNames) {
                            if(fullName.contains(cityName)) {
                                city = fullName;
                                break;
                            }
                        }
                    }
                }

                // The position is sent as is: 0 for the first ("no") entry and 1 for the second
                // ("yes").
                int acceptsNew = acceptsNewSpinner.getSelectedItemPosition();

                boolean cancel = false;

                if(firstName.isEmpty()) {
                    firstNameInputLayout.setError(getString(R.string.error_field_required));
                    cancel = true;
                }

                if(lastName.isEmpty()) {
                    lastNameInputLayout.setError(getString(R.string.error_field_required));
                    cancel = true;
                }

                // The phone is checked only when a country is chosen, because an empty country
                // hides the phone layout in the country listener.
                if(country.equals("")) {
                    countryErrorText.setVisibility(View.VISIBLE);
                    cancel = true;
                }
                else if(phoneNumber.isEmpty()) {

                    phoneInputLayout.setError(getString(R.string.error_field_required));
                    cancel = true;
                }
                else if(phoneNumber.length() < 9) {

                    phoneInputLayout.setError(getString(R.string.error_short_phonenumber));
                    cancel = true;
                }

                // The code shown in the read-only prefix field is joined in front, e.g. "+12" and
                // "345678901" give "+12345678901".
                phoneNumber = phoneCodeInput.getText().toString() + phoneNumber;

                if(cancel) {
                    Toast.makeText(this, getString(R.string.error_missing_required_fields), Toast.LENGTH_LONG).show();
                }
                else {

                    // Without a connection no task starts and the form stays as it is so the user
                    // can retry.
                    if (!NetworkUtils.isNetworkAvailable(getApplicationContext()))
                        showError(getString(R.string.no_connection));
                    else {

                        saveProfileTask = new SaveProfileTask(user.id, firstName, lastName, phoneNumber, organization,
                                                              gender, city, country, acceptsNew, bio,  MyProfile.joinTutors(myTutors));
                        saveProfileTask.execute();
                    }
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts a verification request for the email held by the cached profile; the result comes
     * back in VerifyEmailTask.onPostExecute.
     */
    public void onVerifyEmailClick(View view) {
        verifyEmailTask = new VerifyEmailTask(this);
        verifyEmailTask.execute();
    }

    /**
     * Static task that keeps only a weak reference to the activity, so a finished or collected
     * activity is skipped in every callback.
     */
    public static final class LoadProfileTask extends AsyncTask {

        private WeakReference<EditProfileActivity> activityRef;

        private LoadProfileTask(EditProfileActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Runs the server fetch off the main thread; a null result tells onPostExecute that the
         * fetch failed.
         */
        @Override
        protected Object doInBackground(Object[] objects) { return fetchProfile(); }

        @Override
        protected void onPostExecute(Object object) {

            MyProfile user = (MyProfile) object;
            EditProfileActivity activity = activityRef.get();

            // If the screen was closed during the fetch, nothing is touched and the result is
            // dropped.
            if (activity == null || activity.isFinishing())
                return;

            activity.loadProfileTask = null;
            // The dialog is closed before the null check, so a failed fetch also removes it before
            // the error is shown.
            activity.dismissProgress();

            // A null result means the fetch failed: the form is left unfilled and the error shown.
            if (user != null) {

                // The fresh server copy replaces the cached profile, so later saves and
                // loadLocations read the server values.
                activity.user = user;
                Context context = activity.getApplicationContext();

                // Views are looked up only here, so the save action and onDestroy guard against a
                // form that never loaded.
                activity.emailStatusText = (TextView) activity.findViewById(R.id.emailStatusText);
                activity.verifyEmailButton = (Button) activity.findViewById(R.id.verifyEmailButton);
                activity.emailInput = (EditText) activity.findViewById(R.id.email);
                activity.firstNameInput = (EditText) activity.findViewById(R.id.firstName);
                activity.lastNameInput = (EditText) activity.findViewById(R.id.lastName);
                activity.phoneNumberInput = (EditText) activity.findViewById(R.id.phoneNumber);
                activity.organizationInput = (EditText) activity.findViewById(R.id.organization);
                activity.bioInput = (EditText) activity.findViewById(R.id.bioEditText);
                activity.bioCounter = (TextView) activity.findViewById(R.id.countTextView);
                activity.bioInput.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable bioText) {
                        // Shows remaining characters against 255, e.g. a 200 character bio shows
                        // "55/255".
                        activity.bioCounter.setText((255 - bioText.toString().length()) + "/255");
                    }
                });
                activity.firstNameInputLayout = (TextInputLayout) activity.findViewById(R.id.firstTextInput);
                activity.lastNameInputLayout = (TextInputLayout) activity.findViewById(R.id.lastTextInput);
                activity.phoneCodeInput = (EditText) activity.findViewById(R.id.phoneNumberCode);
                activity.phoneInputLayout = (TextInputLayout) activity.findViewById(R.id.phoneTextInput);
                activity.organizationInputLayout = (TextInputLayout) activity.findViewById(R.id.organizationTextInput);
                activity.bioInputLayout = (TextInputLayout) activity.findViewById(R.id.bioTextInput);
                activity.bioLayout = (LinearLayout) activity.findViewById(R.id.bioLayout);
                activity.genderSpinner = (Spinner) activity.findViewById(R.id.genderSpinner);
                activity.citySpinner = (Spinner) activity.findViewById(R.id.citySpinner);
                activity.countrySpinner = (Spinner) activity.findViewById(R.id.countrySpinner);
                activity.countryErrorText = (TextView) activity.findViewById(R.id.countryErrorMessage);
                activity.acceptsNewLabel = (TextView) activity.findViewById(R.id.acceptsNewTextView);
                activity.acceptsNewSpinner = (Spinner) activity.findViewById(R.id.acceptsNewSpinner);

                activity.editTutorsButton = (Button) activity.findViewById(R.id.editMyTutorsIcon);
                // The edit button opens TutorDialog without a position, which puts it in add mode.
                activity.editTutorsButton.setOnClickListener(activity.new TutorDialog());
                activity.myTutorsLayout = (LinearLayout) activity.findViewById(R.id.myTutorsLayout);

                activity.myTutorsRecyclerView = (RecyclerView) activity.findViewById(R.id.myTutorsRecyclerView);
                activity.myTutorsRecyclerView.setHasFixedSize(false);
                activity.myTutorsRecyclerView.setNestedScrollingEnabled(false);
                activity.myTutorsRecyclerView.setLayoutManager(new LinearLayoutManager(activity.getApplicationContext()));
                activity.myTutorsRecyclerView.setItemAnimator(new DefaultItemAnimator());
                activity.myTutorsRecyclerView.addItemDecoration(new DividerItemDecoration(activity));

                // The tutor list must be set before refreshMyTutors builds the adapter from it.
                activity.myTutors = activity.user.getMyTutorList();

                ScrollView scrollView = (ScrollView) activity.findViewById(R.id.scrollView);
                // Letting the scroll view take focus before its children and asking for focus on
                // each touch moves focus off any text field when the user taps the form
                // background.
                scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                scrollView.setFocusable(true);
                scrollView.setFocusableInTouchMode(true);
                scrollView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        v.requestFocusFromTouch();
                        // Returning false lets the touch carry on to normal scrolling.
                        return false;
                    }
                });
                scrollView.setVisibility(View.VISIBLE);

                // load user data
                String phoneCode = "";
                try {
                    // Fills the country spinner and returns the phone code of the user's country;
                    // on an IOException the code stays empty and the phone number is shown
                    // unstripped.
                    phoneCode = activity.loadLocations();
                } catch (IOException e) {

                    e.printStackTrace();
                }

                // Only a verified value of 1 hides the verify button; any other value shows it in
                // red as unverified.
                if(activity.user.verified == 1) {
                    activity.emailStatusText.setText(activity.getString(R.string.email_is_verified));
                    activity.emailStatusText.setTextColor(ContextCompat.getColor(context, R.color.green));
                    activity.verifyEmailButton.setVisibility(View.GONE);
                }
                else {
                    activity.emailStatusText.setText(activity.getString(R.string.email_is_not_verified));
                    activity.emailStatusText.setTextColor(ContextCompat.getColor(context, R.color.red));
                    activity.verifyEmailButton.setVisibility(View.VISIBLE);
                }

                activity.emailInput.setText(activity.user.email);
                activity.firstNameInput.setText(activity.user.getFirstName());
                activity.lastNameInput.setText(activity.user.getLastName());
                activity.organizationInput.setText(activity.user.getOrganization());

                // gender spinner
                List<String> spinnerList = new ArrayList<>();
                spinnerList.add(0, activity.getString(R.string.prompt_male));
                spinnerList.add(1, activity.getString(R.string.prompt_female));
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item, spinnerList);
                adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
                activity.genderSpinner.setAdapter(adapter);
                // Uses contains, so a gender value with neither letter keeps the spinner's default
                // first position.
                if(activity.user.getGender().contains("M"))
                    activity.genderSpinner.setSelection(0);
                else if(activity.user.getGender().contains("F"))
                    activity.genderSpinner.setSelection(1);

                // accepts new spinner
                spinnerList = new ArrayList<>();
                spinnerList.add(0, activity.getString(R.string.prompt_no));
                spinnerList.add(1, activity.getString(R.string.prompt_yes));
                adapter = new ArrayAdapter<>(activity, R.layout.spinner_item, spinnerList);
                adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
                activity.acceptsNewSpinner.setAdapter(adapter);
                // Only 0 maps to "no"; any other stored value selects "yes".
                if(activity.user.acceptsNew == 0)
                    activity.acceptsNewSpinner.setSelection(0);
                else
                    activity.acceptsNewSpinner.setSelection(1);

                activity.phoneInputLayout.setVisibility(View.VISIBLE);

                // Stored numbers include the country code, which is removed here; anything shorter
                // than nine characters is shown as empty.
                String phoneNumber = activity.user.getPhoneNumber();
                if(phoneNumber.length() < 9)
                    phoneNumber = "";
                else {

                    // Example: code "+12" and stored "12345678901" fail the first test at the plus
                    // sign, so the plus is dropped, "12" matches, and "345678901" is shown.
                    boolean startWithCountryCode = isPrefix(phoneCode, phoneNumber);
                    if(!startWithCountryCode && phoneCode.contains("+")) {

                        phoneCode = phoneCode.substring(1);
                        startWithCountryCode = isPrefix(phoneCode, phoneNumber);
                    }

                    // A number that does not start with the code is shown whole.
                    if (startWithCountryCode)
                        phoneNumber = phoneNumber.substring(phoneCode.length());

                    if (phoneNumber.length() < 9)
                        phoneNumber = "";
                }

                activity.phoneNumberInput.setText(phoneNumber);

                // Only non-students get the bio and tutor sections; the acceptance question
                // wording also depends on the role.
                if(!activity.user.isStudent()) {
                    activity.bioLayout.setVisibility(View.VISIBLE);
                    activity.bioInput.setText(activity.user.getBio());
                    activity.myTutorsLayout.setVisibility(View.VISIBLE);
                    activity.acceptsNewLabel.setText(activity.getString(R.string.tutor_accept_new_question));
                }
                else {
                   activity.acceptsNewLabel.setText(activity.getString(R.string.student_accept_new_question));
                }

                // Builds the tutor list adapter and sizes the list to its rows.
                activity.refreshMyTutors();
            }
            else {
                activity.showError(activity.getString(R.string.error_unknown));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            EditProfileActivity activity = activityRef.get();

            if (activity == null || activity.isFinishing())
                return;

            // The dialog is created only when none exists; another task's dialog, if present, is
            // shown again as it is.
            if (activity.progressDialog == null) {

                activity.progressDialog = new ProgressDialog(activity);
                activity.progressDialog.setMessage(activity.getString(R.string.getting_my_profile));
                activity.progressDialog.setIndeterminate(true);
                activity.progressDialog.setCancelable(false);
            }

            activity.progressDialog.show();
        }

        @Override
        protected void onCancelled() {

            EditProfileActivity activity = activityRef.get();

            if (activity == null || activity.isFinishing())
                return;

            // Clears the task field so the activity does not keep a cancelled task.
            activity.loadProfileTask = null;
        }

        /**
         * Any exception, from the network or the parser, becomes null so onPostExecute takes the
         * error branch.
         */
        private MyProfile fetchProfile() {

            EditProfileActivity activity = activityRef.get();
            try {
                return ServerSideApi.getMyProfile(activity.getApplicationContext(), activity.user.id, activity.user.apiKey);
            }
            catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Static task with a weak activity reference that sends a verification email request for the
     * cached profile's address.
     */
    public static final class VerifyEmailTask extends AsyncTask {

        private WeakReference<EditProfileActivity> activityRef;

        private VerifyEmailTask(EditProfileActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Object doInBackground(Object[] objects) { return sendVerificationEmail(); }

        @Override
        protected void onPostExecute(Object object) {

            Boolean success = (Boolean) object;

            EditProfileActivity activity = activityRef.get();

            if (activity == null || activity.isFinishing())
                return;

            activity.verifyEmailTask = null;
            activity.dismissProgress();

            // On failure the dialog is dismissed with no message; on success the button is
            // disabled so the request is not sent twice from this screen.
            if(success) {

                activity.verifyEmailButton.setEnabled(false);
                activity.showError(activity.getString(R.string.verification_email_is_sent));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            EditProfileActivity activity = activityRef.get();

            if (activity == null || activity.isFinishing())
                return;

            if (activity.progressDialog == null) {

                activity.progressDialog = new ProgressDialog(activity);
                activity.progressDialog.setMessage(activity.getString(R.string.sending_verification_email));
                activity.progressDialog.setIndeterminate(true);
                activity.progressDialog.setCancelable(false);
            }

            activity.progressDialog.show();
        }

        @Override
        protected void onCancelled() {

            EditProfileActivity activity = activityRef.get();

            if (activity == null || activity.isFinishing())
                return;

            activity.verifyEmailTask = null;
        }

        /**
         * Posts the email to the verify endpoint and reports true only when the reply's "message"
         * equals "success".
         */
        private Boolean sendVerificationEmail() {

            boolean success = false;

            EditProfileActivity activity = activityRef.get();

            try {
                Context context = activity.getApplicationContext();

                String email =activity.user.email;

                List<Pair<String, String>> postForm = new ArrayList<>();

                postForm.add(new Pair<>("verifyemail", ""));
                postForm.add(new Pair<>("email", email));

                String requestPath = context.getString(R.string.server_url) + "v0/verifyemail";
                JSONObject result = JsonParser.postForm(requestPath, postForm);

                // A null reply and a reply without "message" both end in the catch block and give
                // false.
                if (result == null)
                    throw new Exception(context.getString(R.string.error_unknown));

                     if (result.getString("message") == null || !result.getString("message").equals("success"))
                        throw new Exception(context.getString(R.string.error_unknown));

                success = true;
            }
            catch (Exception e) {
                success = false;
            }

            return success;
        }
    }

    /**
     * Inner, non-static task: it reads and writes the activity's fields directly and holds the
     * form values captured when the save started.
     */
    public final class SaveProfileTask extends AsyncTask {

        String id;
        String firstName;
        String lastName;
        String phone;
        String organization;
        String gender;
        String city;
        String country;
        int acceptsNew;
        String intro;
        String myTutorsList;

        SaveProfileTask(int id, String firstName, String lastName, String phone,
                        String organization, String gender, String city,
                        String country, int acceptsNew, String intro,
                        String myTutorsList) {

            // The numeric id is turned into a string here because every value is posted as form
            // text.
            this.id = Integer.toString(id);
            this.firstName = firstName;
            this.lastName = lastName;
            this.phone = phone;
            this.organization = organization;
            this.gender = gender;
            this.city = city;
            this.country = country;
            this.acceptsNew = acceptsNew;
            this.intro = intro;
            this.myTutorsList = myTutorsList;
        }

        @Override
        protected Object doInBackground(Object[] objects) { return saveProfile(); }

        @Override
        protected void onPostExecute(Object object) {

            // The Boolean from saveProfile is never null, since every path returns true or false.
            Boolean success = (Boolean) object;

            saveProfileTask = null;
            dismissProgress();

            if (success) {

                // The cached profile is changed only after the server accepts the edit, so a
                // failed save leaves it untouched.
                user.firstName = firstName;
                user.lastName = lastName;
                user.phoneNumber = phone;
                user.organization = organization;
                user.gender = gender;
                user.city = city;
                user.country = country;
                user.acceptsNew = acceptsNew;
                user.bio = intro;
                user.myTutors = myTutorsList;

                // The profile is written to the content provider and then read back, so user holds
                // the stored form of the data.
                PririlinProviderDao.updateProfile(getApplicationContext(), user);
                user = PririlinProviderDao.getProfile(getApplicationContext());

                // notify other screens of the profile update
                Intent intent = new Intent("com.pririlin.ON_PROFILE_UPDATE_RECEIVED");
                // Broadcasts the profile update so other parts of the app can reload it.
                getApplicationContext().sendBroadcast(intent);

                // Closes the screen only on success; on failure the form stays open with the
                // entered values.
                finish();
            }
            else {

                showError(getString(R.string.error_unknown));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Same shared dialog rule as the static tasks: an existing dialog keeps its message.
            if (progressDialog == null) {

                progressDialog = new ProgressDialog(EditProfileActivity.this);
                progressDialog.setMessage(getString(R.string.editing_profile));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
            }

            progressDialog.show();
        }

        @Override
        protected void onCancelled() {

            saveProfileTask = null;
        }

        /**
         * Posts every captured field with the API key to the edit endpoint; a "success" field of 1
         * gives true, and every other outcome gives false.
         */
        private Boolean saveProfile() {

            try {
                Context context = getApplicationContext();

                String apiKey = user.apiKey;

                List<Pair<String, String>> postForm = new ArrayList<>();

                postForm.add(new Pair<>("edituser", ""));
                postForm.add(new Pair<>("id", id));
                postForm.add(new Pair<>("first", firstName));
                postForm.add(new Pair<>("last", lastName));
                postForm.add(new Pair<>("phone", phone));
                postForm.add(new Pair<>("organization", organization));
                postForm.add(new Pair<>("gender", gender));
                postForm.add(new Pair<>("city", city));
                postForm.add(new Pair<>("country", country));
                postForm.add(new Pair<>("acceptsnew", Integer.toString(acceptsNew)));
                postForm.add(new Pair<>("intro", intro));
                postForm.add(new Pair<>("mytutors", myTutorsList));
                postForm.add(new Pair<>("apikey", apiKey));
                postForm.add(new Pair<>("platform", "Android"));

                String requestPath = context.getString(R.string.server_url) + "v2/edituser";
                JSONObject result = JsonParser.postForm(requestPath, postForm);

                if (result == null)
                    throw new Exception(context.getString(R.string.error_unknown));

                    if (result.getString("success") == null)
                        throw new Exception(context.getString(R.string.error_unknown));

                    // A non-numeric "success" value throws NumberFormatException, which the catch
                    // also turns into false.
                    if (Integer.parseInt(result.getString("success")) == 1)
                        return true;
                else {

                    // The reply is read again as ErrorResponse to get its error code.
                    ErrorResponse error = new Gson().fromJson(result.toString(), ErrorResponse.class);
                    // An error code of 50 broadcasts an invalid-authentication notice before
                    // failing; the caller still shows the general error message.
                    if (error.error == 50) {

                        ServerSideApi.broadcastInvalidAuthentication(context);
                        throw new AppException();
                    }
                    else
                        throw new Exception(context.getString(R.string.error_unknown));
                }
            }
            catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Click listener that opens the add or edit dialog for one tutor entry and changes myTutors
     * directly.
     */
    final class TutorDialog implements View.OnClickListener {

        /**
         * -1 means a new entry is added; any other value is an index into myTutors that is edited
         * or deleted.
         */
        int position = -1;

        TutorDialog() {
        }

        TutorDialog(int position) {
            this.position = position;
        }

        @Override
        public void onClick(final View view) {

            LayoutInflater inflater = getLayoutInflater();
            // Inflated without a parent because the AlertDialog supplies the container.
            @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_edit_my_tutor, null);

            final AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
            builder.setView(dialogView);

            final EditText tutorText = (EditText) dialogView.findViewById(R.id.myTutorEditText);
            Button deleteButton = (Button) dialogView.findViewById(R.id.deleteButton);

            String title;

            // The delete button stays hidden in add mode and is shown only when an existing entry
            // is edited.
            if (position != -1) {
                title = getString(R.string.edit_my_tutor);
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                title = getString(R.string.add_my_tutor);
            }

            // The positive button gets a null listener here and a real one in onShow, so the code
            // can choose when the dialog closes.
            builder.setTitle(title)
                   .setPositiveButton(getString(R.string.dialog_set), null)
                   .setNegativeButton(getString(R.string.dialog_cancel), null);

            final AlertDialog dialog = builder.create();

            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Deleting shifts later indexes down, and refreshMyTutors rebuilds the adapter
                    // so each row gets its new position.
                    if(position != -1) {
                        myTutors.remove(position);
                        refreshMyTutors();
                        dialog.dismiss();
                    }
                }
            });

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {

                    if (position != -1)
                        tutorText.setText(myTutors.get(position));

                    // getButton is used only after the dialog is shown, because before that the
                    // button does not exist yet.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            String myTutor = tutorText.getText().toString();

                            // Empty text changes nothing, but the dialog still closes.
                            if (!myTutor.isEmpty()) {

                                if (position != -1)
                                    myTutors.set(position, myTutor);
                                else
                                    myTutors.add(myTutor);

                                refreshMyTutors();
                            }
                            dialog.dismiss();
                        }
                    });
                }
            });

            dialog.show();
        }
    }

    TextView bioCounter;

    /**
     * Compares prefix against the start of value one character at a time; an empty prefix counts
     * as a prefix of anything, since the loop never runs.
     */
    private static boolean isPrefix(String prefix, String value) {

        boolean result = true;

        for (int i = 0; i < prefix.length(); i++) {

            if (value.charAt(i) != prefix.charAt(i)) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Appends the bundled countries to countries, binds the country spinner and its listener, and
     * preselects the user's country and city. Returns the phone code taken from that country's
     * label, or an empty string.
     */
    private String loadLocations() throws IOException {

        String phoneCode = "";
        boolean ar = MyApplication.isArabicLocale();

        List<StringPair> loadedCountries = CountryLoader.loadCountries(getApplicationContext(), ar);
        // addAll appends, so this must run only once per screen or positions would no longer match
        // the spinner labels.
        countries.addAll(loadedCountries);

        List<String> countryNames = CountryLoader.toCountryNames(loadedCountries);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, countryNames);
        adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selection, long id) {

                // The label is read from countries at the same position the spinner reports, so
                // both lists must stay in step.
                String nameWithCode = countries.get(selection).first;

                // A null view is ignored, so no city or phone change happens for a selection
                // without a row view.
                if (view != null) {

                    // An entry with an empty label counts as no country: the city and phone rows
                    // are hidden and the code is cleared.
                    if (nameWithCode.isEmpty()) {

                        citySpinner.setSelection(0);
                        findViewById(R.id.city_layout).setVisibility(View.GONE);
                        findViewById(R.id.phone_layout).setVisibility(View.GONE);
                        phoneCodeInput.setText("");
                    }
                    else {

                        // A label with exactly two parts yields its first part as the phone code;
                        // any other shape gives an empty code.
                        String[] fields = nameWithCode.split("   ");

                        String phoneNumberCode = "";
                        if (fields.length == 2)
                            phoneNumberCode = fields[0];

                        phoneCodeInput.setText(phoneNumberCode);

                        findViewById(R.id.city_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.phone_layout).setVisibility(View.VISIBLE);

                        List<String> cities = null;
                        try {
                            // Both city lists are loaded for the same code, so the short names and
                            // full names are expected to line up.
                            cities = CountryLoader.loadCityNames(getApplicationContext(), MyApplication.isArabicLocale(), phoneNumberCode);
                            cityFullNames = CountryLoader.loadCities(getApplicationContext(), MyApplication.isArabicLocale(), phoneNumberCode);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        cityList = cities;
                        // If loading failed, cities stays null and the adapter is built over a
                        // null list.
                        ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, cities);
                        cityAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
                        citySpinner.setAdapter(cityAdapter);

                        // A pending city position from loadLocations is applied once and then
                        // reset, so later country changes start from the first city.
                        if(savedCityPosition != -1) {
                            citySpinner.setSelection(savedCityPosition);
                            savedCityPosition = -1;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // intentional blank
            }
        });

        // The user's stored country and city decide which entries start selected.
        String countryCode = user.getCountry();
        String cityName = user.getCity();

        int countryPosition = -1;
        int cityPosition = -1;

        if(!countryCode.isEmpty()) {

            // Linear search for the stored country value; the matching label also supplies the
            // phone code returned to the caller.
            for(int i = 0; i < countries.size(); i++) {

                StringPair country = countries.get(i);

                if(country.second != null && country.second.equals(countryCode)) {

                    String[] fields = country.first.split("   ");
                    if(fields.length == 2)
                        phoneCode = fields[0];

                    countryPosition = i;
                    break;
                }
            }

            // Cities are searched only when the country matched and the user has a stored city.
            if(countryPosition != -1 && !cityName.isEmpty()) {

                try {
                    cityFullNames = CountryLoader.loadCities(getApplicationContext(), MyApplication.isArabicLocale(), phoneCode);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The first full city name that contains the stored city is used, and its index
                // becomes the city spinner position.
                for(int i = 0; i < cityFullNames.size(); i++) {

                    String city = cityFullNames.get(i);
                    if(city != null && city.contains(cityName)) {
                        cityPosition = i;
                        break;
                    }
                }
            }
        }

        // Stored before the country selection below, so the selection listener finds it waiting.
        if(cityPosition != -1)
            savedCityPosition = cityPosition;

        // Changing the selection is what makes the listener fill the city spinner for the user's
        // country.
        if(countryPosition != -1)
            countrySpinner.setSelection(countryPosition);

        return phoneCode;
    }

    /**
     * Builds a new adapter over myTutors each time, with a row click handler, and sets the list
     * height to cover every row.
     */
    private void refreshMyTutors() {

        myTutorsAdapter = new MyTutorAdapter(getApplicationContext(), myTutors,

                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The row's current adapter position becomes the index that TutorDialog
                        // edits or deletes.
                        final int position = myTutorsRecyclerView.getChildAdapterPosition(view);
                        TutorDialog tutorDialog = new TutorDialog(position);
                        tutorDialog.onClick(view);
                    }
                }
        );

        myTutorsRecyclerView.setAdapter(myTutorsAdapter);

        // Example: three tutors and a row height of 48 pixels give a height of 144; an empty list
        // leaves the last height as it was.
        if(myTutors.size() > 0) {
            int px = (int) getResources().getDimension(R.dimen.recycler_view_item_height);
            int height = px * myTutors.size();
            myTutorsRecyclerView.getLayoutParams().height = height;
        }
    }

    /**
     * Safe to call more than once; it always resets the field so the next task builds a new
     * dialog.
     */
    private void dismissProgress() {

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog = null;
    }

    /**
     * Dismisses the dialog so it is not left attached to the destroyed window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        dismissProgress();

        // Null checks are needed because these layouts exist only after a successful profile load.
        if(firstNameInputLayout != null) {
            firstNameInputLayout.setError(null);
            firstNameInputLayout.setErrorEnabled(false);
        }

        if(lastNameInputLayout != null) {
            lastNameInputLayout.setError(null);
            lastNameInputLayout.setErrorEnabled(false);
        }

        if(phoneInputLayout != null) {
            phoneInputLayout.setError(null);
            phoneInputLayout.setErrorEnabled(false);
        }
    }

    /**
     * Cached profile: read from the content provider in onCreate, replaced by the server copy
     * after loading, and updated after a successful save.
     */
    private MyProfile user;

    public final void showError(String message) {

        // The Snackbar is created with the general error text and then given the actual message,
        // so the caller's text is what appears.
        snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.error_unknown), Snackbar.LENGTH_LONG);
        snackbar.setText(message);
        snackbar.show();
    }
}
