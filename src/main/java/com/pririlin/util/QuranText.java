/*
 * Looks up per-sura facts by 1-based sura number. Ayah counts come from a fixed table of 114
 * entries, and names come from a string array resource, with a numbered form built from the name.
 */
package com.pririlin.util;

import android.content.Context;

import com.pririlin.R;

/**
 * Facts about the suras: ayah counts (6236 in all) and names (R.array.sura_names).
 */
public final class QuranText {
    private static final int[] AYAH_COUNTS = {
            7, 286, 200, 176, 120, 165, 206, 75, 129, 109, 123, 111, 43, 52, 99, 128, 111, 110, 98,
            135, 112, 78, 118, 64, 77, 227, 93, 88, 69, 60, 34, 30, 73, 54, 45, 83, 182, 88,
            75, 85, 54, 53, 89, 59, 37, 35, 38, 29, 18, 45, 60, 49, 62, 55, 78, 96, 29,
            22, 24, 13, 14, 11, 11, 18, 12, 12, 30, 52, 52, 44, 28, 28, 20, 56, 40, 31,
            50, 40, 46, 42, 29, 19, 36, 25, 22, 17, 19, 26, 30, 20, 15, 21, 11, 8, 8,
            19, 5, 8, 8, 11, 11, 8, 3, 9, 5, 4, 7, 3, 6, 3, 5, 4, 5, 6,
    };

    /**
     * Number of ayahs of sura 1 to 114.
     */
    public static int getAyahCount(int sura) {
        // The index is the sura number minus one, so sura 2 reads AYAH_COUNTS[1], which is 286.
        // Numbers outside 1 to 114 throw ArrayIndexOutOfBoundsException.
        return AYAH_COUNTS[sura - 1];
    }

    /**
     * "" past the last sura: the sura grid's last page asks for numbers up to a full page and
     * shows those cells blank.
     */
    public static String getSuraName(Context context, int sura) {
        String[] names = context.getResources().getStringArray(R.array.sura_names);
        // Only numbers above the array length are turned into "". The sura number must still be at
        // least 1.
        return sura > names.length ? "" : names[sura - 1];
    }

    /**
     * "<number>. <name>", e.g. "2. البقرة"; readers take the number back with split("\\.")[0].
     */
    public static String getNumberedSuraName(Context context, int sura) {
        String name = getSuraName(context, sura);
        // An empty name gives "" instead of a number with a blank name, so blank grid cells show
        // no number.
        return name.isEmpty() ? "" : sura + ". " + name;
    }
}
