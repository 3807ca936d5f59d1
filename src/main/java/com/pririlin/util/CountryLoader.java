/*
 * Reads the bundled resultCountries.json asset and turns it into sorted lists of countries and
 * cities. Each top-level key holds two names joined by ';', the second one used when
 * isTranslationServiceEnabled is true, and maps to an object with a "code" and a "cities" array
 * whose entries are split the same way. Every public loader rereads and reparses the asset, sorts
 * case-insensitively and puts an empty entry at index 0. toCountryNames undoes the code prefix
 * that loadCountries adds.
 */
package com.pririlin.util;

import android.content.Context;

import com.pririlin.data.model.StringPair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CountryLoader {
    /**
     * Joins lines with no separator, so line breaks are dropped; on an IOException the stack trace
     * is printed and the text read so far, possibly empty, is returned.
     */
    private static String readAssetText(Context ctx, String name) {
        StringBuilder buf = new StringBuilder();
        BufferedReader reader = null;
        try {
            InputStream json = ctx.getAssets().open(name);
            // Decodes as UTF-8 explicitly rather than with the platform default.
            reader = new BufferedReader(new InputStreamReader(json, "UTF-8"));

            String str;
            while ((str = reader.readLine()) != null) {
                buf.append(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }

        }

        return buf.toString();
    }


    /**
     * Each pair holds the display text first and the full asset key second. If the text does not
     * parse, the JSONException is printed and the list is returned as built so far, without the
     * leading empty pair.
     */
    public static List<StringPair> loadCountries(Context ctx, boolean isTranslationServiceEnabled) throws IOException {
        HashMap<String, String> countryCodes = new HashMap<>();
        String json = readAssetText(ctx, "resultCountries.json");
        ArrayList<StringPair> countriesList = new ArrayList<>();

        try {
            final JSONObject jsonObject = new JSONObject(json);

            for (int index = 0; index < jsonObject.names().length(); ++index) {
                String key = jsonObject.names().getString(index);
                String code = "";

                String name;
                try {
                    JSONObject country = (JSONObject) jsonObject.get(key);
                    // A missing "code" makes get throw JSONException; code stays "" and the name
                    // later gets a space prefix instead of a code.
                    code = (String) country.get("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Example: key "Alpha;Beta" gives name "Beta" when translation is enabled and
                // "Alpha" otherwise.
                if (isTranslationServiceEnabled) {
                    name = key.split(";")[1];
                } else {
                    name = key.split(";")[0];
                }

                // Scans the list built so far, so a name met again under another key is dropped
                // and the first key met keeps it.
                boolean listed = false;
                for (StringPair pair : countriesList) {
                    listed |= pair.first.equals(name);
                }
                if (key.length() > 0 && !listed) {
                    countriesList.add(new StringPair(name, key));
                    // Only a non-empty code is recorded, which is how the prefix loop tells coded
                    // names apart.
                    if (!code.equals("")) {
                        countryCodes.put(name, code);
                    }
                }
            }

            // Sorting happens before prefixing, so the order follows the name rather than the
            // code.
            Collections.sort(countriesList, new Comparator<StringPair>() {
                public int compare(StringPair c1, StringPair c2) {
                    return c1.first.compareToIgnoreCase(c2.first);
                }
            });

            // Prefix each name with its code, or with a space when it has none
            for (int index = 0; index < countriesList.size(); ++index) {
                StringPair country = countriesList.get(index);
                if (!countryCodes.containsKey(country.first)) {
                    country.first = " " + country.first;
                } else {
                    String code = "";
                    if (countryCodes.containsKey(country.first)) {
                        code = countryCodes.get(country.first);
                    }

                    // Example: name "Alpha" with code "20" becomes "20   Alpha"; the three spaces
                    // are the separator toCountryNames splits on.
                    country.first = code + "   " + country.first;
                }
            }

            // Inserted after sorting so the empty pair stays first.
            countriesList.add(0, new StringPair("", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return countriesList;
    }

    /**
     * Returns the raw "first;second" city entries of the first country whose code equals
     * countryCode, ordered by the half the flag selects, with "" first. If no country matches, the
     * result is just [""].
     */
    public static List<String> loadCities(Context ctx, boolean isTranslationServiceEnabled, String countryCode) throws IOException {
        String json = readAssetText(ctx, "resultCountries.json");
        ArrayList<String> cities = new ArrayList<>();

        try {
            JSONObject root = new JSONObject(json);
            boolean found = false;

            // found ends the scan after the first matching country.
            for (int i = 0; i < root.names().length() && !found; ++i) {
                String countryName = root.names().getString(i);

                try {
                    JSONObject country = (JSONObject) root.get(countryName);
                    // A country without "code" makes get throw JSONException, which is printed,
                    // and that country is skipped.
                    if (countryCode.equals(country.get("code"))) {
                        JSONArray cityArray = (JSONArray) country.get("cities");

                        for (int k = 0; k < cityArray.length(); ++k) {
                            String cityName = (String) cityArray.get(k);
                            cities.add(cityName);
                        }

                        found = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Collections.sort(cities, new Comparator<String>() {
                public int compare(String s1, String s2) {
                    String[] p1 = s1.split(";");
                    String[] p2 = s2.split(";");
                    // Only the selected halves are compared, ignoring case, but the full entries
                    // stay in the list.
                    return isTranslationServiceEnabled?p1[1].compareToIgnoreCase(p2[1]):p1[0].compareToIgnoreCase(p2[0]);
                }
            });
            cities.add(0, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cities;
    }

    /**
     * Works like loadCities but keeps only the selected half of each entry and sorts those names
     * directly.
     */
    public static List<String> loadCityNames(Context ctx, boolean isTranslationServiceEnabled, String countryCode) throws IOException {
        String json = readAssetText(ctx, "resultCountries.json");
        ArrayList<String> cities = new ArrayList<>();

        try {
            JSONObject root = new JSONObject(json);
            boolean found = false;

            for (int i = 0; i < root.names().length() && !found; ++i) {
                String countryName = root.names().getString(i);

                try {
                    JSONObject country = (JSONObject) root.get(countryName);
                    if (countryCode.equals(country.get("code"))) {
                        JSONArray cityArray = (JSONArray) country.get("cities");

                        for (int k = 0; k < cityArray.length(); ++k) {
                            String cityName = (String) cityArray.get(k);
                            String[] parts = cityName.split(";");
                            if (isTranslationServiceEnabled) {
                                cities.add(parts[1]);
                            } else {
                                cities.add(parts[0]);
                            }
                        }

                        found = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Collections.sort(cities, new Comparator<String>() {
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });
            cities.add(0, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cities;
    }

    /**
     * "20   Alpha" splits into two parts and gives "Alpha". A name with only a space prefix, or
     * the empty first entry, splits into one part and is kept as is, leading space included.
     */
    public static ArrayList<String> toCountryNames(List<StringPair> countries) {
        ArrayList<String> countryNames = new ArrayList<>();

        for (StringPair p : countries) {
            String name = p.first;
            String[] nameWithCode = name.split("   ");
            if (nameWithCode.length == 2) {
                name = nameWithCode[1];
            }

            countryNames.add(name);
        }

        return countryNames;
    }
}
