/*
 * Drives the lesson features end to end under Robolectric against a local server started for each
 * test. Each test opens screens from real intents, taps views and feeds results back the way
 * Android would, then checks both the text on screen and what the server's API returns. Setup
 * registers a tutor and a student, approves the tutor and links the two through the add and accept
 * endpoints, so every test begins with a connected pair. The helpers chain screens: next() builds
 * the activity that the previous one started, back() hands a finished screen's result to its
 * caller, and sync() runs the sync the app requested. Checks poll by idling the main looper a
 * bounded number of times, because network work finishes off the main thread.
 */
package com.pririlin.lessons;

import static com.pririlin.AppRunner.register;
import static com.pririlin.AppRunner.post;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.pririlin.AppRunner;
import com.pririlin.R;
import com.pririlin.activities.LessonPagerActivity;
import com.pririlin.activities.student.PririlinActivity;
import com.pririlin.activities.tutor.MyStatsActivity;
import com.pririlin.activities.tutor.StudentLessonActivity;
import com.pririlin.activities.tutor.StudentPririlinActivity;
import com.pririlin.activities.tutor.CreateLesson.*;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.FullLesson;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.Werd;
import com.pririlin.server_side.ServerSideApi;
import com.pririlin.server.StandInServer;
import com.pririlin.util.OfflineLessonStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LessonsTest {
    /**
     * A fresh server for each test, so no lesson or link from one test is seen by the next; stop()
     * releases it.
     */
    private StandInServer server;
    private Application app;
    /**
     * Both profiles come from register and carry the id and apiKey that every later call to
     * ServerSideApi and post needs.
     */
    private MyProfile tutor;
    private MyProfile student;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
        // The tutor registers with type -1 and is approved on the backend afterwards; the profile
        // that register returned predates that approval, so its userType is set to 1 here instead
        // of being fetched again.
        tutor = register("tutor@example.com", -1, "first", "\u0637\u0627\u0631\u0642");
        server.backend.approveTutor(tutor.id);
        tutor.userType = 1;
        student = register("student@example.com", 2, "first", "\u0639\u0645\u0631");
        // The student asks for the tutor and the tutor accepts; both calls are needed before the
        // student shows as row 0 of the tutor's connection list, which tutorOpensStudent taps.
        post("v0/addtutor", "add", "", "id", "" + student.id, "friendid", "" + tutor.id, "apikey", student.apiKey);
        post("v0/accept", "accept", "", "userid", "" + student.id, "friendid", "" + tutor.id, "apikey", tutor.apiKey);
    }

    @After
    public void stop() {
        // Stopping here frees the default port for the next test's start.
        server.stop();
    }

    /** Job 1: the tutor fills the memorize slot through the pickers and sends it online. */
    @Test
    public void tutorCreatesLessonThroughThePickers() throws Exception {
        StudentLessonActivity lessons = tutorOpensStudent();
        // The new-lesson button sits in the action bar's custom view, not in the options menu, so
        // it is found and clicked directly.
        lessons.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_layout_new_lessson).performClick();
        CreateLessonActivity create = next(lessons, CreateLessonActivity.class);
        // Row 1 of the slot list is the memorize slot; the server later reports status "01000"
        // with memorizeWerd filled, while row 0 (recite) gives "10000" in the offline test.
        row(create, R.id.recyclerView, 1).performClick();
        InputWerdActivity form = next(create, InputWerdActivity.class);

        form.findViewById(R.id.fromSuraLayout).performClick();
        SuraGridView suras = next(form, SuraGridView.class);
        // Sura and ayah cells are found by their shown label, so these strings must match the grid
        // text exactly.
        click(suras, "2. \u0627\u0644\u0628\u0642\u0631\u0629");
        back(form, suras);
        form.findViewById(R.id.fromAyahLayout).performClick();
        AyahGridView ayahs = next(form, AyahGridView.class);
        click(ayahs, "\u0663");
        back(form, ayahs);
        form.findViewById(R.id.toSuraLayout).performClick();
        suras = next(form, SuraGridView.class);
        // The end sura is picked through the search screen instead of the grid; submitting the
        // query finishes the list with the match, which then travels back through the grid to the
        // form in two back() steps.
        shadowOf(suras).clickMenuItem(R.id.action_search);
        SuraListView list = next(suras, SuraListView.class);
        ((SearchView) list.getSupportActionBar().getCustomView().findViewById(R.id.suraSearchView))
                .setQuery("\u0639\u0645\u0631\u0627\u0646", true);
        back(suras, list);
        back(form, suras);
        form.findViewById(R.id.toAyahLayout).performClick();
        ayahs = next(form, AyahGridView.class);
        click(ayahs, "\u0665");
        back(form, ayahs);
        form.findViewById(R.id.excellentRadioButton).performClick();
        ((EditText) form.findViewById(R.id.remarks)).setText("well done");
        // Submitting finishes the form with the werd as its result, which back() hands to the slot
        // list.
        shadowOf(form).clickMenuItem(R.id.action_submit);
        back(create, form);

        create.findViewById(R.id.sendLessonButton).performClick();
        // Sending asks for confirmation first; only the positive button starts the upload.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Up to 20 idle rounds of at most 10 looper passes each, with 25 ms sleeps, give the
        // upload time to answer before the screen is expected to finish.
        for (int i = 0; i < 20 && !create.isFinishing(); i++) {
            idle();
        }
        assertTrue(create.isFinishing());
        assertEquals(app.getString(R.string.lesson_added), ShadowToast.getTextOfLatestToast());
        FullLesson sent = ServerSideApi.getMyLessons(app, student.id, 0, student.apiKey).get(0);
        assertEquals("01000", sent.getStatusCode());
        Werd werd = sent.memorizeWerd;
        // The asserted string records what the picks produced: sura 2 ayah 3 to sura 3 ayah 5, the
        // grade set by the radio button and the typed remarks.
        assertEquals("2:3-3:5 \u0645\u0645\u062a\u0627\u0632 well done",
                werd.fromSurah + ":" + werd.fromAyah + "-" + werd.toSurah + ":" + werd.toAyah + " " + werd.grade + " " + werd.remarks);
        // The tutor's list only shows the new lesson after a sync has brought it down from the
        // server.
        sync();
        assertShows(lessons, werd.buildDescription(app).toString());
    }

    /** Job 1, offline: an empty lesson is refused; a filled one is kept and sent by the next sync. */
    @Test
    public void lessonMadeOfflineIsSentByTheNextSync() throws Exception {
        StudentLessonActivity lessons = tutorOpensStudent();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the app treat itself as offline; the original info is kept
        // so it can be restored before the final sync.
        shadowOf(network).setActiveNetworkInfo(null);
        lessons.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_layout_new_lessson).performClick();
        CreateLessonActivity create = next(lessons, CreateLessonActivity.class);
        // With no slot filled, sending shows an error and opens no confirmation dialog.
        create.findViewById(R.id.sendLessonButton).performClick();
        assertShows(create, app.getString(R.string.error_no_lessons_to_add));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        View reciteRow = row(create, R.id.recyclerView, 0);
        reciteRow.performClick();
        // A werd is built here and handed back as the form's result, standing for a filled recite
        // slot (sura 1, ayahs 1 to 7) without driving the pickers.
        Werd recite = new Werd("", "");
        recite.fromSurah = recite.toSurah = 1;
        recite.fromAyah = 1;
        recite.toAyah = 7;
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("WERD", recite));
        // tapped again before the list is laid out anew, the row opens its slot with the werd just set
        reciteRow.performClick();
        assertEquals(7, ((Werd) shadowOf(create).getNextStartedActivity().getSerializableExtra("WERD")).toAyah);
        // a store that cannot be written keeps the screen open with the lesson
        File store = new File(app.getFilesDir(), "offline_lesson.txt");
        // Putting a directory where the store file would go makes the offline write fail, so the
        // failure path can be checked before the success path.
        store.delete();
        assertTrue(store.mkdir());
        create.findViewById(R.id.sendLessonButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // On a failed store the screen stays open with the unknown error, so the tutor keeps the
        // lesson.
        assertFalse(create.isFinishing());
        assertShows(create, app.getString(R.string.error_unknown));
        // Removing the directory lets the next attempt write the file.
        assertTrue(store.delete());
        create.findViewById(R.id.sendLessonButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(create.isFinishing());
        assertEquals(app.getString(R.string.lesson_added_offline), ShadowToast.getTextOfLatestToast());
        // Once stored offline, the lesson exists only in the local store under key 1 and not on
        // the server.
        assertEquals(1, OfflineLessonStore.loadLessons(app, 1).size());
        assertEquals(0, ServerSideApi.getMyLessons(app, student.id, 0, student.apiKey).size());

        shadowOf(network).setActiveNetworkInfo(online);
        // With the network back, the sync uploads the stored lesson (status "10000", only the
        // recite slot) and empties the store.
        sync();
        assertEquals("10000", ServerSideApi.getMyLessons(app, student.id, 0, student.apiKey).get(0).getStatusCode());
        assertEquals(0, OfflineLessonStore.loadLessons(app, 1).size());
        assertShows(lessons, recite.buildDescription(app).toString());
    }

    /** Job 2: a recognizer error, then words that name no range, a network error, then a spoken range that fills the form. */
    @Test
    public void voiceInputFillsTheRange() throws Exception {
        // The tutor is saved as the local profile before the form is built on its own, outside the
        // lesson screens.
        PririlinProviderDao.saveProfile(app, tutor);
        // Granted up front so that opening the voice screen goes straight to the recognizer.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        InputWerdActivity form = Robolectric.buildActivity(InputWerdActivity.class,
                new Intent(app, InputWerdActivity.class).putExtra("LESSON_TITLE", "x")).setup().get();
        click(form, app.getString(R.string.voice_input));
        VoiceLessonActivity voice = next(form, VoiceLessonActivity.class);
        // A no-match error from the recognizer shows its message and leaves the screen open for
        // another try.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertShows(voice, app.getString(R.string.voice_input_error_no_match));

        voice.findViewById(R.id.voice_view).performClick();
        // Words that name no range are echoed back inside the unknown-command message, and the
        // screen stays open.
        hear("\u0645\u0631\u062d\u0628\u0627");
        assertShows(voice, String.format(app.getString(R.string.voice_input_error_unknown_command), "\u0645\u0631\u062d\u0628\u0627"));
        assertFalse(voice.isFinishing());

        voice.findViewById(R.id.voice_view).performClick();
        // A network error from the recognizer shows the same no-match message.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertShows(voice, app.getString(R.string.voice_input_error_no_match));

        voice.findViewById(R.id.voice_view).performClick();
        // A spoken sentence naming a range finishes the voice screen; its result reaches the form
        // through back(), and submitting the form exposes the werd.
        hear("\u0633\u0648\u0631\u0629 \u0627\u0644\u0646\u0633\u0627\u0621 \u0645\u0646 \u0627\u0644\u0622\u064a\u0629 30 \u0625\u0644\u0649 \u0622\u0644 \u0639\u0645\u0631\u0627\u0646 \u0627\u0644\u0622\u064a\u0629 190");
        back(form, voice);
        shadowOf(form).clickMenuItem(R.id.action_submit);
        Werd werd = (Werd) shadowOf(form).getResultIntent().getSerializableExtra("WERD");
        // The form holds sura 3 ayah 190 to sura 4 ayah 30 after the spoken range.
        assertEquals("3:190-4:30", werd.fromSurah + ":" + werd.fromAyah + "-" + werd.toSurah + ":" + werd.toAyah);
    }

    /**
     * Job 3: the student's lessons tab and the viewer; viewing the unread lesson stamps it read on the server.
     * Before the sync has brought any lesson, the viewer opens empty.
     */
    @Test
    public void studentViewsLesson() throws Exception {
        // The lesson goes straight to the server through the API, so the app only sees it after a
        // sync.
        addLesson();
        post("v0/likenewsfeed", "likenewsfeed", "1", "lessonid", "1", "werdtype", "2", "apikey", tutor.apiKey);
        PririlinProviderDao.saveProfile(app, student);
        // Before any sync the viewer built without extras still opens and does not finish.
        assertFalse(Robolectric.buildActivity(LessonPagerActivity.class).setup().get().isFinishing());
        Activity tab = AppRunner.launch();
        sync();
        // Waits until the synced lesson's row shows its date in the list.
        assertShows(tab, "\u0661\u0664\u0664\u0665/\u0661\u0660/\u0662\u0662");
        row(tab, R.id.recyclerView, 0).performClick();
        LessonPagerActivity pager = next(tab, LessonPagerActivity.class);
        assertShows(pager, "\u0662\u0662 \u0634\u0648\u0627\u0644 \u0661\u0664\u0664\u0665 \u0647\u0640\n\u0661\u0660:\u0660\u0660 \u0635");
        // The viewer shows the lesson number, the grade, the remarks and the tutor's full name.
        assertTrue(texts(pager).containsAll(Arrays.asList("1", "\u0645\u0645\u062a\u0627\u0632", "well done", "\u0637\u0627\u0631\u0642 \u0639\u0644\u064a")));
        // Viewing alone does not mark the lesson on the server; the read mark is sent by the next
        // sync, as the next assertion shows.
        assertFalse(ServerSideApi.getMyLessons(app, student.id, 0, student.apiKey).get(0).isViewed());
        sync();
        assertTrue(ServerSideApi.getMyLessons(app, student.id, 0, student.apiKey).get(0).isViewed());
        // Nothing is left waiting in the offline store under key 2 once the sync has run.
        assertEquals(0, OfflineLessonStore.loadLessons(app, 2).size());
    }

    /** Job 4: the tutor's screens for one student: a lesson opens as the tutor's, then the memorized suras and total. */
    @Test
    public void tutorViewsStudent() throws Exception {
        addLesson();
        StudentLessonActivity lessons = tutorOpensStudent();
        assertShows(lessons, "\u0661\u0664\u0664\u0665/\u0661\u0660/\u0662\u0662");
        row(lessons, R.id.recyclerView, 0).performClick();
        LessonPagerActivity pager = next(lessons, LessonPagerActivity.class);
        // Opened from the tutor's list, the viewer names the student rather than the tutor.
        assertShows(pager, "\u0639\u0645\u0631 \u0639\u0644\u064a");
        lessons.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_lessons_hifz).performClick();
        StudentPririlinActivity hifz = next(lessons, StudentPririlinActivity.class);
        // 289 is the ayah count of the lesson: ayahs 3 to 286 of sura 2 make 284, plus ayahs 1 to
        // 5 of sura 3.
        assertShows(hifz, "289");
        assertTrue(texts(hifz).containsAll(Arrays.asList("\u0627\u0644\u0628\u0642\u0631\u0629", "284", " \u0645\u0646 286")));
    }

    /** Job 5: the student's memorization list, its total and the all / memorized-only switch. */
    @Test
    public void studentSeesMemorizedSuras() throws Exception {
        addLesson();
        PririlinProviderDao.saveProfile(app, student);
        Activity tab = AppRunner.launch();
        sync();
        tab.findViewById(R.id.action_pririlin).performClick();
        PririlinActivity hifz = next(tab, PririlinActivity.class);
        assertShows(hifz, "289");
        RecyclerView suras = (RecyclerView) hifz.findViewById(R.id.recyclerView);
        // The full list holds all 114 suras before the filter is switched on.
        assertEquals(114, suras.getAdapter().getItemCount());
        // Tapping the main layout switches to memorized suras only, announced by a toast; the list
        // shrinks afterwards, hence the wait below.
        hifz.findViewById(R.id.mainLayout).performClick();
        assertEquals(app.getString(R.string.show_only_memorized_sura), ShadowToast.getTextOfLatestToast());
        // Only suras 2 and 3 hold memorized ayahs, so the filtered list has 2 rows, and sura 3's
        // row shows its total of 200.
        for (int i = 0; i < 40 && suras.getAdapter().getItemCount() != 2; i++) {
            idle();
        }
        assertEquals(2, suras.getAdapter().getItemCount());
        assertShows(hifz, " \u0645\u0646 200");
    }

    /** Job 6: the tutor's stats are counted again when the sync ends, and the screen asks for no sync. */
    @Test
    public void tutorStatsRefreshAfterSync() throws Exception {
        addLesson();
        PririlinProviderDao.saveProfile(app, tutor);
        Activity tab = AppRunner.launch();
        tab.findViewById(R.id.action_my_stats).performClick();
        MyStatsActivity stats = next(tab, MyStatsActivity.class);
        sync();
        assertShows(stats, "1");
        // The stats views keep their number in a private field named value, read here by
        // reflection because their shown text is not a plain TextView.
        assertEquals("1", ReflectionHelpers.getField(stats.findViewById(R.id.pwStudentsStats), "value"));
        assertEquals("289", ReflectionHelpers.getField(stats.findViewById(R.id.pwMemorizeStats), "value"));
        // sync() reset the request count to 0 before running, so 0 here means the stats screen
        // requested no sync of its own.
        assertEquals(0, ShadowContentResolver.getStatus(PririlinProviderDao.getAccount(app), "com.pririlin.provider").syncRequests);
    }

    /**
     * One lesson from the tutor to the student with only the memorize slot filled, sura 2 ayah 3
     * to sura 3 ayah 5; the status code is taken from the lesson itself.
     */
    private void addLesson() throws Exception {
        FullLesson lesson = new FullLesson();
        lesson.tutorId = tutor.id;
        lesson.studentId = student.id;
        lesson.createdAt = "2024-05-01 10:00:00";
        Werd werd = lesson.memorizeWerd;
        werd.fromSurah = 2;
        werd.fromAyah = 3;
        werd.toSurah = 3;
        werd.toAyah = 5;
        werd.grade = "\u0645\u0645\u062a\u0627\u0632";
        werd.remarks = "well done";
        assertTrue(ServerSideApi.addLesson(app, lesson, lesson.getStatusCode(), tutor.apiKey));
    }

    // ------------------------------------------------------------------ helpers

    /** Launches the app as the tutor, runs its first sync and taps the student in the students tab. */
    private StudentLessonActivity tutorOpensStudent() {
        PririlinProviderDao.saveProfile(app, tutor);
        Activity tab = AppRunner.launch();
        sync();
        row(tab, R.id.myConnectionRecyclerView, 0).performClick();
        return next(tab, StudentLessonActivity.class);
    }

    /** Waits a bounded time for row `n` of the list to be laid out. */
    private static View row(Activity activity, int list, int n) {
        // Row n is null until the adapter has laid it out; the wait is bounded at 40 idle rounds
        // and returns null if the row never appears.
        RecyclerView rows = (RecyclerView) activity.findViewById(list);
        for (int i = 0; i < 40 && rows.getChildAt(n) == null; i++) {
            idle();
        }
        return rows.getChildAt(n);
    }

    /** Waits a bounded time for the screen to show `text`. */
    private static void assertShows(Activity activity, String text) {
        // Polls the visible texts for up to 40 idle rounds and then asserts, listing everything
        // shown in the failure message.
        for (int i = 0; i < 40 && !texts(activity).contains(text); i++) {
            idle();
        }
        assertTrue(text + " not in " + texts(activity), texts(activity).contains(text));
    }

    /** The speech recognizer hands in what it heard. */
    private static void hear(String words) {
        Bundle results = new Bundle();
        // The recognizer reports a single candidate, the whole phrase, under RESULTS_RECOGNITION.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        idle();
    }

    /** Taps the shown view whose text is `text`. */
    private static void click(Activity activity, String text) {
        // Searches the window's view tree from the decor view, so dialogs in other windows are not
        // reached.
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
    }

    /**
     * Depth-first search that returns the first visible TextView whose text equals the given text;
     * a hidden view hides its whole subtree.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Every visible TextView's text, in view-tree order, with duplicates kept.
     */
    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown already covers hidden parents, so each visible view is checked on its own
        // without passing visibility down.
        if (view.isShown() && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Runs the sync the app asked for; once it has run, no sync is active any more. */
    private void sync() {
        // The request count is zeroed first so that a later check can tell whether anything asked
        // for another sync after this one ran.
        ShadowContentResolver.getStatus(PririlinProviderDao.getAccount(app), "com.pririlin.provider").syncRequests = 0;
        AppRunner.runRequestedSync();
        idle();
    }

    /** Builds the screen that `from` started last, as Android would. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        idle();
        // Takes the newest started intent and fails if it targets another class, then builds the
        // activity from that same intent so its extras match.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T shown = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return shown;
    }

    /** Hands the finished screen's result to the screen that started it. */
    private void back(Activity to, Activity from) {
        // Only a screen that has called finish has a result to hand back; the request intent
        // stands for the original launch.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /**
     * Ten passes of draining the main looper with 25 ms sleeps let background threads post their
     * results; an interrupt ends the wait early.
     */
    private static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

}
