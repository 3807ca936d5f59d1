package com.pririlin.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pririlin.data.model.FullLesson;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage for offline lessons and lesson read-at timestamps.
 */
public final class OfflineLessonStore {
    
    /**
     * Saves offline lessons to storage.
     * Merges with existing lessons in the file.
     * 
     * @param context Context for file operations
     * @param lessons List of lessons to save
     * @param lessonType 1 for offline lessons, any other value for read-at timestamps
     * @return false when the stored lessons could not be read or the file could not be written
     */
    public static boolean saveLessons(Context context, List<FullLesson> lessons, int lessonType) {
        // New lessons are appended to the stored ones without removing duplicates, so saving the
        // same lesson twice stores it twice.
        List<FullLesson> currentLessons = loadLessons(context, lessonType);
        // Unreadable lessons are not overwritten.
        if (currentLessons == null) {
            return false;
        }
        currentLessons.addAll(lessons);
        
        String json = new Gson().toJson(currentLessons);
        String fileName = getFileName(lessonType);
        // The whole list is rewritten to the file on every save.
        return writeFile(context, fileName, json);
    }
    
    /**
     * Loads offline lessons from storage.
     * 
     * @param context Context for file operations
     * @param lessonType Type of lessons to load
     * @return List of lessons, empty list if none found, or null if the file could not be read
     */
    public static List<FullLesson> loadLessons(Context context, int lessonType) {
        String fileName = getFileName(lessonType);
        String data = readFile(context, fileName);
        
        if (data == null) {
            return null;
        }
        // Empty text covers a missing file and a cleared store alike.
        if (data.isEmpty()) {
            return new ArrayList<>();
        }
        
        TypeToken<List<FullLesson>> token = new TypeToken<List<FullLesson>>() {};
        try {
            return new Gson().fromJson(data, token.getType());
        } catch (JsonSyntaxException e) {
            // A partial write left text that is no list; its lessons cannot be read back.
            return new ArrayList<>();
        }
    }
    
    /**
     * Clears all lessons of a specific type.
     * 
     * @param context Context for file operations
     * @param lessonType Type of lessons to clear
     * @return false when the file could not be written
     */
    public static boolean clearLessons(Context context, int lessonType) {
        String fileName = getFileName(lessonType);
        // Writes an empty file rather than deleting it, so loadLessons then returns an empty list.
        return writeFile(context, fileName, "");
    }
    
    private static boolean writeFile(Context context, String fileName, String data) {
        // MODE_PRIVATE replaces any existing content of the file.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            outputStreamWriter.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Lines are joined with no separator, which leaves Gson's single-line output intact. A missing
     * file gives "", a read error null.
     */
    private static String readFile(Context context, String fileName) {
        String ret = "";
        
        try (InputStream inputStream = context.openFileInput(fileName)) {
            
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder builder = new StringBuilder();
                String line;
                
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                
                ret = builder.toString();
            }
        } catch (FileNotFoundException e) {
            // Silently handle
        } catch (IOException e) {
            return null;
        }
        
        return ret;
    }
    
    /**
     * Any type other than 1 maps to the read-at file, so unknown types share that file.
     */
    private static String getFileName(int lessonType) {
        if (lessonType == 1) {
            return "offline_lesson.txt";
        } else {
            return "offline_lesson_read_at.txt";
        }
    }
}
