/*
 * Keeps a set of email suggestions in the EMAIL_PREFERENCE shared preferences under one key;
 * addSuggestion reads, extends and rewrites the whole set.
 */
package com.pririlin.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class EmailSuggestionStore {

   public static void addSuggestion(Context context, String suggestion) {
      // Copy the stored set; the instance returned by SharedPreferences must not be modified
      Set<String> set = new HashSet<>(loadSuggestionSet(context));
      // A repeated suggestion leaves the set unchanged, but it is still written back.
      if (!set.contains(suggestion)) {
         set.add(suggestion);
      }

      SharedPreferences.Editor editor = context.getSharedPreferences("EMAIL_PREFERENCE", Context.MODE_PRIVATE).edit();
      // apply writes to disk in the background; reads in this process see the new set at once.
      editor.putStringSet("EMAIL_SUGGESTION", set).apply();
   }

   public static List<String> getSuggestions(Context context) {
      // The list follows the set's iteration order, which is not sorted.
      return new ArrayList<>(loadSuggestionSet(context));
   }

   private static Set<String> loadSuggestionSet(Context context) {
      SharedPreferences prefs = context.getSharedPreferences("EMAIL_PREFERENCE", Context.MODE_PRIVATE);
      // A missing key yields a new empty set.
      return prefs.getStringSet("EMAIL_SUGGESTION", new HashSet<>());
   }
}
