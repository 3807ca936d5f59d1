/*
 * Shows sura names filtered by a search box in the action bar, and returns the tapped or first
 * matching sura to the caller. The list starts at the minSuraNumber extra (default 1) and runs
 * through the last entry of the sura name array. Nothing is listed until a query is typed; each
 * query change rebuilds filteredSuras and refills the adapter from it. The chosen entry's key, its
 * numbered name, is sent back under WERD_ENTRIES.
 */
package com.pririlin.activities.tutor.CreateLesson;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.pririlin.R;
import com.pririlin.activities.CommonActivity;
import com.pririlin.util.QuranText;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a searchable list of Quran Surahs
 *
 */
public class SuraListView extends CommonActivity {

    private ListView suraListView;
    private List<SuraEntry> allSuras;
    private List<SuraEntry> filteredSuras;
    private String searchQuery;

    /**
     * Pairs the numbered name returned to the caller (key) with the plain name that is shown and
     * searched (label); toString gives the label because the ArrayAdapter displays each item's
     * toString.
     */
    public final class SuraEntry {
        String key;
        String label;

        public SuraEntry(String key, String label) {
            this.key = key;
            this.label = label;
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sura_list_view);

        final int minSuraNumber = getIntent().getIntExtra("minSuraNumber", 1);

        List<SuraEntry> items = new ArrayList<>();
        String[] suraNames = getResources().getStringArray(R.array.sura_names);

        // The bound includes suraNames.length, so numbers are 1-based; with 10 names and
        // minSuraNumber 8 this adds suras 8, 9 and 10.
        for (int number = minSuraNumber; number < suraNames.length + 1; number++) {
            items.add(new SuraEntry(QuranText.getNumberedSuraName(getApplicationContext(), number), QuranText.getSuraName(getApplicationContext(), number)));
        }

        allSuras = items;
        filteredSuras = new ArrayList<>();
        searchQuery = "";

        suraListView = (ListView) findViewById(R.id.listView);

        // The adapter starts from the empty filteredSuras, so the list shows nothing before a
        // query.
        ArrayAdapter<SuraEntry> arrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, filteredSuras);
        suraListView.setAdapter(arrayAdapter);

        suraListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index filteredSuras, which after each refill holds the same entries in
                // the same order as the adapter.
                SuraEntry item = filteredSuras.get(position);
                returnSura(item);
            }
        });

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.searchbar_sura_listview);

            SearchView searchView = (SearchView) actionBar.getCustomView().findViewById(R.id.suraSearchView);
            // Expanding the search view at once so typing can start without a tap.
            searchView.setIconified(false);
            searchView.setOnQueryTextListener(new SearchQueryListener());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sura_grid, menu);

        if (menu != null) {
            // Hidden because the search box already sits in the action bar's custom view.
            menu.findItem(R.id.action_search).setVisible(false);
        }

        return true;
    }

    public final void returnSura(SuraEntry sura) {
        Intent intent = new Intent();
        intent.putExtra("WERD_ENTRIES", sura.key);

        setResult(RESULT_OK, intent);
        finish();
    }

    final class SearchQueryListener implements SearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitting picks the first match; with no matches it does nothing and the activity
            // stays open.
            if (filteredSuras.size() > 0) {
                SuraEntry firstResult = filteredSuras.get(0);
                returnSura(firstResult);
            }

            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            ArrayAdapter adapter = (ArrayAdapter) suraListView.getAdapter();
            // Clearing first means an empty query leaves an empty list.
            adapter.clear();

            List<SuraEntry> result = new ArrayList<>();

            if (!query.isEmpty()) {
                // Only the query is lowercased; labels are compared as they are. For example, "al
                // f" splits into the tokens "al" and "f".
                String[] tokens = query.toLowerCase().split("\\s+");

                // A sura matches only when its name contains every token
                for (int i = 0; i < allSuras.size(); i++) {
                    String suraName = allSuras.get(i).label;
                    // Counts down the tokens still to find; the first missing token breaks out,
                    // and reaching zero on the last token adds the sura exactly once.
                    int remainingCount = tokens.length;

                    for (String t : tokens) {
                        if (suraName.contains(t)) {
                            remainingCount--;

                            if (remainingCount == 0) {
                                result.add(allSuras.get(i));
                            }
                        }
                        else {
                            break;
                        }
                    }
                }
            }

            // filteredSuras is replaced and its entries are then added to the adapter in the same
            // order, which keeps click positions aligned with this list.
            filteredSuras = result;

            adapter.addAll(filteredSuras);

            return false;
        }
    }
}
