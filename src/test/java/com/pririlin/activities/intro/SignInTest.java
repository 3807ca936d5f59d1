/*
 * Drives the sign-in and sign-up screens through real clicks and typing. Each test starts the test
 * server on the default port and stops it afterwards. Tests seed users with AppRunner.register,
 * launch or build activities with Robolectric, and move between screens with open and follow,
 * which drain the main looper and build whichever activity was started. Checks read
 * TextInputLayout errors, snackbar text, dialogs and stored profiles. The picture steps answer the
 * camera, gallery and crop requests by writing small PNG files and delivering results through the
 * Robolectric shadows.
 */
package com.pririlin.activities.intro;

import static com.pririlin.AppRunner.register;
import static com.pririlin.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririlin.AppRunner;
import com.pririlin.R;
import com.pririlin.TabActivity;
import com.pririlin.activities.SplashActivity;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.server.StandInServer;
import com.pririlin.util.EmailSuggestionStore;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, sign-in and sign-up, each job through the real screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {
    /**
     * The permission the picture button asks for before it opens the picker.
     */
    private static final String WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * The application the screens run in, used for resource strings and shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void splashWaitsForATapAndStartupOpensLoginAndRegister() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A 300 ms pause and a drained looper with no started activity show that the splash does
        // not move on by time alone within that span.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedActivity());
        splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Activity startup = AppRunner.follow(splash);
        assertEquals(StartupActivity.class, startup.getClass());

        ViewPager pager = startup.findViewById(R.id.marketingViewPager);
        assertEquals(app.getString(R.string.marketing_message_1), pageText(pager));
        // Going one index back must show the second message, so the message order runs against the
        // index order.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        // Idling lets the page change settle before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.marketing_message_2), pageText(pager));

        // Each button must open its screen while the startup screen stays unfinished, so it
        // remains to return to.
        assertEquals(LoginActivity.class, open(startup, R.id.loginButton).getClass());
        assertEquals(InitRegisterActivity.class, open(startup, R.id.registerButton).getClass());
        assertFalse(startup.isFinishing());
    }

    @Test
    public void forcedLogoutShowsTheNoticeOnStartup() throws Exception {
        MyProfile student = register("sami@example.com", 2);
        // An api key the server does not accept, stored as if from an earlier session.
        student.apiKey = "revoked";
        PririlinProviderDao.saveProfile(app, student);
        // The main screen's first call with the revoked key gets error 50 and logs out.
        Activity showing = AppRunner.launch();
        // The logout reply may arrive after AppRunner.follow's quiet period. When the launch stops
        // on TabActivity, the private follow waits for the next screen.
        Activity startup = showing instanceof TabActivity ? follow(showing) : showing;
        assertEquals(StartupActivity.class, startup.getClass());
        // The most recently shown dialog must be showing, with the invalid-authentication text.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(app.getString(R.string.invalid_authentication_message),
                shadowOf(notice).getMessage().toString());
    }

    @Test
    public void loginChecksTheFormThenSignsIn() throws Exception {
        register("amal@example.com", 2);
        Activity login = open(AppRunner.launch(), R.id.loginButton);
        click(login, R.id.login_button);
        // An empty submit must flag both fields at once.
        assertEquals(app.getString(R.string.error_field_required), error(login, R.id.emailTextInput));
        assertEquals(app.getString(R.string.error_field_required), error(login, R.id.passwordTextInput));
        // An address with nothing after the @ must be refused as invalid.
        type(login, R.id.email, "amal@");
        click(login, R.id.login_button);
        assertEquals(app.getString(R.string.error_invalid_email), error(login, R.id.emailTextInput));

        type(login, R.id.email, "amal@example.com");
        type(login, R.id.password, "wrong1");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored; with no active network, the click
        // must show the no-connection snackbar.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(login, R.id.login_button);
        assertEquals(app.getString(R.string.no_connection), snackbar(login));
        shadowOf(cm).setActiveNetworkInfo(network);
        // The snackbar action retries with the network back. The server's mismatch reply arrives
        // asynchronously, hence waitFor.
        click(login, R.id.snackbar_action);
        waitFor(() -> app.getString(R.string.error_login_mismatch).equals(snackbar(login)));

        type(login, R.id.password, "secret1");
        click(login, R.id.login_button);
        // A successful sign-in ends on TabActivity with a full-sync request, the profile stored
        // and the email added to the suggestions.
        Activity tab = follow(login);
        assertEquals(TabActivity.class, tab.getClass());
        assertTrue(tab.getIntent().getBooleanExtra("REQUEST_FOR_FULL_SYNC", false));
        assertEquals("amal@example.com", PririlinProviderDao.getProfile(app).email);
        assertTrue(EmailSuggestionStore.getSuggestions(app).contains("amal@example.com"));
    }

    @Test
    public void resetPasswordChecksTheEmailAndConfirms() throws Exception {
        register("huda@example.com", 2);
        Activity login = open(AppRunner.launch(), R.id.loginButton);
        Activity reset = open(login, R.id.resetPasswordButton);
        // An empty email must give a required error on the field.
        click(reset, R.id.reset_password_button);
        assertEquals(app.getString(R.string.error_field_required), error(reset, R.id.emailTextInput));
        // An address the server does not know must end in the reset-password error snackbar.
        type(reset, R.id.email, "nobody@example.com");
        click(reset, R.id.reset_password_button);
        waitFor(() -> app.getString(R.string.error_reset_password).equals(snackbar(reset)));

        type(reset, R.id.email, "huda@example.com");
        click(reset, R.id.reset_password_button);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.reset_password_email_sent), shadowOf(done).getMessage().toString());
        // Confirming the dialog must finish only the reset screen and leave login underneath.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reset.isFinishing());
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerStepOneChecksTheFormAndTheEmail() throws Exception {
        register("taken@example.com", 2);
        Activity step1 = open(AppRunner.launch(), R.id.registerButton);
        type(step1, R.id.email, "taken@example.com");
        type(step1, R.id.password, "short");
        click(step1, R.id.email_register_button);
        // A short password and no chosen role must both be reported on one submit.
        assertEquals(app.getString(R.string.error_short_password), error(step1, R.id.passwordTextInput));
        assertEquals(View.VISIBLE, step1.findViewById(R.id.errorRadioMessage).getVisibility());

        type(step1, R.id.password, "secret1");
        click(step1, R.id.studentRadioButton);
        click(step1, R.id.email_register_button);
        // Only the server can report the taken email, so the error arrives later.
        waitFor(() -> app.getString(R.string.error_email_exist).equals(error(step1, R.id.emailTextInput)));

        type(step1, R.id.email, "new@example.com");
        click(step1, R.id.email_register_button);
        // The extras carry the step-one inputs; USERTYPE 2 comes from the student radio button.
        Activity step2 = follow(step1);
        assertEquals(FinishRegisterActivity.class, step2.getClass());
        assertEquals("new@example.com", step2.getIntent().getStringExtra("EMAIL"));
        assertEquals("secret1", step2.getIntent().getStringExtra("PASSWORD"));
        assertEquals(2, step2.getIntent().getIntExtra("USERTYPE", 0));

        // back while the email is being checked: step two does not open
        ActivityController<InitRegisterActivity> left = Robolectric.buildActivity(InitRegisterActivity.class).setup();
        // A second step-one screen built outside the chain, so its controller can back it out and
        // destroy it.
        type(left.get(), R.id.email, "other@example.com");
        type(left.get(), R.id.password, "secret1");
        click(left.get(), R.id.studentRadioButton);
        // While this thread holds server.backend's monitor, any server code that synchronizes on
        // it waits. So the click, the back press and the teardown all finish before the email
        // check can be answered.
        synchronized (server.backend) {
            left.get().findViewById(R.id.email_register_button).performClick();
            left.get().onBackPressed();
            left.pause().stop().destroy();
        }
        // Waits until the form comes back after the check or some screen is started, then requires
        // that no screen was started.
        waitFor(() -> left.get().findViewById(R.id.register_form).getVisibility() == View.VISIBLE
                || shadowOf(app).peekNextStartedActivity() != null);
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void tutorRegistersWithACroppedPicture() throws Exception {
        Activity step1 = open(AppRunner.launch(), R.id.registerButton);
        type(step1, R.id.email, "tutor@example.com");
        type(step1, R.id.password, "secret1");
        click(step1, R.id.tutorRadioButton);
        click(step1, R.id.email_register_button);
        Activity form = follow(step1);

        // The terms button must open a screen whose WebView loads the terms asset.
        click(form, R.id.terms_tutor_Button);
        Activity terms = AppRunner.follow(form);
        assertEquals("file:///android_asset/terms.html",
                shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        click(form, R.id.privacy_tutor_Button);
        // The privacy start is consumed here without being followed; only its FILE_NAME extra is
        // checked.
        assertEquals("privacy.html", shadowOf(app).getNextStartedActivity().getStringExtra("FILE_NAME"));

        click(form, R.id.finish_register_button);
        // An empty tutor form must show the agree, country and role errors and a required first
        // name.
        for (int id : new int[] {R.id.errorCheckboxMessage, R.id.countryErrorMessage, R.id.errorRadioMessage}) {
            assertEquals(View.VISIBLE, form.findViewById(id).getVisibility());
        }
        assertEquals(app.getString(R.string.error_field_required), error(form, R.id.firstTextInput));

        Spinner country = form.findViewById(R.id.countrySpinner);
        // Picks the item whose label contains the escaped text; idling lets the selection show the
        // phone row with its dialling code.
        country.setSelection(indexOf(country, "\u0627\u0644\u0633\u0639\u0648\u062f\u064a\u0629"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.phone_layout).getVisibility());
        assertEquals("+966", ((TextView) form.findViewById(R.id.phoneNumber_code)).getText().toString());
        Spinner city = form.findViewById(R.id.citySpinner);
        city.setSelection(indexOf(city, "\u062c\u062f\u0629"));
        // Phone digits without the dialling code; the stored number must later join the two.
        fillProfile(form, "501234567");
        ((CheckBox) form.findViewById(R.id.agreeCheckBox)).setChecked(true);

        click(form, R.id.profileImageButton); // the system asks, the user allows
        // The first click must ask for the write permission instead of opening the picker. After
        // the grant, the result with request code 1 is delivered by hand.
        assertEquals(WRITE_STORAGE, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(WRITE_STORAGE);
        form.onRequestPermissionsResult(1, new String[] {WRITE_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The camera path on the original form, ending in a crop result.
        takePicture(form, 0);
        // the system ends a form while the camera is open; restored, it still crops the photo
        ActivityController<FinishRegisterActivity> restored =
                Robolectric.buildActivity(FinishRegisterActivity.class, form.getIntent()).setup();
        // The restored form is a separate instance built from the same intent.
        click(restored.get(), R.id.profileImageButton);
        shadowOf((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1)).performItemClick(0);
        Intent camera = shadowOf(restored.get()).getNextStartedActivityForResult().intent;
        // The photo is written to the file named in the camera intent's EXTRA_OUTPUT, under the
        // app's pictures directory.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        writePng(photo);
        // recreate replaces the activity instance through saved state. The camera result then goes
        // to an instance that did not start the camera itself, yet it must still start the crop
        // for that file.
        restored.recreate();
        shadowOf(restored.get()).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(photo), shadowOf(restored.get()).getNextStartedActivityForResult().intent.getData());
        // Drops the pending crop start so that later follows do not pick it up.
        shadowOf(app).clearNextStartedActivities();

        // Submits the original form, which already holds its cropped picture.
        click(form, R.id.finish_register_button);
        Activity pending = follow(form);
        assertEquals(PendingTutorActivity.class, pending.getClass());
        MyProfile stored = PririlinProviderDao.getProfile(app);
        // The stored profile must join the dialling code to the number, keep the typed first name
        // and hold a city starting with Jeddah. The server must serve the uploaded picture at the
        // 40 px width that writePng uses.
        assertEquals(-1, stored.userType);
        assertEquals("+966501234567", stored.getPhoneNumber());
        assertEquals("\u0633\u0627\u0631\u0629", stored.getFirstName());
        assertTrue(stored.getCity().startsWith("Jeddah;"));
        URL picture = new URL(app.getString(R.string.server_url) + "profilesimg/" + stored.getPicture());
        assertEquals(40, BitmapFactory.decodeStream(picture.openStream()).getWidth());
    }

    @Test
    public void studentRegistrationShowsTheServersRefusalThenOpensTheMainScreen() throws Exception {
        register("taken@example.com", 2);
        // Step two with an email already taken; the refusal arrives from the server as a snackbar.
        Activity refused = stepTwo("taken@example.com");
        click(refused, R.id.finish_register_button);
        waitFor(() -> app.getString(R.string.error_email_exist).equals(snackbar(refused)));

        Activity form = stepTwo("student@example.com");
        // The student form hides the terms agreement.
        assertEquals(View.GONE, form.findViewById(R.id.agreeLayout).getVisibility());
        // Granted in advance, so the picture click opens the picker dialog straight away.
        shadowOf(app).grantPermissions(WRITE_STORAGE);
        click(form, R.id.profileImageButton);
        // Choice 1 takes the gallery path.
        takePicture(form, 1);
        click(form, R.id.finish_register_button);
        Activity tab = follow(form);
        assertEquals(TabActivity.class, tab.getClass());
        // A new registration must open the main screen marked as a new session, with a stored
        // picture name.
        assertTrue(tab.getIntent().getBooleanExtra("IS_NEW_SESSION", false));
        assertEquals(2, PririlinProviderDao.getProfile(app).userType);
        assertFalse(PririlinProviderDao.getProfile(app).getPicture().isEmpty());
    }

    @Test
    public void pendingTutorWaitsForApproval() throws Exception {
        // Adds a phone field to the registration form; the pending screen must show it.
        MyProfile tutor = register("waiting@example.com", -1, "phone", "+966501234567");
        Activity login = open(AppRunner.launch(), R.id.loginButton);
        type(login, R.id.email, "waiting@example.com");
        type(login, R.id.password, "secret1");
        click(login, R.id.login_button);
        Activity pending = follow(login);
        assertEquals(PendingTutorActivity.class, pending.getClass());
        assertEquals("+966501234567", ((TextView) pending.findViewById(R.id.phoneNumber)).getText().toString());
        // The pending screen must check with the server by itself and report that the account is
        // not approved yet.
        waitFor(() -> app.getString(R.string.your_account_is_not_approved_yet).equals(snackbar(pending)));

        // Approves the tutor on the server; the check button must then move the user to
        // TabActivity with user type 1.
        server.backend.approveTutor(tutor.id);
        click(pending, R.id.checkUserTypeButton);
        Activity tab = follow(pending);
        assertEquals(TabActivity.class, tab.getClass());
        assertEquals(1, PririlinProviderDao.getProfile(app).userType);
    }

    // ---------------------------------------------------------------- steps

    /** The second sign-up step of a student, opened as step one opens it. */
    private Activity stepTwo(String email) {
        // The same extras step one puts on its intent: email, password and user type 2.
        Intent intent = new Intent(app, FinishRegisterActivity.class)
                .putExtra("EMAIL", email).putExtra("PASSWORD", "secret1").putExtra("USERTYPE", 2);
        Activity form = Robolectric.buildActivity(FinishRegisterActivity.class, intent).setup().get();
        Spinner country = form.findViewById(R.id.countrySpinner);
        country.setSelection(indexOf(country, "\u0645\u0635\u0631"));
        // Runs the country selection's effects before the phone field is filled.
        shadowOf(Looper.getMainLooper()).idle();
        fillProfile(form, "1001234567");
        return form;
    }

    private static void fillProfile(Activity form, String phone) {
        // Fills phone, names and gender; the caller chooses the country and city first.
        type(form, R.id.phoneNumber, phone);
        type(form, R.id.firstName, "\u0633\u0627\u0631\u0629");
        type(form, R.id.lastName, "\u062d\u0633\u0646");
        ((RadioButton) form.findViewById(R.id.femaleRadioButton)).setChecked(true);
    }

    /** Picks from the open picture dialog; the camera or gallery and then the crop screen answer. */
    private void takePicture(Activity form, int choice) throws Exception {
        // The picture dialog must already be showing; item 0 takes the camera path and item 1 the
        // gallery path.
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
        shadowOf(choices).performItemClick(choice);
        // Consuming the picker's start leaves the crop request as the next one to read.
        Intent source = shadowOf(form).getNextStartedActivityForResult().intent;
        Intent picture = new Intent();
        if (choice == 0) { // the camera writes the file it was given
            // Takes the first entry of the pictures directory, so the app must already have made
            // the camera's target file there; an empty directory throws
            // ArrayIndexOutOfBoundsException.
            writePng(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0]);
        } else {
            File photo = new File(app.getCacheDir(), "photo.png");
            writePng(photo);
            // The gallery answers with the picked file's Uri as the result data.
            picture.setData(Uri.fromFile(photo));
        }
        shadowOf(form).receiveResult(source, Activity.RESULT_OK, picture);
        Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
        // The crop must be requested with a square aspect and an output Uri, and the test writes
        // the cropped image itself at that path.
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        assertEquals(1, crop.getIntExtra("aspect_x", 0));
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePng(new File(cropped.getPath()));
        shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        shadowOf(app).clearNextStartedActivities(); // the picker and crop screens have answered
    }

    private static Activity open(Activity from, int button) {
        // click drains the main looper, so a screen started directly on the click is already
        // queued when follow runs.
        click(from, button);
        return AppRunner.follow(from);
    }

    /** Waits for the screen that the showing one starts, then follows it. */
    private Activity follow(Activity from) {
        // For screens started only after a server reply: waits up to ten seconds for a start, then
        // follows the chain.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return AppRunner.follow(from);
    }

    private static void click(Activity activity, int id) {
        // Searching from the decor view also finds views outside the content view, such as the
        // snackbar's action.
        activity.getWindow().getDecorView().findViewById(id).performClick();
        // Idling runs the work the click posted, so its result is there for the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text directly; no key events or focus changes are sent.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String error(Activity activity, int layout) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layout)).getError();
        // Null when the layout shows no error, so an assertEquals against a message fails clearly.
        return error == null ? null : error.toString();
    }

    private static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        // Null until a snackbar is on screen, which lets waitFor poll for it.
        return text == null ? null : text.getText().toString();
    }

    private static String pageText(ViewPager pager) {
        // Asks the adapter for the current page's fragment; that fragment's view must already
        // exist.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return ((TextView) page.getView().findViewById(R.id.marketingText)).getText().toString();
    }

    private static int indexOf(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Matching by contains also finds labels with extra text around the name. An absent
            // label fails with the label as the message.
            if (spinner.getItemAtPosition(i).toString().contains(label)) {
                return i;
            }
        }
        throw new AssertionError(label);
    }

    private static void writePng(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 40 by 40 px, the width the tutor test later reads back from the server; the parent
            // directories are created first.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
