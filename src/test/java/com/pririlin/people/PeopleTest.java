/*
 * Drives the app's real screens under Robolectric against a StandInServer that is started before
 * each test and stopped after it. Each test registers accounts through AppRunner and posts raw
 * forms for the server-side setup. It then uses store to make one account this device's user,
 * opens activities, clicks views, and polls with until until the UI or PririlinProviderDao shows
 * the server's answer. The shared server and app fields, and FileProvider's static root cache, are
 * reset around every test, so tests do not depend on their order.
 */
package com.pririlin.people;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririlin.AppRunner;
import com.pririlin.R;
import com.pririlin.activities.FilterUserListDialog;
import com.pririlin.activities.MyProfileActivity;
import com.pririlin.activities.UserListActivity;
import com.pririlin.activities.UserPagerActivity;
import com.pririlin.activities.base.EditProfileActivity;
import com.pririlin.activities.student.MyTutorProfileActivity;
import com.pririlin.activities.tutor.MyStudentProfileActivity;
import com.pririlin.activities.tutor.StudentLessonActivity;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.ItemCount;
import com.pririlin.data.model.MyProfile;
import com.pririlin.fragments.profile.ProfileBaseFragment;
import com.pririlin.server.StandInServer;
import com.pririlin.server_side.ServerSideApi;
import com.pririlin.server_side.net.JsonParser;
import com.pririlin.sync_adapter.SyncHelper;
import com.pririlin.util.ConnectionStatus;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** People, profiles and connections, run against the stand-in server through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    /**
     * Each location is a two-part "first;second" string. The tests split on ';' and take index 1
     * where a screen shows only the second part, as with the country spinner and country text
     * view.
     */
    static final String SAUDI = "Saudi Arabia;\u0627\u0644\u0633\u0639\u0648\u062f\u064a\u0629";
    static final String EGYPT = "Egypt;\u0645\u0635\u0631";
    static final String CAIRO = "Cairo;\u0627\u0644\u0642\u0627\u0647\u0631\u0629";
    static final String ZAID = "\u0632\u064a\u062f";
    static final String GIZA = "Giza;\u0627\u0644\u062c\u064a\u0632\u0629";

    /**
     * Reassigned at the end of noResultsAndErrors after that test stops it, so stopServer always
     * has a running server to stop.
     */
    private StandInServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
        // Cleared before the test as well as after it, so a cache filled by an earlier test class
        // cannot point this test's uris at another test's directories.
        forgetFileProviderRoots();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        forgetFileProviderRoots();
    }

    /** FileProvider keeps the roots it read in a static; each Robolectric test has other directories. */
    static void forgetFileProviderRoots() throws Exception {
        // Reads FileProvider's private static cache by reflection. Clearing it makes the next uri
        // lookup read the path roots again, against this test's app directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Job 1: a student pages through tutors, searches by name, narrows by the filter dialog and invites. */
    @Test
    public void studentFindsTutors() throws Exception {
        // The data set is 52 Saudi male tutors, two Egyptian male tutors and one Egyptian female
        // tutor. The list filters on the student's gender M, which leaves 54 rows: a first page of
        // 50, and 4 more once page 2 loads.
        for (int i = 1; i <= 52; i++) {
            tutor("t" + i + "@x.com", "Tutor" + i, "M", SAUDI, "");
        }
        tutor("zaid@x.com", "Zaid", "M", EGYPT, CAIRO);
        tutor("omar@x.com", "Omar", "M", EGYPT, GIZA);
        tutor("huda@x.com", "Huda", "F", EGYPT, CAIRO);
        store(register("s@x.com", 2, "Sami", "M", SAUDI, ""));
        UserListActivity list = openList();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // The list first shows the first page of 50 rows, out of the 54 male tutors.
        assertEquals(50, rowCount(list, R.id.recyclerView));
        assertTrue(says(list, R.string.invite_tutor_button));
        // scrolling near the end loads page 2 (the student's own gender, M, is the first filter)
        rows.scrollToPosition(45);
        // 50 + 4 = 54: the second page holds the remaining male tutors, and Huda is filtered out.
        until(() -> rowCount(list, R.id.recyclerView) == 54);
        // a search sent while the next page is on its way starts again from page 1, without that page
        search(list).setQuery("tutor", true);
        // The search term "tutor" matches Tutor1 to Tutor52, so the answer is again one page of
        // 50.
        until(() -> rows.isShown() && rowCount(list, R.id.recyclerView) == 50);
        // Holding the lock on server.backend keeps the page-2 request unanswered. The count
        // reaching 51 shows that the list has started loading, and the new search is then sent
        // while that page is still pending.
        synchronized (server.backend) {
            rows.scrollToPosition(45);
            until(() -> rowCount(list, R.id.recyclerView) == 51);
            search(list).setQuery("l", true);
        }
        // The search "l" matches every male tutor through the shared last name "L". If the held
        // page had been appended, the count would not come back to exactly 50 here.
        until(() -> rows.isShown() && rowCount(list, R.id.recyclerView) == 50);
        rows.scrollToPosition(45);
        until(() -> rowCount(list, R.id.recyclerView) == 54);

        search(list).setQuery("zaid", true);
        until(() -> rows.isShown() && rowCount(list, R.id.recyclerView) == 1);
        // Rows show first name plus the last name "L" that register always sets.
        assertEquals("Zaid L", name(rows, 0));
        // Submit is false, so the query text is cleared without sending a new search.
        search(list).setQuery("", false);

        // the filter dialog, with the server's country and city counts: female tutors in Cairo
        shadowOf(list).clickMenuItem(R.id.action_filter);
        // Robolectric only records started activities, so the dialog is built from the recorded
        // intent, and its result is later handed back with receiveResult.
        ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
        FilterUserListDialog filter = Robolectric.buildActivity(FilterUserListDialog.class, asked.intent).setup().get();
        Spinner countries = filter.findViewById(R.id.countrySpinner);
        until(() -> countries.getCount() == 3);
        // The country list has three entries. The Saudi entry carries the server's count of 52
        // tutors, and Egypt is at position 2.
        assertEquals(52, ((ItemCount) countries.getItemAtPosition(1)).count);
        assertEquals(EGYPT, ((ItemCount) countries.getItemAtPosition(2)).item);
        countries.setSelection(2);
        Spinner cities = filter.findViewById(R.id.citySpinner);
        // Selecting Egypt loads its cities, which makes three entries, with Cairo at position 1.
        until(() -> cities.getCount() == 3);
        assertEquals(CAIRO, ((ItemCount) cities.getItemAtPosition(1)).item);
        cities.setSelection(1);
        filter.findViewById(R.id.femaleRadioButton).performClick();
        shown(filter.getWindow().getDecorView(), R.string.filter_ok).performClick();
        shadowOf(list).receiveResult(asked.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // Female tutors in Cairo give exactly one row, Huda.
        until(() -> rows.isShown() && rowCount(list, R.id.recyclerView) == 1);
        assertEquals("Huda L", name(rows, 0));
        // reopened, the dialog shows the lists and choices it handed back
        shadowOf(list).clickMenuItem(R.id.action_filter);
        // Built from the new request's intent, which must carry the earlier choices for the city
        // spinner to come back on Cairo.
        filter = Robolectric.buildActivity(FilterUserListDialog.class, shadowOf(list).getNextStartedActivityForResult().intent)
                .setup().get();
        assertEquals(CAIRO, ((ItemCount) ((Spinner) filter.findViewById(R.id.citySpinner)).getSelectedItem()).item);

        list.findViewById(R.id.inviteButton).performClick();
        // The invite is wrapped in a chooser whose EXTRA_INTENT holds the ACTION_SEND intent.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    /** Job 2: the student swipes through tutors, likes and adds one; the tutor accepts it and rejects another. */
    @Test
    public void profilesFromTheResults() throws Exception {
        // Badr's request to Zaid is posted directly to the server, so on Zaid's device there are
        // two requests and one like, which was made by Sami through the UI.
        MyProfile zaid = tutor("zaid@x.com", "Zaid", "M", EGYPT, CAIRO);
        // The country's second part is empty. Paging to Omar checks that such a profile still
        // shows its title.
        tutor("omar@x.com", "Omar", "M", "Egypt;", GIZA); // a country with no Arabic name
        MyProfile sami = register("s@x.com", 2, "Sami", "M", SAUDI, "");
        MyProfile badr = register("b@x.com", 2, "Badr", "M", SAUDI, "");
        post("v0/addtutor", badr, "add", "", "id", badr.id, "friendid", zaid.id);
        store(sami);
        UserPagerActivity pager = openFromResults();
        assertEquals("Zaid L", title(pager));
        View page = page(pager, zaid.id);
        until(() -> says(page, R.string.add_connection));
        page.findViewById(R.id.ic_like_profile).performClick();
        page.findViewById(R.id.addButton).performClick();
        until(() -> says(page, R.string.connection_pending));
        // Once the request is pending, the add button stays disabled, so the same request cannot
        // be sent twice.
        assertFalse(page.findViewById(R.id.addButton).isEnabled());
        ((ViewPager) pager.findViewById(R.id.view_pager)).setCurrentItem(1);
        assertEquals("Omar L", title(pager));

        // the tutor's device: after its sync the requests and the like are there
        store(zaid);
        // Stores Zaid as the device's user, then syncs, so this part acts as the tutor's device
        // reading what Sami's device sent.
        sync(2);
        // Two requested connections, from Sami and Badr, and one like, from Sami.
        assertEquals(2, PririlinProviderDao.getConnectionsByStatus(app, "" + ConnectionStatus.REQUESTED).size());
        assertEquals(1, PririlinProviderDao.getProfile(app).lovesCount);
        pager = openFromResults();
        assertEquals("Sami L", title(pager));
        View samis = page(pager, sami.id);
        until(samis.findViewById(R.id.acceptButton)::isShown);
        samis.findViewById(R.id.acceptButton).performClick();
        until(() -> says(samis, R.string.connection_approved));
        assertEquals(ConnectionStatus.APPROVED, PririlinProviderDao.getConnection(app, sami.id).connectionStatus);
        ((ViewPager) pager.findViewById(R.id.view_pager)).setCurrentItem(1);
        View badrs = page(pager, badr.id);
        until(badrs.findViewById(R.id.rejectButton)::isShown);
        badrs.findViewById(R.id.rejectButton).performClick();
        until(() -> says(badrs, R.string.connection_rejected));
        // A rejected request is removed from the local provider rather than kept with a status.
        assertNull(PririlinProviderDao.getConnection(app, badr.id));

        // the student's device: after its sync the new connection is there
        store(sami);
        sync(2);
        // The student's sync pulls in the approval that the tutor made on the other device.
        assertEquals(zaid.id, PririlinProviderDao.getConnectionsByStatus(app, "" + ConnectionStatus.APPROVED).get(0).id);
    }

    /** Jobs 3 and 6: my profile's connection lists after the sync, and a connection's profile from them. */
    @Test
    public void myConnectionsAndTheirProfiles() throws Exception {
        // Server-side setup: Sami and Zaid end up approved, Omar asks Sami as a student, Badr asks
        // Zaid, and Zaid likes Sami's profile. Sami's device should then show one approved
        // connection, one pending connection and one like.
        MyProfile zaid = tutor("zaid@x.com", "Zaid", "M", EGYPT, CAIRO);
        MyProfile omar = tutor("omar@x.com", "Omar", "M", EGYPT, GIZA);
        MyProfile sami = register("s@x.com", 2, "Sami", "M", SAUDI, "");
        MyProfile badr = register("b@x.com", 2, "Badr", "M", SAUDI, "");
        post("v0/addtutor", sami, "add", "", "id", sami.id, "friendid", zaid.id);
        post("v0/accept", zaid, "accept", "", "userid", sami.id, "friendid", zaid.id);
        post("v0/addstu", omar, "add", "", "id", omar.id, "friendid", sami.id);
        post("v0/addtutor", badr, "add", "", "id", badr.id, "friendid", zaid.id);
        post("like", zaid, "likeprofile", 1, "friendid", sami.id);
        store(sami);
        sync(1);
        MyProfileActivity mine = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        until(() -> rowCount(mine, R.id.myConnectionRecyclerView) == 1 && rowCount(mine, R.id.pendingConnectionRecyclerView) == 1);
        assertEquals("Zaid L", name(mine.findViewById(R.id.myConnectionRecyclerView), 0));
        assertEquals("Omar L", name(mine.findViewById(R.id.pendingConnectionRecyclerView), 0));
        assertEquals("1", text(mine, R.id.txt_number_likes));
        tapRow(mine, R.id.myConnectionRecyclerView, 0);
        MyTutorProfileActivity approved = (MyTutorProfileActivity) AppRunner.follow(mine);
        assertEquals("Zaid L", title(approved));
        // An approved connection's profile shows neither the add button nor the accept button.
        assertFalse(approved.findViewById(R.id.addButton).isShown() || approved.findViewById(R.id.acceptButton).isShown());
        tapRow(mine, R.id.pendingConnectionRecyclerView, 0);
        MyTutorProfileActivity requested = (MyTutorProfileActivity) AppRunner.follow(mine);
        assertEquals("Omar L", title(requested));
        requested.findViewById(R.id.acceptButton).performClick();
        // Accepting from the profile screen moves Omar into the first list on the still-open
        // MyProfileActivity, and hides the pending section once it is empty.
        until(() -> rowCount(mine, R.id.myConnectionRecyclerView) == 2 && !mine.findViewById(R.id.pendingLayout).isShown());
        assertEquals(ConnectionStatus.APPROVED, PririlinProviderDao.getConnection(app, omar.id).connectionStatus);

        store(zaid);
        // AppRunner.launch opens the main tab, and the sync that the launch requests is then run
        // by hand, since Robolectric runs no sync manager.
        Activity tab = AppRunner.launch();
        AppRunner.runRequestedSync();
        until(() -> rowCount(tab, R.id.myConnectionRecyclerView) == 1 && rowCount(tab, R.id.pendingConnectionRecyclerView) == 1);
        assertEquals("Sami L", name(tab.findViewById(R.id.myConnectionRecyclerView), 0));
        tapRow(tab, R.id.pendingConnectionRecyclerView, 0);
        MyStudentProfileActivity student = (MyStudentProfileActivity) AppRunner.follow(tab);
        assertEquals("Badr L", title(student));
        student.findViewById(R.id.rejectButton).performClick();
        // Rejecting Badr empties the tutor's pending list in the open tab as well.
        until(() -> says(student, R.string.connection_rejected) && rowCount(tab, R.id.pendingConnectionRecyclerView) == 0);
        tapRow(tab, R.id.myConnectionRecyclerView, 0);
        // For a tutor, tapping an approved student opens StudentLessonActivity instead of a
        // profile.
        assertEquals(StudentLessonActivity.class, AppRunner.follow(tab).getClass());
    }

    /** Job 4: the tutor edits the form loaded from the server; the checked save is sent, stored and broadcast. */
    @Test
    public void tutorEditsProfile() throws Exception {
        // The form is loaded from the server when the edit screen opens, so the test waits for the
        // scroll view before reading or changing fields.
        store(tutor("zaid@x.com", "Zaid", "M", EGYPT, CAIRO));
        Activity tab = AppRunner.launch();
        tab.findViewById(R.id.action_my_profile).performClick();
        MyProfileActivity mine = (MyProfileActivity) AppRunner.follow(tab);
        mine.findViewById(R.id.editNameButton).performClick();
        EditProfileActivity edit = (EditProfileActivity) AppRunner.follow(mine);
        until(() -> edit.findViewById(R.id.scrollView).isShown());
        assertEquals("zaid@x.com", text(edit, R.id.email));
        View verify = edit.findViewById(R.id.verifyEmailButton);
        verify.performClick();
        // After sending, the verify button stays disabled. The final assertion expects the server
        // to report verified as 1.
        until(() -> !verify.isEnabled() && says(edit, R.string.verification_email_is_sent));

        // checked: a required field left empty stops the save
        ((EditText) edit.findViewById(R.id.firstName)).setText("");
        shadowOf(edit).clickMenuItem(R.id.action_save_changes);
        // A save with an empty required field shows only a toast, and the screen stays open.
        assertEquals(app.getString(R.string.error_missing_required_fields), ShadowToast.getTextOfLatestToast());

        ((EditText) edit.findViewById(R.id.firstName)).setText(ZAID);
        ((EditText) edit.findViewById(R.id.organization)).setText("Dar");
        ((Spinner) edit.findViewById(R.id.genderSpinner)).setSelection(1);
        ((Spinner) edit.findViewById(R.id.acceptsNewSpinner)).setSelection(0);
        // Country and city are chosen by the ending of their shown text. Picking the country fills
        // in the phone code, which is awaited before the city spinner is used.
        choose(edit.findViewById(R.id.countrySpinner), SAUDI.split(";")[1]);
        until(() -> text(edit, R.id.phoneNumberCode).equals("+966"));
        // The saved city holds both parts, as the later assertion shows, even though the city was
        // chosen by its second part.
        choose(edit.findViewById(R.id.citySpinner), "\u062c\u062f\u0629");
        ((EditText) edit.findViewById(R.id.phoneNumber)).setText("501234567");
        ((EditText) edit.findViewById(R.id.bioEditText)).setText("Hafiz");
        // my tutors: add two, edit the second, delete the first
        for (String name : new String[] {"Ahmad", "Bilal"}) {
            // Each icon click opens a dialog for one tutor name, and setTutorAndSet fills it in
            // and confirms it.
            edit.findViewById(R.id.editMyTutorsIcon).performClick();
            setTutorAndSet(name);
        }
        // Tapping row 1 edits Bilal into Khalid, leaving Ahmad and Khalid. Tapping row 0 and
        // pressing delete then leaves only Khalid.
        tapRow(edit, R.id.myTutorsRecyclerView, 1);
        setTutorAndSet("Khalid");
        tapRow(edit, R.id.myTutorsRecyclerView, 0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.deleteButton).performClick();
        shadowOf(edit).clickMenuItem(R.id.action_save_changes);
        // The save is finished once the edit screen closes itself. The local copy and the server
        // copy are then compared.
        until(edit::isFinishing);

        MyProfile local = PririlinProviderDao.getProfile(app), saved = ServerSideApi.getMyProfile(app, local.id, local.apiKey);
        assertEquals("Khalid", local.myTutors);
        // Gender selection 1 is saved as "F" and acceptsNew selection 0 as 0. The phone is the
        // code and the number joined: "+966" + "501234567".
        assertEquals(Arrays.asList(ZAID, "Dar", "F", 0, SAUDI, "Jeddah;\u062c\u062f\u0629", "+966501234567", "Hafiz", "Khalid", 1),
                Arrays.asList(saved.getFirstName(), saved.getOrganization(), saved.getGender(), saved.acceptsNew,
                        saved.getCountry(), saved.getCity(), saved.getPhoneNumber(), saved.getBio(), saved.myTutors, saved.verified));
        // The open profile screen and the main tab show the new name without being rebuilt.
        assertEquals(ZAID + " L", text(mine, R.id.nameTextView));
        assertEquals("Hafiz", text(mine, R.id.bioTextView));
        assertEquals(1, rowCount(mine, R.id.myTutorsRecyclerView));
        assertEquals(ZAID + " L", text(tab, R.id.txt_profile_name));
    }
    /**
     * Job 5: from my profile a picture, cropped square and uploaded, shows in the profile and the drawer;
     * a camera shot survives the screen being rebuilt, and an upload still running when the screen is left is kept.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void studentChangesPicture() throws Exception {
        store(register("s@x.com", 2, "Sami", "M", SAUDI, ""));
        Activity tab = AppRunner.launch();
        tab.findViewById(R.id.action_my_profile).performClick();
        ActivityController<MyProfileActivity> screen =
                Robolectric.buildActivity(MyProfileActivity.class, shadowOf(tab).getNextStartedActivity()).setup();
        MyProfileActivity mine = screen.get();
        mine.findViewById(R.id.profileImageButton).performClick();
        // the storage permission is asked for and granted
        ShadowActivity.PermissionsRequest asked = shadowOf(mine).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // 0 is PackageManager.PERMISSION_GRANTED. Robolectric does not call back by itself, so the
        // test calls the result method directly.
        mine.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        // Item 1 of the picture dialog is the gallery, and item 0 is the camera.
        chooseFromPictureDialog(1);
        ShadowActivity.IntentForResult pick = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // the gallery hands back a green 800x600 picture; the crop screen crops it square
        File picked = greenPicture(new File(app.getCacheDir(), "picked.png"));
        shadowOf(mine).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(mine).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // "done" counts once the crop frame is up (the screen sets it up on a thread of its own)
        until(() -> cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick() && cropper.isFinishing());
        shadowOf(mine).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The picture name changes from empty once the upload has finished and the profile has
        // been stored again.
        until(() -> !PririlinProviderDao.getProfile(app).getPicture().isEmpty());
        MyProfile stored = PririlinProviderDao.getProfile(app);
        assertEquals(ServerSideApi.getMyProfile(app, stored.id, stored.apiKey).getPicture(), stored.getPicture());
        until(() -> green(mine.findViewById(R.id.profileImageButton)) && green(tab.findViewById(R.id.profileImageView)));
        Bitmap uploaded = BitmapFactory.decodeStream(
                new URL(app.getString(R.string.server_url) + "profilesimg/" + stored.getPicture()).openStream());
        // The uploaded file, fetched from the server's profilesimg path, is square because it was
        // cropped.
        assertEquals(uploaded.getWidth(), uploaded.getHeight());

        // the camera writes its photo where the FileProvider uri says; that photo goes to the crop screen
        mine.findViewById(R.id.profileImageButton).performClick();
        chooseFromPictureDialog(0);
        ShadowActivity.IntentForResult shot = shadowOf(mine).getNextStartedActivityForResult();
        Uri photo = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri goes through the app's FileProvider authority. Its last path segment is
        // the file name inside the external Pictures directory, which is where the test writes the
        // photo in place of the camera.
        assertEquals("com.pririlin.fileprovider", photo.getAuthority());
        File taken = greenPicture(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getLastPathSegment()));
        // Rebuilding the screen before the result arrives checks that the photo uri survives
        // recreation: the camera result has null data, so only the remembered uri points to the
        // file.
        MyProfileActivity rebuilt = screen.recreate().get();
        shadowOf(rebuilt).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
        crop = shadowOf(rebuilt).getNextStartedActivityForResult();
        assertEquals(Uri.fromFile(taken), crop.intent.getData());
        CropImageActivity photoCropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        until(() -> photoCropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick() && photoCropper.isFinishing());
        shadowOf(rebuilt).receiveResult(crop.intent, shadowOf(photoCropper).getResultCode(), shadowOf(photoCropper).getResultIntent());
        // The screen is destroyed while the upload may still be running. The picture must still
        // change on the device and match the server.
        screen.pause().stop().destroy();
        until(() -> !PririlinProviderDao.getProfile(app).getPicture().equals(stored.getPicture()));
        assertEquals(ServerSideApi.getMyProfile(app, stored.id, stored.apiKey).getPicture(),
                PririlinProviderDao.getProfile(app).getPicture());
    }

    /** Jobs 1 and 3 with a location part missing: a city without its Arabic name, a country sent as null. */
    @Test
    public void locationsWithAPartMissing() throws Exception {
        // The city "Tabuk;" has an empty second part, so the row's city text is expected to be
        // empty rather than to fail.
        MyProfile tabuk = tutor("t@x.com", "Tabuk", "M", SAUDI, "Tabuk;");
        store(register("s@x.com", 2, "Sami", "M", SAUDI, ""));
        UserListActivity list = openList();
        until(() -> rowCount(list, R.id.recyclerView) == 1);
        // Idling lets the RecyclerView lay out row 0, so findViewHolderForAdapterPosition does not
        // return null.
        idle();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        assertEquals("", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_city)).getText() + "");

        // Stores the tutor and keeps the server copy, so its country can be cleared and saved
        // locally.
        MyProfile mine = store(tabuk);
        assertEquals(SAUDI.split(";")[1], text(Robolectric.buildActivity(MyProfileActivity.class).setup().get(), R.id.countryTextView));
        mine.country = null;
        PririlinProviderDao.saveProfile(app, mine);
        // A null country hides the country view rather than showing an empty one.
        assertFalse(Robolectric.buildActivity(MyProfileActivity.class).setup().get().findViewById(R.id.countryTextView).isShown());
    }

    /** Jobs 1, 2 and 4 when things go wrong: no results, a failed answer, a failed search, no network, no profile to edit. */
    @Test
    public void noResultsAndErrors() throws Exception {
        MyProfile zaid = tutor("zaid@x.com", "Zaid", "M", EGYPT, CAIRO);
        MyProfile sami = register("s@x.com", 2, "Sami", "M", SAUDI, "");
        post("v0/addtutor", sami, "add", "", "id", sami.id, "friendid", zaid.id);
        store(zaid);
        UserPagerActivity pager = openFromResults();
        // The accept button is taken while the server is up, so it can be pressed after the stop
        // and checked for failure.
        View accept = page(pager, sami.id).findViewById(R.id.acceptButton);
        until(accept::isShown);
        UserListActivity list = openList();
        search(list).setQuery("nobody", true);
        // An empty search answer hides both the list and the progress bar and shows no error.
        until(() -> !list.findViewById(R.id.recyclerView).isShown() && !list.findViewById(R.id.progressBar).isShown());
        assertFalse(says(list, R.string.error_unknown));

        server.stop();
        // the profile form cannot load: save does nothing
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // The form's loading dialog must close before save is tried. With no loaded form, save
        // neither finishes the screen nor shows the form.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(edit).clickMenuItem(R.id.action_save_changes);
        assertFalse(edit.isFinishing() || edit.findViewById(R.id.scrollView).isShown());
        accept.performClick();
        until(() -> says(pager, R.string.error_unknown));
        // After a failed accept both buttons stay, so the choice can be made again.
        assertTrue(accept.isShown() && page(pager, sami.id).findViewById(R.id.rejectButton).isShown());
        search(list).setQuery("sami", true);
        until(() -> says(list, R.string.error_unknown) && says(list, R.string.retry));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The snackbar's retry action runs again, now with no active network, and reports no
        // connection instead of the server error.
        list.findViewById(android.support.design.R.id.snackbar_action).performClick();
        until(() -> says(list, R.string.no_connection));
        // Restarted so that stopServer, which always stops the server, has a running instance.
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    // ------------------------------------------------------------------ helpers

    MyProfile tutor(String email, String first, String gender, String country, String city) throws Exception {
        // Type -1 is used for tutors and 2 for students in these tests. The tutor is then approved
        // directly on the server's backend, and the assertTrue makes a failed approval stop the
        // test at once.
        MyProfile tutor = register(email, -1, first, gender, country, city);
        assertTrue(server.backend.approveTutor(tutor.id));
        return tutor;
    }

    MyProfile register(String email, int type, String first, String gender, String country, String city) {
        // Every account gets the last name "L", which is why names on screen read like "Zaid L".
        return AppRunner.register(email, type, "first", first, "last", "L", "gender", gender, "country", country, "city", city);
    }

    /**
     * Sends alternating key and value arguments as a form, with the user's apiKey added last, or
     * an empty key for null. An odd number of arguments runs past the end of the array. Example:
     * post("like", zaid, "likeprofile", 1, "friendid", sami.id) sends likeprofile=1,
     * friendid=Sami's id and Zaid's apikey to server_url + "like".
     */
    JSONObject post(String path, MyProfile as, Object... pairs) {
        List<Pair<String, String>> form = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.add(new Pair<>((String) pairs[i], String.valueOf(pairs[i + 1])));
        }
        form.add(new Pair<>("apikey", as == null ? "" : as.apiKey));
        return JsonParser.postForm(app.getString(R.string.server_url) + path, form);
    }

    /** Stores the user's current profile as sign-in does: this device is now that user's. */
    MyProfile store(MyProfile user) throws Exception {
        // The returned profile is the server's current copy, not the object passed in, so fields
        // changed on the server since registration are included.
        MyProfile profile = ServerSideApi.getMyProfile(app, user.id, user.apiKey);
        PririlinProviderDao.saveProfile(app, profile);
        return profile;
    }

    /** Runs the sync that the stored user's device requests, as the sync manager would. */
    void sync(int type) {
        // The type is passed on unchanged to SyncHelper.requestSync. The request is then run at
        // once through AppRunner.
        SyncHelper.requestSync(app, type);
        AppRunner.runRequestedSync();
    }

    static UserListActivity openList() throws Exception {
        UserListActivity list = Robolectric.buildActivity(UserListActivity.class).setup().get();
        // rowCount is -1 until the list has an adapter, so this waits only for the first setup and
        // not for any rows.
        until(() -> rowCount(list, R.id.recyclerView) >= 0);
        return list;
    }

    static SearchView search(UserListActivity list) {
        return list.getSupportActionBar().getCustomView().findViewById(R.id.userSearchView);
    }

    static UserPagerActivity openFromResults() throws Exception {
        UserListActivity list = openList();
        tapRow(list, R.id.recyclerView, 0);
        // Tapping a result opens the pager, which AppRunner.follow builds from the started intent.
        return (UserPagerActivity) AppRunner.follow(list);
    }

    static View page(FragmentActivity activity, int userId) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Pages are found by the user's id among the fragments the pager has added. A page
            // that is not currently held by the fragment manager fails the test.
            if (f instanceof ProfileBaseFragment && ((ProfileBaseFragment) f).getUser().id == userId) {
                return f.getView();
            }
        }
        throw new AssertionError("no page for " + userId);
    }

    static String title(AppCompatActivity activity) {
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title)).getText() + "";
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText() + "";
    }

    static boolean says(Activity activity, int string) {
        return says(activity.getWindow().getDecorView(), string);
    }

    static boolean says(View view, int string) {
        return shown(view, string) != null;
    }

    /** The shown text under the view that says that string, or null. */
    static View shown(View view, int string) {
        // Depth-first search for a visible TextView whose text equals the resource string. Buttons
        // are TextViews, so this also finds buttons to click.
        View found = view instanceof TextView && view.isShown()
                && ((TextView) view).getText().toString().equals(view.getContext().getString(string)) ? view : null;
        // The loop stops at the first match, so the earliest match in child order is returned.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = shown(((ViewGroup) view).getChildAt(i), string);
        }
        return found;
    }

    static int rowCount(Activity activity, int list) {
        RecyclerView rows = activity.findViewById(list);
        // -1 stands for "no adapter yet" and keeps that case apart from an empty list of 0 rows.
        return rows.getAdapter() == null ? -1 : rows.getAdapter().getItemCount();
    }

    static String name(RecyclerView rows, int row) {
        // Idling first lets the RecyclerView lay out its rows. Otherwise the view holder for the
        // row can be null.
        idle();
        return ((TextView) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.item_name)).getText() + "";
    }

    static void tapRow(Activity activity, int list, int row) {
        idle();
        ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    static void choose(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Every item whose text ends with the given text gets selected, so the last match
            // wins. With no match, the selection is left unchanged.
            if (spinner.getItemAtPosition(i).toString().endsWith(text)) {
                spinner.setSelection(i);
            }
        }
    }

    static void setTutorAndSet(String name) {
        idle();
        // The idle lets the dialog opened by the preceding click be shown before it is read.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.myTutorEditText)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void chooseFromPictureDialog(int item) {
        idle();
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1)).performItemClick(null, item, item);
    }

    static File greenPicture(File file) throws Exception {
        // 800x600 is not square, so a square result shows that the crop took place. PNG keeps the
        // green exact in the source file.
        Bitmap green = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Whether the image view shows a green picture (the crop screen saves a JPEG: about green). */
    static boolean green(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Only the centre pixel is sampled. The thresholds of green above 230 and red plus blue
        // below 30 allow for JPEG changing the colour slightly.
        int centre = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.green(centre) > 230 && Color.red(centre) + Color.blue(centre) < 30;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (the app's AsyncTasks run on real threads). */
    static void until(Callable<Boolean> condition) throws Exception {
        // Polls for up to 20 seconds, idling the main looper before each check and sleeping 20 ms
        // between checks. An exception thrown by the condition ends the wait at once and fails the
        // test.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
