/*
 * Runs a dialog-styled activity where the user picks a gender, a country and a city to filter a
 * user list, then returns those choices to the caller as result extras. The country list is
 * downloaded by CountryLoadTask, and picking a country starts a CityLoadTask for that country's
 * cities. Each finished download is shown through FilterItemAdapter. The chosen positions and
 * downloaded lists also go back in the result, so that when they are passed in again on the next
 * open, onCreate rebuilds both spinners from them and skips the network.
 */
package com.pririlin.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pririlin.MyApplication;
import com.pririlin.R;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.ItemCount;
import com.pririlin.data.model.MyProfile;
import com.pririlin.server_side.ServerSideApi;
import com.pririlin.server_side.net.ErrorResponse;
import com.pririlin.server_side.net.JsonParser;
import com.pririlin.util.AppException;
import com.pririlin.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Declared fields are shared between onCreate, the click handlers, the listener and both download
 * tasks, all running on the UI thread except the tasks' background loading.
 */
public class FilterUserListDialog extends AppCompatActivity {

    // ----------------------------------------------------
    // members

    // views
    private RadioButton maleRadio, femaleRadio;
    private TextView countryLabel;
    TextView cityLabel;
    private ProgressBar countryProgress, cityProgress;
    Spinner countrySpinner, citySpinner;
    /**
     * The countries and cities lists always back the current spinner adapters;
     * CountrySelectedListener indexes countries by spinner position, so the list and adapter must
     * be replaced together, as showCountries and showCities do.
     */
    ArrayList<ItemCount> countries;
    private ArrayList<ItemCount> cities;

    // user profile
    private MyProfile session;

    // ----------------------------------------------------
    // start

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set only when the intent carries a country position; it decides below whether the
        // country list is downloaded.
        boolean restoredState = false;

        // set layout
        setContentView(R.layout.dialog_filter_user_list);
        getWindow().setLayout( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
        setTitle(getString(R.string.filter_title));

        // get profile
        Context context = getApplicationContext();
        // The stored profile supplies the user id and API key that both download tasks send with
        // their requests.
        session = PririlinProviderDao.getProfile(context);

        // country controls
        countryLabel = (TextView) findViewById(R.id.countryTextView);
        countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
        countryProgress = (ProgressBar) findViewById(R.id.countryProgressBar);
        countryProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.actionbar_background), PorterDuff.Mode.SRC_IN);

        // city controls
        cityLabel = (TextView) findViewById(R.id.cityTextView);
        citySpinner = (Spinner) findViewById(R.id.citySpinner);
        cityProgress = (ProgressBar) findViewById(R.id.cityProgressBar);
        cityProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.actionbar_background), PorterDuff.Mode.SRC_IN);

        // set previously selected gender
        maleRadio = (RadioButton) findViewById(R.id.maleRadioButton);
        femaleRadio = (RadioButton) findViewById(R.id.femaleRadioButton);

        // Only "M" or "F" checks a radio; any other value leaves both unchecked, which onOkClick
        // reads back as an empty gender.
        String gender = getIntent().getStringExtra("GENDER");
        if (gender.equals("M")) {
            maleRadio.setChecked(true);
        } else if (gender.equals("F")) {
            femaleRadio.setChecked(true);
        }

        // restore state
        int selectedCountry = getIntent().getIntExtra("FILTER_SELECTED_COUNTRY", -1);
        int selectedCity = getIntent().getIntExtra("FILTER_SELECTED_CITY", -1);
        // A value of -1 means the extra is absent; these keys and the list keys below must match
        // the ones sendResult writes, spelling included.
        if (selectedCountry != -1) {
            restoredState = true;

            // populate countries
            countries = (ArrayList<ItemCount>) getIntent().getSerializableExtra("FILTER_COUNTRIES_LIST");
            // The adapter is set first so that setSelection indexes into the restored list.
            showCountries(countries);
            countrySpinner.setSelection(selectedCountry);

            // if there are cities, populate them
            if (selectedCity != -1) {
                // The city list is restored only when a city position was passed, since sendResult
                // writes it only when the city spinner had items.
                cities = (ArrayList<ItemCount>) getIntent().getSerializableExtra("FILTER_CITIS_LIST");
                showCities(cities);
                citySpinner.setSelection(selectedCity);
            }

            // set item listener after short delay so the spinner won't auto select anything
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // On the download path the same listener is attached instead in
                    // CountryLoadTask.onPostExecute, after the list is shown.
                    countrySpinner.setOnItemSelectedListener(new CountrySelectedListener());
                }
            }, 1000);
        }

        // download data if not restored
        if (!restoredState) {
            // A restored dialog never downloads, so its lists stay as they were when the previous
            // result was sent.
            new CountryLoadTask().execute();
        }
    }

    // ----------------------------------------------------
    // events


    // on ok pressed
    public void onOkClick(View view) {

        // get gender
        String gender = "";
        // With neither radio checked the gender stays empty.
        if (maleRadio.isChecked()) {
            gender = "M";
        } else if (femaleRadio.isChecked()) {
            gender = "F";
        }

        // skip if no country downloaded
        ItemCount itemCount = (ItemCount) countrySpinner.getSelectedItem();
        // No selected item means no adapter or an empty one, as after an offline or failed
        // download, so every filter field goes out as the wildcard "%".
        if (itemCount == null) {
            sendResult(gender, "%", "%");
            return;
        }

        // get country
        String country = "%";
        String city = "%";
        // An item with count 0 leaves the "%" wildcard for both fields; e.g. a country with count
        // 12 takes its name instead.
        if (itemCount.count != 0) {
            country = itemCount.item;
            // A country with an empty name but a nonzero count sends an empty city rather than "%"
            // and never reads the city spinner.
            if (country.isEmpty()) {
                city = "";
            } else {

                // skip if no city downloaded
                itemCount = (ItemCount) citySpinner.getSelectedItem();
                // The city spinner has no item when its adapter was cleared by the listener or the
                // city download has not produced a list yet.
                if (itemCount == null) {
                    sendResult(gender, country, "%");
                    return;
                }

                // get city
                if (itemCount.count != 0) {
                    city = itemCount.item;
                }
            }
        }

        // Reached when the country count is 0, the country name is empty, or a city was read.
        sendResult(gender, country, city);
    }

    // send result to parent activity
    private void sendResult(String gender, String country, String city) {
        // Besides the three filter values, the result carries spinner state so the caller can pass
        // it back to restore this dialog next time.
        Intent data = new Intent();
        data.putExtra("GENDER", gender);
        data.putExtra("COUNTRY", country);
        data.putExtra("CITY", city);
        // getCount is 0 when no adapter is set, for example after the listener cleared the city
        // spinner, so those extras are omitted and the next open will not restore that list.
        if (countrySpinner.getCount() > 0) {
            data.putExtra("FILTER_SELECTED_COUNTRY", countrySpinner.getSelectedItemPosition());
            data.putExtra("FILTER_COUNTRIES_LIST", countries);
        }
        if (citySpinner.getCount() > 0) {
            data.putExtra("FILTER_SELECTED_CITY", citySpinner.getSelectedItemPosition());
            data.putExtra("FILTER_CITIS_LIST", cities);
        }
        // The result is set before finish so it is delivered to the calling activity.
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    // on cancel pressed
    public void onCancelClick(View view) {
        // Finishing without setResult hands the caller the activity's default cancelled result, so
        // no filter values are returned.
        finish();
    }

    // ----------------------------------------------------
    // adapter

    // arrayadapter needed for 2nd view in spinner dropdown item
    public final class FilterItemAdapter extends ArrayAdapter<ItemCount> {
        /**
         * Resource id 0 is passed because both view methods below inflate list_filter_item
         * themselves instead of using the default layout.
         */
        public FilterItemAdapter(Context context, ArrayList<ItemCount> items) {
            super(context, 0, items);
        }

        // get the view of the spinner item
        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            // The closed spinner shows only the name; the count view is hidden here.
            View view = buildItemView(position, convertView, parent);
            view.findViewById(R.id.itemCount).setVisibility(View.GONE);
            return view;
        }

        // get the view of the drop down item
        @Override
        public final View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            View view = buildItemView(position, convertView, parent);
            // Drop-down rows get the horizontal activity margin as padding on all four sides.
            int padding = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            view.setPadding(padding, padding, padding, padding);
            return view;
        }

        private View buildItemView(final int position, final View convertView, final ViewGroup parent) {
            ItemCount item = getItem(position);
            View view = convertView;
            if (view == null) {
                // A recycled convertView is reused and only inflated when none is given.
                view = LayoutInflater.from(getContext()).inflate(R.layout.list_filter_item, parent, false);
            }

            // get item views
            TextView itemName = (TextView) view.findViewById(R.id.itemName);
            TextView itemCount = (TextView) view.findViewById(R.id.itemCount);

            // set item name
            String name = item.getItemPart(MyApplication.isArabicLocale());
            // An empty name is shown as the "not defined" string, while the count text comes from
            // item.count.
            itemName.setText(name.isEmpty() ? getString(R.string.filter_item_not_defined) : name);
            itemCount.setText(Integer.toString(item.count));
            // A zero count is shown as blank text rather than "0".
            if (item.count == 0) {
                itemCount.setText("");
            }

            return view;
        }
    }


    // -------------------------------------------------------------------------------
    // method: download countries
    // -------------------------------------------------------------------------------

    // download countries to populate country list spinner
    public final class CountryLoadTask extends AsyncTask<Void, Object, ArrayList<ItemCount>> {
        /**
         * connected becomes false when the task is cancelled or offline; failed becomes true when
         * the request or parsing throws.
         */
        Context context;
        boolean connected, failed;

        public CountryLoadTask() {
            context = getApplicationContext();
            connected = true;
            failed = false;
        }

        @Override
        protected ArrayList<ItemCount> doInBackground(Void... params) {
            // Runs off the UI thread; its return value is handed to onPostExecute on the UI
            // thread.
            return loadCountries();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            // show progress bar
            if (NetworkUtils.isOnline(context)) {
                // Offline, the views are left unchanged and no progress is shown; loadCountries
                // then returns null, so nothing is replaced.
                countryLabel.setVisibility(View.GONE);
                countrySpinner.setVisibility(View.GONE);
                cityLabel.setVisibility(View.GONE);
                citySpinner.setVisibility(View.GONE);
                countryProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected final void onPostExecute(ArrayList<ItemCount> countries) {
            super.onPostExecute(countries);

            // hide progress bar
            countryProgress.setVisibility(View.GONE);

            // show country list
            if (countries != null && connected && countries.size() != 0) {
                // A null, empty or offline result leaves the spinner as it was and attaches no
                // listener.
                showCountries(countries);
                countrySpinner.setOnItemSelectedListener(new CountrySelectedListener());
            }
        }

        // download countries
        private ArrayList<ItemCount> loadCountries() {
            // This check runs on the background thread; returning null with connected false makes
            // onPostExecute skip the list.
            if (isCancelled() || !NetworkUtils.isOnline(context)) {
                connected = false;
                return null;
            }

            // call api and parse result
            try {
                // prepare request parameters
                int userId = session.id;
                // The form carries an empty "countries" field, the user id and the API key from
                // the stored profile.
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("countries", ""));
                params.add(new Pair<>("id", Integer.toString(userId)));
                params.add(new Pair<>("apikey", session.apiKey));
                // A null response is turned into an exception so the catch below returns null.
                JSONObject jsonResponse = JsonParser.postForm(getString(R.string.server_url) + "v0/countries", params);
                if (jsonResponse == null) {
                    throw new Exception();
                }

                // A "success" value other than 1 falls through to the error handling, and a
                // non-numeric one makes parseInt throw into the catch.
                if (jsonResponse.getString("success") != null) {
                    // return countries
                    if (Integer.parseInt(jsonResponse.getString("success")) == 1) {
                        // parse json object
                        String json = jsonResponse.getJSONArray("countries").toString();
                        // Gson maps the JSON array into ItemCount objects, which are then copied
                        // into a mutable list.
                        ItemCount[] items = new Gson().fromJson(json, ItemCount[].class);
                        ArrayList<ItemCount> countries = new ArrayList<>();
                        for (ItemCount item : items) {
                            countries.add(item);
                        }

                        // sort and add default item
                        Collections.sort(countries, new ItemCount());
                        // After sorting with an ItemCount instance as the comparator, the "all
                        // countries" entry is put at index 0, so position 0 is always that
                        // catch-all item.
                        countries.add(0, new ItemCount(getString(R.string.filter_all_countries)));

                        return countries;
                    }

                    // handle invalid authentication
                    ErrorResponse errorResponse = new Gson().fromJson(jsonResponse.toString(), ErrorResponse.class);
                    // Error code 50 broadcasts invalid authentication and then throws; the catch
                    // below swallows that AppException like any other failure and returns null.
                    if (errorResponse.error == 50) {
                        ServerSideApi.broadcastInvalidAuthentication(context);
                        throw new AppException();
                    }
                }

                // throw exception
                throw new Exception();
            } catch (Exception e) {
                // Any exception, including JSON errors and a missing "countries" array, ends with
                // null and failed set, so the country list is not shown.
                failed = true;
                return null;
            }
        }

    }

    // country selected listener
    final class CountrySelectedListener implements AdapterView.OnItemSelectedListener {
        /**
         * pos indexes the countries field, which must be the list behind the country spinner's
         * current adapter.
         */
        public final void onItemSelected(AdapterView<?> parent, final View view, int pos, long id) {

            // get selected item
            String country = countries.get(pos).item;
            // An empty name or a zero count hides the city controls instead of downloading.
            int itemCount = countries.get(pos).count;

            // if skipped value selected, skip
            if (country.isEmpty() || itemCount == 0) {

                // hide & clear city list
                cityLabel.setVisibility(View.GONE);
                citySpinner.setVisibility(View.GONE);
                // Clearing the adapter makes citySpinner.getCount() 0 and its selected item null,
                // so onOkClick sends "%" for the city and sendResult omits the city extras.
                citySpinner.setAdapter(null);

                // Otherwise a new CityLoadTask is started for the chosen country name, once for
                // each selection.
                return;
            }

            // selected valid item -- download cities
            new CityLoadTask(country).execute();
        }

        public final void onNothingSelected(AdapterView<?> parent) { }
    }

    // populate country list
    private void showCountries(ArrayList<ItemCount> countries) {
        // The field is reassigned along with the adapter so the listener and sendResult see the
        // list now shown.
        this.countries = countries;
        FilterItemAdapter adapter = new FilterItemAdapter(this, countries);
        countrySpinner.setAdapter(adapter);
        countryLabel.setVisibility(View.VISIBLE);
        countrySpinner.setVisibility(View.VISIBLE);
    }

    // -------------------------------------------------------------------------------
    // method: download cities
    // -------------------------------------------------------------------------------

    // download cities to populate city list spinner
    public final class CityLoadTask extends AsyncTask<Void, Object, ArrayList<ItemCount>> {
        /**
         * Holds the same flags as CountryLoadTask, plus the country name sent with the request.
         */
        Context context;
        boolean connected, failed;
        String country;

        public  CityLoadTask(String country) {
            context = getApplicationContext();
            connected = true;
            failed = false;
            this.country = country;
        }

        @Override
        protected ArrayList<ItemCount> doInBackground(Void... params) {
            return loadCities();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            // show progress bar
            if (NetworkUtils.isOnline(context)) {
                // Only the city controls are hidden, so the country spinner stays usable while
                // cities load.
                cityLabel.setVisibility(View.GONE);
                citySpinner.setVisibility(View.GONE);
                cityProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected final void onPostExecute(ArrayList<ItemCount> cities) {
            super.onPostExecute(cities);

            // hide progress bar
            cityProgress.setVisibility(View.GONE);

            // show city list
            if (cities != null && connected && cities.size() != 0) {
                // As with countries, a null, empty or offline result leaves the city spinner
                // unchanged.
                showCities(cities);
            }
        }

        // download cities
        private ArrayList<ItemCount> loadCities() {
            // A cancelled or offline task returns null with connected false, so no city list
            // replaces the current one.
            if (isCancelled() || !NetworkUtils.isOnline(context)) {
                connected = false;
                return null;
            }

            // call api and parse result
            try {
                // prepare request parameters
                int userId = session.id;
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("cities", ""));
                params.add(new Pair<>("id", Integer.toString(userId)));
                // The selected country name is sent with an empty "cities" field, the user id and
                // the API key.
                params.add(new Pair<>("country", country));
                params.add(new Pair<>("apikey", session.apiKey));
                // Response handling matches loadCountries, and the city array is read from the
                // "countries" key of this response.
                JSONObject jsonResponse = JsonParser.postForm(getString(R.string.server_url) + "v0/cities", params);
                if (jsonResponse == null) {
                    throw new Exception();
                }

                if (jsonResponse.getString("success") != null) {
                    // return cities
                    if (Integer.parseInt(jsonResponse.getString("success")) == 1) {
                        // parse json object
                        String json = jsonResponse.getJSONArray("countries").toString();
                        ItemCount[] items = new Gson().fromJson(json, ItemCount[].class);
                        ArrayList<ItemCount> cities = new ArrayList<>();
                        for (ItemCount item : items) {
                            cities.add(item);
                        }

                        // sort and add default item
                        Collections.sort(cities, new ItemCount());
                        // The "all cities" entry goes at index 0 after sorting, so city position 0
                        // is the catch-all.
                        cities.add(0, new ItemCount(getString(R.string.filter_all_cities)));

                        return cities;
                    }

                    // handle invalid authentication
                    ErrorResponse errorResponse = new Gson().fromJson(jsonResponse.toString(), ErrorResponse.class);
                    // Error code 50 broadcasts invalid authentication and then ends in the catch,
                    // returning null.
                    if (errorResponse.error == 50) {
                        ServerSideApi.broadcastInvalidAuthentication(context);
                        throw new AppException();
                    }
                }

                // throw exception
                throw new Exception();
            } catch (Exception e) {
                // Failures return null, so the city spinner is not shown for this country.
                failed = true;
                return null;
            }
        }

    }

    // populate city list
    private void showCities(ArrayList<ItemCount> cities) {
        // The city adapter is rebuilt from the new list each time and the city controls are made
        // visible.
        this.cities = cities;
        FilterItemAdapter adapter = new FilterItemAdapter(this, cities);
        citySpinner.setAdapter(adapter);
        cityLabel.setVisibility(View.VISIBLE);
        citySpinner.setVisibility(View.VISIBLE);
    }

}
