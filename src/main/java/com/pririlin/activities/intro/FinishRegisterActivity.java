/*
 * Collects the rest of a new user's profile, checks it, registers the account with the server and
 * then opens the app's next screen. Email, password and user type come from the starting intent.
 * The country spinner drives the phone code and the city list, and user type -1 must also tick the
 * terms box. An optional profile photo goes through a storage permission check on newer Android, a
 * camera or gallery pick, a square crop and a downsampled decode, which fill profileBitmap and set
 * hasNewPhoto. Submitting runs RegisterTask, which saves the returned profile through the content
 * provider; when hasNewPhoto is set it hands over to ImageUploadTask before openNextScreen clears
 * the task stack.
 */
package com.pririlin.activities.intro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pririlin.MyApplication;
import com.pririlin.R;
import com.pririlin.TabActivity;
import com.pririlin.activities.misc.WebViewActivity;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.StringPair;
import com.pririlin.server_side.net.ErrorResponse;
import com.pririlin.server_side.net.JsonParser;
import com.pririlin.tasks.ProfilePictureUploadTask;
import com.pririlin.util.CountryLoader;
import com.pririlin.util.NetworkUtils;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class FinishRegisterActivity extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult and Crop.pickImage. onActivityResult uses them to
     * tell camera results from gallery results, while crop results come back under
     * Crop.REQUEST_CROP.
     */
    private static final int CAMERA = 1888;
    private static final int PICK_FROM_FILE = 9162;
    /**
     * Request code for the storage permission. onRequestPermissionsResult handles only this code
     * and passes any other code to the superclass.
     */
    private static final int PERMISSIONS_REQUEST_EXTERNAL = 1;
    /**
     * Used when the system app settings page is opened. onActivityResult has no branch for this
     * code, so coming back from settings does not reopen the picture dialog.
     */
    private static final int APP_SETTINGS = 2;
    private static final String PERMISSIONS_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Extra that openNextScreen sets to true on the TabActivity intent.
     */
    private static final String IS_NEW_SESSION = "IS_NEW_SESSION";

    private final String logTag = FinishRegisterActivity.class.getSimpleName();

    private ImageButton profileImageButton;
    private TextInputLayout firstNameLayout;
    private TextInputLayout lastNameLayout;
    private TextInputLayout phoneLayout;
    private TextInputLayout organizationLayout;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText phoneEdit;
    private EditText phoneCodeEdit;
    private EditText organizationEdit;
    private RelativeLayout agreeLayout;

    private CheckBox agreeCheckBox;

    private RadioGroup genderGroup;
    private RadioButton maleButton;
    private RadioButton femaleButton;
    private Spinner countrySpinner;
    private Spinner citySpinner;
    private TextView countryErrorView;
    private TextView genderErrorView;
    private TextView agreeErrorView;

    /**
     * Both lists are filled when a country with a non-empty value is selected. cityNames backs the
     * city spinner. register maps the chosen name to an entry of cityIds by substring match, not
     * by index.
     */
    private List<String> cityNames;
    private List<String> cityIds;

    private Snackbar snackbar;
    /**
     * Non-null only while a registration request runs. register returns early while it is set, so
     * a second tap or the keyboard Done action cannot send the form twice. The task clears it in
     * onPostExecute and onCancelled.
     */
    private RegisterTask registerTask = null;

    /**
     * Set only after a crop succeeds and cleared by the dialog's delete option. It decides whether
     * delete is offered and whether RegisterTask uploads profileBitmap after registering.
     */
    private boolean hasNewPhoto = false;
    /**
     * Absolute path of the file the camera writes into. onActivityResult reads it when the camera
     * returns, so it is kept across activity recreation through onSaveInstanceState.
     */
    private String photoPath;
    private Bitmap profileBitmap;

    /**
     * Assigned from builder.show() so that the list's click listener can dismiss the dialog it
     * sits in.
     */
    AlertDialog pictureDialog;

    /**
     * Spinner positions index into countries, so its order must match the country names adapter;
     * it stays empty if loading fails. countryList is the loaded list itself, used to build the
     * names.
     */
    private List<StringPair> countries = new ArrayList<>();
    private List<StringPair> countryList = null;

    /**
     * Wires up views, listeners and the country list. The email, password and user type read here
     * are captured by the Done action and the register button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_register);

        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_layout);

        // Set the action bar title
        TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
        title.setText(getString(R.string.title_profile));

        // getExtras must not be null here. A missing USERTYPE counts as 1, and only -1 turns on
        // the terms agreement, in line with resetErrors and register.
        final String email = getIntent().getExtras().getString("EMAIL");
        final String password = getIntent().getExtras().getString("PASSWORD");
        final int userType = getIntent().getExtras().getInt("USERTYPE", 1);

        profileImageButton = (ImageButton) findViewById(R.id.profileImageButton);
        profileImageButton.setOnClickListener(new ProfileImageClickListener());

        firstNameLayout = (TextInputLayout) findViewById(R.id.firstTextInput);
        firstNameEdit = (EditText) findViewById(R.id.firstName);

        lastNameLayout = (TextInputLayout) findViewById(R.id.lastTextInput);
        lastNameEdit = (EditText) findViewById(R.id.lastName);
        // Pressing Done on the last name field submits the form like the register button does.
        // Returning false for other actions leaves them to the default handling.
        lastNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    register(email, password, userType);
                    return true;
                }
                return false;
            }
        });

        phoneLayout = (TextInputLayout) findViewById(R.id.phoneTextInput);
        phoneEdit = (EditText) findViewById(R.id.phoneNumber);
        phoneCodeEdit = (EditText) findViewById(R.id.phoneNumber_code);

        organizationLayout = (TextInputLayout) findViewById(R.id.organizationTextInput);
        organizationEdit = (EditText) findViewById(R.id.organization);
        agreeLayout = (RelativeLayout) findViewById(R.id.agreeLayout);

        agreeCheckBox = (CheckBox) findViewById(R.id.agreeCheckBox);
        agreeErrorView = (TextView) findViewById(R.id.errorCheckboxMessage);
        LinearLayout linear_terms_tutor = null;
        LinearLayout linear_terms_student = null;

        phoneLayout.setVisibility(View.VISIBLE);
        TextView text_phone_number_note = (TextView) findViewById(R.id.text_phone_number_note);

        // User type -1 shows the agreement checkbox and the tutor set of terms and privacy links.
        // Every other type hides the checkbox and shows the student set. Both sets open the same
        // two HTML files in WebViewActivity and differ only in layout and in the phone note text.
        if (userType == -1) {
            agreeLayout.setVisibility(View.VISIBLE);

            linear_terms_tutor = (LinearLayout) findViewById(R.id.linear_terms_tutor);
            linear_terms_student = (LinearLayout) findViewById(R.id.linear_terms_student);

            linear_terms_student.setVisibility(View.GONE);
            linear_terms_tutor.setVisibility(View.VISIBLE);

            Button terms_tutor_Button = (Button) findViewById(R.id.terms_tutor_Button);
            terms_tutor_Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                    intent.putExtra("FILE_NAME", "terms.html");
                    startActivity(intent);
                }
            });

            Button privacy_tutor_Button = (Button) findViewById(R.id.privacy_tutor_Button);
            privacy_tutor_Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                    intent.putExtra("FILE_NAME", "privacy.html");
                    startActivity(intent);
                }
            });

            text_phone_number_note.setText(getResources().getString(R.string.phonenumber_message));

        } else {
            agreeLayout.setVisibility(View.GONE);

            linear_terms_tutor = (LinearLayout) findViewById(R.id.linear_terms_tutor);
            linear_terms_student = (LinearLayout) findViewById(R.id.linear_terms_student);

            linear_terms_tutor.setVisibility(View.GONE);
            linear_terms_student.setVisibility(View.VISIBLE);

            Button terms_student_Button = (Button) findViewById(R.id.terms_student_Button);
            terms_student_Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                    intent.putExtra("FILE_NAME", "terms.html");
                    startActivity(intent);
                }
            });

            Button privacy_student_Button = (Button) findViewById(R.id.privacy_student_Button);
            privacy_student_Button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                    intent.putExtra("FILE_NAME", "privacy.html");
                    startActivity(intent);
                }
            });
            text_phone_number_note.setText(getResources().getString(R.string.phonenumber_message_student));
        }

        Button registerButton = (Button) findViewById(R.id.finish_register_button);

        // Radios
        genderGroup = (RadioGroup) findViewById(R.id.genderRadioGroup);
        maleButton = (RadioButton) findViewById(R.id.maleRadioButton);
        femaleButton = (RadioButton) findViewById(R.id.femaleRadioButton);
        genderErrorView = (TextView) findViewById(R.id.errorRadioMessage);

        // Spinners
        citySpinner = (Spinner) findViewById(R.id.citySpinner);
        countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
        countryErrorView = (TextView) findViewById(R.id.countryErrorMessage);
        // If loading throws IOException, the stack trace is printed and countries stays empty.
        countryList = null;
        try {
            countryList = CountryLoader.loadCountries(this.getApplicationContext(), MyApplication.isArabicLocale());
            countries.addAll(countryList);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Country names
        ArrayList<String> countryNames = CountryLoader.toCountryNames(countryList);
        // The adapter's order follows countryList, which is the same order as countries, so one
        // spinner position indexes both.
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_center, countryNames);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);

        // The selected country drives the city and phone rows. An entry whose first value is empty
        // hides both rows and clears the phone code. Any other entry shows both rows, fills in the
        // code and reloads the city spinner for that code.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String val = countries.get(position).first;

                if (val.isEmpty()) {
                    findViewById(R.id.city_layout).setVisibility(View.GONE);
                    findViewById(R.id.phone_layout).setVisibility(View.GONE);
                    phoneCodeEdit.setText("");
                } else {
                    // When the callback arrives with no row view, the code, the gravity and the
                    // city list are left unchanged for this selection.
                    if (null != view) {
                        // The first value is split on three spaces, and only a result of exactly
                        // two parts yields a code. A value shaped like 'A   B' gives 'A'; a value
                        // with no such separator, or with two of them, gives an empty code.
                        String[] parts = val.split("   ");
                        String phonecode = "";
                        if (parts.length == 2) {
                            phonecode = parts[0];
                        }
                        phoneCodeEdit.setText(phonecode);
                        ((TextView) view).setGravity(Gravity.CENTER);
                        try {
                            findViewById(R.id.city_layout).setVisibility(View.VISIBLE);
                            findViewById(R.id.phone_layout).setVisibility(View.VISIBLE);
                            // City names and city ids are loaded separately, both keyed by the
                            // phone code and the Arabic locale flag. If either load throws, the
                            // stack trace is printed and the spinner keeps its previous adapter.
                            cityNames = CountryLoader.loadCityNames(FinishRegisterActivity.this.getApplicationContext(),
                                    MyApplication.isArabicLocale(), phonecode);
                            cityIds = CountryLoader.loadCities(FinishRegisterActivity.this.getApplicationContext(),
                                    MyApplication.isArabicLocale(), phonecode);
                            ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(FinishRegisterActivity.this, R.layout.spinner_item_center, cityNames);
                            cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            citySpinner.setAdapter(cityAdapter);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register(email, password, userType);
            }
        });

        // showProgress swaps the form and the progress bar while a request runs. The progress bar
        // is tinted with the action bar color.
        formView = findViewById(R.id.register_form);
        progressBar = (ProgressBar) findViewById(R.id.register_progress);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getApplicationContext(), R.color.actionbar_background), PorterDuff.Mode.SRC_IN);

        // The system may end this screen while the camera is open; the photo's path comes back here.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("PHOTO_PATH");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore at the end of onCreate. A null path is saved as it is when no
        // camera shot has started.
        outState.putString("PHOTO_PATH", photoPath);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears all field errors each time the screen comes back to the foreground, so messages
        // from an earlier attempt do not linger.
        resetErrors();
    }

    /**
     * Reads the user type again from the intent because the agree error view is only touched for
     * type -1, the only type that shows the agreement layout.
     */
    private void resetErrors() {
        final int userType = getIntent().getExtras().getInt("USERTYPE", 1);

        firstNameLayout.setError(null);
        firstNameLayout.setErrorEnabled(false);
        lastNameLayout.setError(null);
        lastNameLayout.setErrorEnabled(false);
        organizationLayout.setError(null);
        organizationLayout.setErrorEnabled(false);
        phoneLayout.setError(null);
        phoneLayout.setErrorEnabled(false);

        countryErrorView.setVisibility(View.GONE);

        genderErrorView.setVisibility(View.GONE);

        if (userType == -1) {
            agreeErrorView.setVisibility(View.GONE);
        }
    }

    /**
     * Validates the form and starts RegisterTask with the profile, password and organization only
     * if every check passes. Any open snackbar is dismissed first. The method returns at once
     * while a task is running, or when there is no connection, in which case it shows a snackbar
     * with a retry action.
     */
    public final void register(final String email, final String password, final int userType) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }

        if (registerTask != null) {
            return;
        }

        if (!NetworkUtils.isOnline(getApplicationContext())) {
            showSnackbar(getString(R.string.no_connection));
            return;
        }

        // Reset errors.
        resetErrors();

        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        String phoneNumber = phoneEdit.getText().toString();
        String organization = organizationEdit.getText().toString();

        // The country id is the second value of the entry at the selected position, so this relies
        // on countries and the spinner adapter keeping the same order.
        String countryId = countries.get(countrySpinner.getSelectedItemPosition()).second;
        String cityId = "";
        // cityId stays empty when no city list was loaded, when the selected name is empty, or
        // when no entry of cityIds contains the name. Otherwise the first entry of cityIds that
        // contains the chosen name is used whole, so if two entries contain it the earlier one
        // wins.
        if (cityNames != null && cityNames.size() > 0) {
            String cityName = cityNames.get(citySpinner.getSelectedItemPosition());
            if (!cityName.equals("")) {
                for (String city : cityIds) {
                    if (city.contains(cityName)) {
                        //found
                        cityId = city;
                        break;
                    }
                }
            }
        }

        // Gender is sent as M, F or empty; an empty value is caught below by the radio group
        // check.
        String gender = "";
        if (maleButton.isChecked()) {
            gender = "M";
        } else if (femaleButton.isChecked()) {
            gender = "F";
        }

        // Every check runs, so all failing fields show their errors at once. Each failing text
        // check overwrites focusView, so focus lands on the one checked last: an empty first name
        // beats an empty last name, which beats a bad phone number. Terms, country and gender
        // errors show a message but set no focus.
        boolean cancel = false;
        View focusView = null;

        // Tutors have to accept the terms.
        if (userType == -1 && !agreeCheckBox.isChecked()) {
            agreeErrorView.setVisibility(View.VISIBLE);
            cancel = true;
        }

        // Check for a valid Country name
        if (countryId.equals("")) {
            countryErrorView.setVisibility(View.VISIBLE);
            cancel = true;
        } else {
            // Check for a valid phone number.
            if (!isPhoneNumberValid(phoneNumber)) {
                // The phone number is checked only once a country is chosen, because the phone row
                // is hidden while the country value is empty. isPhoneNumberValid has already set
                // the error text.
                focusView = phoneEdit;
                cancel = true;
            }
        }

        // Check for a valid last name.
        if (TextUtils.isEmpty(lastName)) {
            lastNameLayout.setError(getString(R.string.error_field_required));
            lastNameLayout.setErrorEnabled(true);
            focusView = lastNameEdit;
            cancel = true;
        }

        // Check for a valid first name.
        if (TextUtils.isEmpty(firstName)) {
            firstNameLayout.setError(getString(R.string.error_field_required));
            firstNameLayout.setErrorEnabled(true);
            focusView = firstNameEdit;
            cancel = true;
        }

        // Check for a valid Gender
        if (genderGroup.getCheckedRadioButtonId() == -1) {
            genderErrorView.setVisibility(View.VISIBLE);
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt to register and focus the first
            // form field with an error.
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else {
            // merge phone number and its code
            phoneNumber = phoneCodeEdit.getText().toString() + phoneNumber;

            // The phone number was merged with its code just above, after validation, so the
            // length check applied only to the local part: code 'A' plus '123456789' is sent as
            // 'A123456789'. This profile is a local draft that the server's copy replaces when
            // registration succeeds.
            final MyProfile profile = new MyProfile(
                    -1, email, firstName, lastName, userType, "", phoneNumber, "",
                    "", gender, cityId, countryId, "", "",
                    1, 0, 0, "", "");


            // Show a progress with a task in a background thread
            showProgress(true);
            // registerTask is set before execute, so any register call made during the request
            // returns early.
            registerTask = new RegisterTask(profile, password, organization);
            registerTask.execute((Void) null);
        }
    }

    /**
     * Sets the phone layout error as a side effect. Empty input gets the required message and
     * anything shorter than nine characters gets the short message, so '12345678' fails and
     * '123456789' passes. Only the length is checked, not which characters are used.
     */
    private boolean isPhoneNumberValid(String pPhone) {
        if (TextUtils.isEmpty(pPhone)) {
            phoneLayout.setError(getString(R.string.error_field_required));
            phoneLayout.setErrorEnabled(true);
            return false;
        } else if (pPhone.length() < 9) {
            phoneLayout.setError(getString(R.string.error_short_phonenumber));
            phoneLayout.setErrorEnabled(true);
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        resetErrors();
    }

    /**
     * Builds the list dialog for the profile picture. Item positions map to actions in the click
     * listener: 0 is camera, 1 is gallery and 2 is delete. The delete item exists only when
     * hasNewPhoto is set, so position 2 can only arrive then.
     */
    private void showPictureDialog() {
        String[] options = {
                getString(R.string.capture_image),
                getString(R.string.choose_from_gallery), getString(R.string.delete)
        };
        String[] optionsWithoutDelete = {
                getString(R.string.capture_image),
                getString(R.string.choose_from_gallery)
        };

        View view = getLayoutInflater().inflate(R.layout.listview_profile_picture, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        // Delete is only offered once a new photo was picked
        if (!hasNewPhoto) {
            options = optionsWithoutDelete;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, options);

        final ListView listView = (ListView) view.findViewById(R.id.listView1);
        listView.setAdapter(adapter);

        // set listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                switch (position) {
                    case 0: // camera
                        // Create the File where the photo should go
                        File photoFile;
                        try {
                            // The name is 'LUMO_' plus a timestamp to the second, and
                            // createTempFile adds a random part. Two shots within the same second
                            // therefore still get separate files in the app's external pictures
                            // directory.
                            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
                            String imageFileName = "LUMO_" + timeStamp;
                            File storageDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            File image = File.createTempFile(imageFileName, ".jpg", storageDir);
                            // photoPath is set before the camera starts because onActivityResult
                            // gets only a result code, not the file. The camera writes into the
                            // file through the content URI below.
                            photoPath = image.getAbsolutePath();
                            photoFile = image;
                        } catch (IOException ex) {
                            Toast.makeText(getApplicationContext(), "Photo file can't be created, please try again", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The camera app receives a FileProvider content URI instead of a file
                            // path. The authority string must match the provider the app declares.
                            Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                                    "com.pririlin.fileprovider",
                                    photoFile);
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            startActivityForResult(cameraIntent, CAMERA);
                        }
                        break;

                    case 1: // gallery
                        Crop.pickImage(FinishRegisterActivity.this, PICK_FROM_FILE);
                        break;

                    // Delete restores the placeholder drawable and clears hasNewPhoto.
                    // profileBitmap is kept but is no longer uploaded, because the flag decides
                    // the upload.
                    case 2: // delete
                        profileImageButton.setImageURI(null);
                        profileImageButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.selector_profile_image));
                        hasNewPhoto = false;
                        break;
                }
                // Every choice closes the dialog. An IOException in the camera branch returns
                // before this point and leaves the dialog open.
                if (pictureDialog != null) {
                    pictureDialog.dismiss();
                }
            }
        });

        pictureDialog = builder.show();
    }

    /**
     * Handles the answer to the storage permission request started from the picture button. A
     * grant opens the picture dialog. A plain denial explains the need and offers to ask again. A
     * denial with no more prompts allowed explains and offers the app settings page. An empty
     * result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_EXTERNAL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted, show the picture options
                        showPictureDialog();
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSIONS_EXTERNAL_STORAGE)) {
                        // The user previously denied without set "Never ask.."
                        showConfirmDialog(getString(R.string.external_storage_permission_rational),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        ActivityCompat.requestPermissions(FinishRegisterActivity.this,
                                                new String[]{PERMISSIONS_EXTERNAL_STORAGE},
                                                PERMISSIONS_REQUEST_EXTERNAL);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Cancel
                                    }
                                });
                    } else {
                        // The user previously denied with set "Never ask.."
                        showConfirmDialog(getString(R.string.explain_why_we_need_external_storage_permission),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Go to settings to Allow permission
                                        Intent intent = new Intent(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.parse("package:" + getPackageName()));
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivityForResult(intent, APP_SETTINGS);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Cancel
                                    }
                                }
                        );
                    }
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Helper for the two explanation dialogs. The positive button shows dialog_set and the
     * negative button shows dialog_cancel.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onPositive,
                                   DialogInterface.OnClickListener onNegative) {

        (new AlertDialog.Builder(this)).setMessage(message)
                .setPositiveButton(getString(R.string.dialog_set), onPositive)
                .setNegativeButton(getString(R.string.dialog_cancel), onNegative).create().show();
    }

    /**
     * Chains the picture steps: a camera or gallery result goes to cropImage, and the crop result
     * is decoded and shown. A camera result is dropped if no file exists at photoPath. Cancelled
     * camera or gallery results are ignored, a cancelled crop changes nothing, and a crop error
     * shows the library's message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA && resultCode == RESULT_OK) {
            File picture = new File(photoPath);
            if (picture.exists()) {
                cropImage(Uri.fromFile(picture));
            }
        } else if (requestCode == PICK_FROM_FILE && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            cropImage(uri);
        } else if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                Uri localUri = Crop.getOutput(data);
                try {
                    // The decode runs on the main thread but is downsampled, so a large picture is
                    // held at reduced size. If it throws, the previous image and flag stay as they
                    // were.
                    profileBitmap = decodeSampledBitmap(getApplicationContext(), localUri);
                    // update the flag too
                    hasNewPhoto = true;
                    // Update UI image button
                    profileImageButton.setImageBitmap(null);
                    profileImageButton.setImageBitmap(profileBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                if (resultCode == Crop.RESULT_ERROR) {
                    Toast.makeText(this, Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Every crop writes to the same 'cropped' file in the cache directory, replacing the previous
     * result, and asks for a square image.
     */
    private void cropImage(Uri uri) {
        // the cropped image is saved in the cache directory
        Crop.of(uri, Uri.fromFile(new File(getCacheDir(), "cropped"))).asSquare().start(this);
    }

    /**
     * Decodes in two passes. The first reads only the bounds; the second decodes with a
     * power-of-two sample size. Halving continues while both halves are at least 400, so a
     * 1600x1200 image goes to 800x600 with size 2, then stops because 300 is below 400, and
     * decodes at about 800x600. An image under 800 on either side, or one whose bounds could not
     * be read, decodes at full size with size 1.
     */
    private static Bitmap decodeSampledBitmap(Context context, Uri uri) throws IOException {
        // Get bitmap dimension
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The stream is opened twice because the bounds pass has already consumed the first one.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }

        // raw height and width of image
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;

        int reqHeight = 400;
        int reqWidth = 400;

        while ((width / 2) >= reqWidth && (height / 2) >= reqHeight) {
            width /= 2;
            height /= 2;
            inSampleSize *= 2; // inSampleSize is calculated as power of 2
        }

        BitmapFactory.Options sampledOptions = new BitmapFactory.Options();
        sampledOptions.inSampleSize = inSampleSize;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, sampledOptions);
        }
    }

    /*
     * Shows the progress UI and hides the register form.
     */
    public final void showProgress(final boolean show) {

        hideKeyboard();

        // The two views are always set opposite to each other: true hides the form and false
        // brings it back.
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * The snackbar stays until it is dismissed or replaced, and its retry action calls register
     * again. The field is kept so that register can dismiss the snackbar first.
     */
    public final void showSnackbar(String pError) {

        hideKeyboard();

        snackbar = Snackbar.make(findViewById(android.R.id.content), pError,
                Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.retry), retryListener);
        snackbar.show();
    }

    /**
     * Retry reads email, password and user type again from the intent, the same values onCreate
     * captured, because this field cannot reach those locals.
     */
    View.OnClickListener retryListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            String email = getIntent().getExtras().getString("EMAIL");
            String password = getIntent().getExtras().getString("PASSWORD");
            int userType = getIntent().getExtras().getInt("USERTYPE", 1);

            // Send Registration request and open Application
            register(email, password, userType);
        }
    };

    /**
     * Needs a focused view for its window token; with nothing focused it does nothing.
     */
    private void hideKeyboard() {
        // Hide the keyboard
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private ProgressBar progressBar;
    private View formView;

    /**
     * Finishes this screen and starts the next one in a fresh task with everything before it
     * cleared, so back does not return to registration. Pending tutors go to PendingTutorActivity;
     * all other users go to TabActivity with IS_NEW_SESSION set to true.
     */
    public final void openNextScreen(MyProfile user) {
        this.finish();

        Intent newIntent;
        if (user.isPendingTutor()) {
            newIntent = new Intent(getApplicationContext(), PendingTutorActivity.class);
        } else {
            newIntent = new Intent(getApplicationContext(), TabActivity.class);
            newIntent.putExtra(IS_NEW_SESSION, true);
        }
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(newIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * ************************** Register Task *****************************
     */
    public final class RegisterTask extends AsyncTask<Object, Object, Object> {
        /**
         * user is the draft profile that register built. password and organization are sent with
         * it but are not part of the profile. failed and errorMessage are written in the
         * background and read in onPostExecute.
         */
        private MyProfile user;
        private final String password;
        private final String organization;
        private String errorMessage;
        private boolean failed;

        RegisterTask(MyProfile pUser, String pPass, String pOrg) {
            user = pUser;
            password = pPass;
            organization = pOrg;

            errorMessage = "";
            failed = false;
        }

        /**
         * Posts the form to the register endpoint. It returns the profile the server sends back,
         * or null with failed and errorMessage set. Phone and organization are sent only when
         * non-empty. Every failure path ends in the catch block, including a null response, a
         * missing or non-numeric success value and a refused registration.
         */
        private MyProfile performRegistration() {
            try {
                Context context = getApplicationContext();
                MyProfile profile = user;
                String pass = password;
                String org = organization;

                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("register", ""));
                params.add(new Pair<>("email", profile.email));
                params.add(new Pair<>("password", pass));
                params.add(new Pair<>("usertype", Integer.toString(profile.userType)));
                params.add(new Pair<>("first", profile.getFirstName()));
                params.add(new Pair<>("last", profile.getLastName()));
                params.add(new Pair<>("city", profile.getCity()));
                params.add(new Pair<>("country", profile.getCountry()));
                params.add(new Pair<>("gender", profile.getGender()));
                params.add(new Pair<>("usertype", Integer.toString(profile.userType)));
                params.add(new Pair<>("platform", "Android"));
                if (!profile.getPhoneNumber().isEmpty()) {
                    params.add(new Pair<>("phone", profile.getPhoneNumber()));
                }
                if (!org.isEmpty()) {
                    params.add(new Pair<>("organization", org));
                }

                JSONObject json = JsonParser.postForm(context.getString(R.string.server_url) + "v0/register", params);
                if (json == null) {
                    throw new Exception(context.getString(R.string.error_register_unknown));
                }
                // optString with a null fallback returns null only when the key is absent, so a
                // response with no success value is treated as an unknown error.
                if (json.optString("success", null) == null) {
                    throw new Exception(context.getString(R.string.error_register_unknown));
                }
                // Only a success value of exactly 1 counts as success. The server's user object is
                // then parsed with Gson and replaces the local draft.
                if (Integer.parseInt(json.getString("success")) == 1) {
                    String userJson = json.getJSONObject("user").toString();
                    MyProfile registered = new Gson().fromJson(userJson, MyProfile.class);
                    return registered;
                }

                // the registration was refused, map the server's error code to a message
                ErrorResponse errorResponse = new Gson().fromJson(json.toString(), ErrorResponse.class);
                String message = context.getString(R.string.error_register_unknown);
                int errorCode = errorResponse.error;
                // Codes 3, 4 and 5 get their own messages for an existing email, an invalid email
                // and a short password. Code 1, code 6 and any other code fall back to the
                // unknown-error text.
                if (errorCode != 1) {
                    switch (errorCode) {
                        case 3:
                            message = context.getString(R.string.error_email_exist);
                            break;
                        case 4:
                            message = context.getString(R.string.error_invalid_email);
                            break;
                        case 5:
                            message = context.getString(R.string.error_short_password);
                            break;
                        case 6:
                            message = context.getString(R.string.error_register_unknown);
                            break;
                        default:
                            break;
                    }
                } else {
                    message = context.getString(R.string.error_register_unknown);
                }
                throw new Exception(message);
            } catch (Exception pException) {
                // The exception's message becomes the snackbar text in onPostExecute.
                errorMessage = pException.getMessage();
                failed = true;
                return null; // the action is not success
            }
        }

        protected final Object doInBackground(Object... params) {
            return performRegistration();
        }

        /**
         * Runs on the main thread. Clearing registerTask first lets register run again. On failure
         * the form comes back with a retry snackbar. On success the returned profile is saved
         * through the provider. Then either the next screen opens at once or, with a new photo,
         * ImageUploadTask runs while the progress bar stays up and opens the next screen when it
         * finishes.
         */
        protected final void onPostExecute(final Object pUser) {

            MyProfile registeredUser = (MyProfile) pUser;

            registerTask = null;

            if (failed) {
                showProgress(false);
                showSnackbar(errorMessage);
            } else {

                // save the user's info to database
                PririlinProviderDao.saveProfile(getApplicationContext(), registeredUser);

                if (!hasNewPhoto) {
                    openNextScreen(registeredUser);
                } else {
                    // call the second task to upload profile picture
                    new ImageUploadTask(getApplicationContext(), profileBitmap,
                            registeredUser.id, registeredUser.apiKey).execute((Void) null);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation also clears the running-task marker and brings the form back.
            registerTask = null;
            showProgress(false);
        }
    }

    /**
     * Uploads profileBitmap for the newly registered user, passing the base task the user id and
     * api key from the server's profile.
     */
    public final class ImageUploadTask extends ProfilePictureUploadTask {

        public ImageUploadTask(Context context, Bitmap decodedImage, int userId, String apiKey) {
            super(context, decodedImage, userId, apiKey);
        }

        /**
         * The next screen opens whatever the upload result. The profile is read back from the
         * provider, where RegisterTask saved it. Its picture is updated and saved only when the
         * upload returned a URI; a null URI leaves the saved profile unchanged.
         */
        @Override
        protected final void onPostExecute(final Object pPictureUri) {

            String uri = (String) pPictureUri;

            super.onPostExecute(uri);

            MyProfile user = PririlinProviderDao.getProfile(getApplicationContext());
            if (null != uri) {
                user.picture = uri;
                PririlinProviderDao.updateProfile(getApplicationContext(), user);
            }
            openNextScreen(user);
        }
    }

    final class ProfileImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // Before Android 6.0 the permission is granted at install, so the dialog opens
            // directly. From 6.0 on it is checked at run time and, if missing, requested, and the
            // answer arrives in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // check if the permission is not granted
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        PERMISSIONS_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    //request the permission
                    ActivityCompat.requestPermissions(
                            FinishRegisterActivity.this,
                            new String[]{PERMISSIONS_EXTERNAL_STORAGE},
                            PERMISSIONS_REQUEST_EXTERNAL);
                } else {
                    showPictureDialog();
                }
            } else {
                showPictureDialog();
            }
        }
    }
}
