/*
 * Runs LessonMapBuilder over a lesson cursor on a background thread, and offers a helper that
 * turns a sura-to-ayahs map into an ordered list.
 */
package com.pririlin.tasks;

import android.database.Cursor;
import android.os.AsyncTask;

import com.pririlin.data.model.SuraAyahs;
import com.pririlin.util.LessonMapBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SuraListTask extends AsyncTask {


    private Cursor cursor;
    private String tag = "GetSuraListTask";
    public int queryType;

    public SuraListTask(Cursor lessons){
        cursor = lessons;
        queryType = 2;

    }

    /**
     * Walks sura numbers 1 to 114 in order, so the list is sorted by sura and keys outside that
     * range are dropped. With fillEmptyLessons true every sura gets an entry: for example, the map
     * {2:[5,6]} gives 114 entries instead of one.
     */
    protected static List<SuraAyahs> buildSuraList(LinkedHashMap<Integer,List<Integer>> rawSuraList, boolean fillEmptyLessons){

        List<SuraAyahs> suraList = new ArrayList<SuraAyahs>();
        for(int suraNumber = 1; suraNumber <= 114; suraNumber++ ){
            List<Integer> ayahList = rawSuraList.get(suraNumber);
            if(ayahList != null){
               suraList.add(new SuraAyahs(suraNumber,ayahList));
            }else{
                if(fillEmptyLessons) {
                    // empty ayahs list
                    ayahList = new ArrayList<>();
                    suraList.add(new SuraAyahs(suraNumber, ayahList));
                }
            }
        }
        return suraList;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return LessonMapBuilder.buildLessonMap(cursor, queryType);
    }
}
