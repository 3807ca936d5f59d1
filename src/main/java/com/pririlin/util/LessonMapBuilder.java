package com.pririlin.util;

import android.database.Cursor;

import com.pririlin.data.CursorMapper;
import com.pririlin.data.model.Werd;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Builds lesson maps from database cursors.
 */
public final class LessonMapBuilder {
    
    /**
     * Builds a map of surah -> list of ayahs from a cursor containing werd/lesson data.
     * 
     * @param cursor The cursor to read lesson data from
     * @param lessonType The lesson type passed to the cursor mapper
     * @return Map of surah number to list of ayah numbers
     */
    public static LinkedHashMap<Integer, List<Integer>> buildLessonMap(Cursor cursor, int lessonType) {
        LinkedHashMap<Integer, List<Integer>> map = new LinkedHashMap<>();
        
        if (cursor == null) {
            return map;
        }
        
        // Rewinds first, so the whole cursor is read even if it was moved earlier. The loop also
        // stops if the cursor gets closed.
        cursor.moveToPosition(-1);
        while (!cursor.isClosed() && cursor.moveToNext()) {
            Werd w = CursorMapper.werdFromCursor(cursor, lessonType);
            
            if (!w.hasFromSurah()) {
                // Rows without a start surah add nothing.
                continue;
            }
            
            if (w.fromSurah == w.toSurah) {
                // Single surah range
                addLessonRange(map, w.fromSurah, w.fromAyah, w.toAyah);
            } else {
                int surahDiff = w.toSurah - w.fromSurah;
                // A range that ends in an earlier surah than it starts in is dropped.
                if (surahDiff > 0) {
                    // Spans multiple surahs
                    addLessonRange(map, w.fromSurah, w.fromAyah, QuranText.getAyahCount(w.fromSurah));
                    // E.g. 2:280 to 4:5 adds 2:280 through the end of surah 2, then 4:1 to 4:5,
                    // then all of surah 3 below. The map order is therefore 2, 4, 3, not surah
                    // order.
                    addLessonRange(map, w.toSurah, 1, w.toAyah);
                    
                    // Add intermediate surahs fully
                    if (surahDiff > 1) {
                        for (int s = w.fromSurah + 1; s < w.toSurah; s++) {
                            addLessonRange(map, s, 1, QuranText.getAyahCount(s));
                        }
                    }
                }
            }
        }
        
        return map;
    }
    
    /**
     * Adds a range of ayahs to the lesson map.
     */
    private static void addLessonRange(LinkedHashMap<Integer, List<Integer>> map,
                                        int surah, int fromAyah, int toAyah) {
        // toAyah is capped at the surah's ayah count; fromAyah is not checked, and a from greater
        // than to adds nothing. Ayahs already present are skipped, so overlapping rows do not
        // double count.
        int lastAyah = QuranText.getAyahCount(surah);
        List<Integer> ayahs = map.get(surah);
        
        if (ayahs == null) {
            ayahs = new ArrayList<>();
            map.put(surah, ayahs);
        }
        
        int endAyah = toAyah > lastAyah ? lastAyah : toAyah;
        for (int ayah = fromAyah; ayah <= endAyah; ayah++) {
            if (!ayahs.contains(ayah)) {
                ayahs.add(ayah);
            }
        }
    }
    
    /**
     * Counts the ayahs in the map for surahs 1 to 114.
     */
    public static int countAyahs(LinkedHashMap<Integer, List<Integer>> map) {
        // Keys outside 1 to 114 are not counted.
        int count = 0;
        for (int i = 1; i <= 114; i++) {
            List<Integer> ayahs = map.get(i);
            if (ayahs != null) {
                count += ayahs.size();
            }
        }
        return count;
    }
}
