/*
 * Robolectric tests for the util helpers, run against a plain Application so that strings and
 * arrays come from the app's own resources. They cover four things: building a lesson map from
 * cursor rows of sura and ayah ranges, sura names and ayah counts, Hijri and relative date text,
 * and the country and city lists. A last test checks that Glide returns the app's request manager
 * and can load a profile image into a view. Each test reads the shared `ctx` field, and Glide is
 * reset after every test.
 */
package com.pririlin.util;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.MatrixCursor;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pririlin.AppRequestManager;
import com.pririlin.R;
import com.pririlin.data.model.StringPair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Glide keeps a process-wide singleton, so tearing it down makes the next test build it
        // again against that test's own Application. Without this, state from an earlier test
        // would carry over.
        Glide.tearDown();
    }

    /**
     * Each int[] becomes one cursor row, in this order: from sura, from ayah, to sura, to ayah.
     * The column names carry the suffix 1. The cursor is closed as soon as buildLessonMap returns.
     */
    private static LinkedHashMap<Integer, List<Integer>> map(int[]... werds) {
        MatrixCursor c = new MatrixCursor(new String[]{"from_surah1", "from_ayah1", "to_surah1", "to_ayah1"});
        for (int[] w : werds) {
            c.addRow(new Object[]{w[0], w[1], w[2], w[3]});
        }
        LinkedHashMap<Integer, List<Integer>> map = LessonMapBuilder.buildLessonMap(c, 1);
        c.close();
        return map;
    }

    @Test
    public void lessonMapCoversSurasBetweenAndCapsAtTheSurasEnd() {
        // Worked count: 2:280 to 4:5 gives ayahs 280 to 286 of sura 2 (7), all 200 of sura 3, and
        // 1 to 5 of sura 4. The row 4:3 to 4:9 overlaps that and extends sura 4 to 1 to 9, so sura
        // 4 counts 9 and not 5 + 7. The all-zero row adds nothing, which gives 7 + 200 + 9.
        LinkedHashMap<Integer, List<Integer>> m = map(new int[]{2, 280, 4, 5}, new int[]{4, 3, 4, 9}, new int[]{0, 0, 0, 0});
        assertEquals(7 + 200 + 9, LessonMapBuilder.countAyahs(m));
        assertEquals(Arrays.asList(280, 281, 282, 283, 284, 285, 286), m.get(2));
        // An end beyond the sura is capped at its last ayah, so 1:1 to 1:99 counts only 7.
        assertEquals(7, LessonMapBuilder.countAyahs(map(new int[]{1, 1, 1, 99})));
        // A range from the first ayah to 114:6 spans every sura, 6236 ayahs in all.
        assertEquals(6236, LessonMapBuilder.countAyahs(map(new int[]{1, 1, 114, 6})));
    }

    @Test
    public void suraNamesFollowTheirNumbers() {
        assertEquals("الفاتحة", QuranText.getSuraName(ctx, 1));
        assertEquals("114. الناس", QuranText.getNumberedSuraName(ctx, 114));
        assertEquals(286, QuranText.getAyahCount(2));
    }

    @Test
    public void hijriDates() {
        Date date = new GregorianCalendar(2020, Calendar.JANUARY, 1, 12, 0).getTime();
        assertEquals("1441/5/6", DateUtils.getHijriDate(ctx, date, 1));
        String longDate = DateUtils.getHijriDate(ctx, date, 2);
        assertTrue(longDate, longDate.startsWith("6 جمادى") && longDate.contains("1441"));
    }

    @Test
    public void relativeDates() {
        // read through the Arabic resources, so with Arabic digits
        assertEquals("منذ ٣٠ ثانية", DateUtils.getRelativeTime(ctx, new Date(System.currentTimeMillis() - 30000)));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals("أمس", DateUtils.getRelativeTime(ctx, day.getTime()));
        day.add(Calendar.DAY_OF_MONTH, -2);
        // Three days back, the expected text is that day's name from days_of_week. The index is
        // DAY_OF_WEEK minus one, so a Sunday (1) reads entry 0.
        String weekday = ctx.getResources().getStringArray(R.array.days_of_week)[day.get(Calendar.DAY_OF_WEEK) - 1];
        assertEquals(weekday, DateUtils.getRelativeTime(ctx, day.getTime()));
    }

    @Test
    public void countriesAndCitiesInArabic() throws Exception {
        List<StringPair> countries = CountryLoader.loadCountries(ctx, true);
        // Entry 0 is blank. Real entries show "+code, three spaces, Arabic name" and keep
        // "English;Arabic" as the second value.
        assertEquals("", countries.get(0).first);
        assertEquals("+962   الأردن", countries.get(1).first);
        assertEquals("Jordan;الأردن", countries.get(1).second);
        assertEquals("الأردن", CountryLoader.toCountryNames(countries).get(1));
        List<String> cities = CountryLoader.loadCities(ctx, true, "+966");
        assertEquals(Arrays.asList("", "Dammam;الدمام", "Riyadh;الرياض"), cities.subList(0, 3));
        assertEquals("الدمام", CountryLoader.loadCityNames(ctx, true, "+966").get(1));
    }

    @Test
    public void glideHandsOutTheAppRequestManager() {
        // The assertion only holds when Glide's generated setup supplies AppRequestManager instead
        // of the plain RequestManager.
        assertTrue(Glide.with(ctx) instanceof AppRequestManager);
        ImageView view = new ImageView(ctx);
        ImageLoader.loadProfileImage(ctx, "p.png", view);
        assertNotNull(view.getDrawable());
    }
}
