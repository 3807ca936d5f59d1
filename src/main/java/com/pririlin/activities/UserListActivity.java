package com.pririlin.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.pririlin.MyApplication;
import com.pririlin.R;
import com.pririlin.adapters.PagedUserListAdapter;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.ItemCount;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.server_side.ServerSideApi;
import com.pririlin.util.AnalyticsHelper;
import com.pririlin.util.NetworkUtils;
import com.pririlin.widgets.DividerItemDecoration;

import java.util.ArrayList;

/**
 * Paged, searchable list of students or tutors, depending on the account type. Pages are loaded as
 * the list scrolls.
 */
public class UserListActivity extends CommonActivity {

	/** Country and city lists returned by the filter dialog */
	private ArrayList<ItemCount> cities, countries;
	private PagedUserListAdapter adapter;
	private RecyclerView recyclerView;
	private ProgressBar loadingBar;
	private LinearLayoutManager layoutManager;
	private UserListTask currentTask;

	private MyProfile account;
	private AnalyticsHelper tracker;

	/**
	 * Used to detect the last page. A response shorter than pageSize means no more pages follow.
	 */
	private final int
			/** Max number of items to load per each call to the backend */
			pageSize = 50,
			firstPage = 1;

	/** Page number for pagination during infinite scrolling */
	private int page = 1;
	private boolean loading = false, lastPageReached = false;

	/**
	 * "%" means no filter. The close button compares searchQuery with "%" to decide whether a
	 * reload is needed.
	 */
	private String
			/** Search query */
			searchQuery = "%",
			/** Gender filter */
			gender = "",
			/** Country and city filters (optional). Default is "%" */
			country = "%", city = "%";

	/**
	 * -1 means nothing selected. The country and city lists are only passed to the dialog when a
	 * country is selected.
	 */
	private int
			/** Indexes of the selected country and city during filtering (passed back to the filter dialog) **/
			selectedCountry = -1,
			selectedCity = -1;

	Button inviteButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_list);

		tracker = new AnalyticsHelper(getApplication());

		// Progress bar
		loadingBar = (ProgressBar) findViewById(R.id.progressBar);
		loadingBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.actionbar_background), PorterDuff.Mode.SRC_IN);

		// RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(false);
		layoutManager = new LinearLayoutManager(getApplicationContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration(new DividerItemDecoration(this));

		// Handle infinite scrolling (load users when list is scrolled to last item)
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();

				// Loads more once 20 or fewer items lie past the visible ones, e.g. 100 total, 10
				// visible, first at 72 leaves 18, so the next page loads.
				if ((!lastPageReached && !loading) && ((totalItemCount - (visibleItemCount + firstVisibleItem)) <= 20)) {
					loading = true;
					loadUsers(false);
				}
			}
		});

		// Show different title depending on the account type (student or tutor)
		account = PririlinProviderDao.getProfile(getApplicationContext());
		// The gender filter starts as the account's own gender, not as "%".
		gender = account.getGender();

		// Invite button
		inviteButton = (Button) findViewById(R.id.inviteButton);
		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MyApplication) getApplication()).shareApp(tracker, account);
			}
		});

		// Type one accounts see the students list, and fetchUsers then searches "students". All
		// other types see tutors.
		if (account.isTutor()) {
			setActionBarTitle(getString(R.string.students_list));
			tracker.sendScreenView(getApplicationContext(), account, getString(R.string.students_list));
			inviteButton.setText(getString(R.string.invite_student_button));
		} else {
			setActionBarTitle(getString(R.string.tutors_list));
			tracker.sendScreenView(getApplicationContext(), account, getString(R.string.tutors_list));
			inviteButton.setText(getString(R.string.invite_tutor_button));
		}

		// Set up search bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.searchbar_userlist);
			final SearchView searchView = (SearchView) actionBar.getCustomView().findViewById(R.id.userSearchView);

			searchView.setIconified(true);
			searchView.setOnQueryTextListener(new SearchQueryListener());

			searchView.setOnSearchClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inviteButton.setVisibility(View.GONE);
				}
			});

			// The close button is found by its framework resource name. When it is not found,
			// closing the search gets no custom handling.
			final ImageView closeButton = (ImageView) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null));
			if (closeButton != null){
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						inviteButton.setVisibility(View.VISIBLE);

						// Reload users, but only if a search query has been made
						boolean filterHasChanged = !searchQuery.equals("%");

						// searchQuery is read before this call, because clearing the text can
						// reset it to "%" through onQueryTextChange.
						searchView.setQuery("", false);
						searchView.onActionViewCollapsed();

						if (filterHasChanged) {
							loadUsers(true);
						}
					}
				});
			}
		}

		loadUsers(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_user_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_filter:

				// Open the "Filter" activity and pass on previous search settings (gender, country and city)
				Intent i = new Intent(getApplicationContext(), FilterUserListDialog.class);
				i.putExtra("GENDER", gender);

				if (selectedCountry != -1) {
					i.putExtra("FILTER_SELECTED_COUNTRY", selectedCountry);
					i.putExtra("FILTER_COUNTRIES_LIST", countries);
				}
				if (selectedCountry != -1) {
					i.putExtra("FILTER_SELECTED_CITY", selectedCity);
					i.putExtra("FILTER_CITIS_LIST", cities);
				}
				startActivityForResult(i, 0);
				return true;

			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// requestCode is not checked, so any RESULT_OK result is read as filter dialog output.
		if (resultCode == RESULT_OK) {
			gender = data.getStringExtra("GENDER");
			country = data.getStringExtra("COUNTRY");
			city = data.getStringExtra("CITY");

			selectedCountry = data.getIntExtra("FILTER_SELECTED_COUNTRY", -1);
			if (selectedCountry != -1) {
				countries = (ArrayList<ItemCount>) data.getSerializableExtra("FILTER_COUNTRIES_LIST");
			}
			selectedCity = data.getIntExtra("FILTER_SELECTED_CITY", -1);
			if (selectedCountry != -1) {
				cities = (ArrayList<ItemCount>) data.getSerializableExtra("FILTER_CITIS_LIST");
			}

			loadUsers(true);
		}
	}

	/**
	 * Uses the search query to filter the list of users
	 */
	final class SearchQueryListener implements SearchView.OnQueryTextListener {

		@Override
		public final boolean onQueryTextSubmit(String query) {
			loadUsers(true);
			// Only a submit reloads. onQueryTextChange just stores the text, so typing alone sends
			// no request.
			return false;
		}

		@Override
		public final boolean onQueryTextChange(String newText) {
			// An empty search box maps back to the "%" wildcard.
			if (newText.isEmpty()) {
				searchQuery = "%";
			} else {
				searchQuery = newText;
			}
			return false;
		}
	}

	/**
	 * reloadUsers restarts at the first page and hides the list until results arrive. Otherwise
	 * the current page is requested.
	 */
	private void loadUsers(boolean reloadUsers) {
		// A request still running belongs to the old page or filter; its result is dropped.
		if (currentTask != null) {
			currentTask.cancel(true);
		}
		if (reloadUsers) {
			lastPageReached = false;
			page = firstPage;
			recyclerView.setVisibility(View.GONE);
		}

		// Set before the network check. The no-connection path clears it again through
		// showSnackbar, so scrolling can retry.
		loading = true;

		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			showSnackbar(getString(R.string.no_connection));
			return;
		}
		currentTask = new UserListTask();
		currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/** Async task for loading the list of users (students or tutors) from the server */
	public final class UserListTask extends AsyncTask<Void, Void, ArrayList<User>> {
		Context context = getApplicationContext();

		boolean
				/** Are we able to connect to the backend? */
				connected = true,
				failed = false;

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			if (NetworkUtils.isNetworkAvailable(context)) {
				// The first page uses the full-screen progress bar. Later pages use the adapter's
				// loading row.
				if (page == firstPage) {
					// Use big progress bar
					loadingBar.setVisibility(View.VISIBLE);
				} else {
					// Use small progress bar
					adapter.setLoadingMore(true);
				}
			}
		}

		@Override
		protected final ArrayList<User> doInBackground(Void... value) {
			return fetchUsers();
		}

		@Override
		protected final void onPostExecute(ArrayList<User> users) {
			super.onPostExecute(users);

			// Hide big progress bar
			if (page == firstPage) {
				loadingBar.setVisibility(View.GONE);
			} else {
				// Hide small progress bar
				adapter.setLoadingMore(false);
			}

			// An empty result leaves loading set and the page unchanged, so scrolling requests
			// nothing more until a reload or retry.
			if (users != null && connected) {
				if (users.size() != 0) {
					loading = false;

					if (page == firstPage) {
						recyclerView.setVisibility(View.VISIBLE);
						adapter = new PagedUserListAdapter(UserListActivity.this, getApplicationContext(), users);
						recyclerView.setAdapter(adapter);
					} else {
						adapter.users.addAll(users);
						adapter.notifyDataSetChanged();
					}

					// E.g. 50 users means page advances. 37 users means lastPageReached, which
					// stops infinite scrolling.
					if (users.size() < pageSize) {
						lastPageReached = true;
					} else {
						page ++;
					}
				}

			} else if (!connected) { // Not connected to the server
				showSnackbar(getString(R.string.no_connection));
			} else { // Something went wrong
				// A null result after a successful connection only shows an error when the request
				// threw.
				if (failed) {
					showSnackbar(getString(R.string.error_unknown));
				}
			}
		}

		/**
		 * Fetches a page of students or tutors from the server, depending on the account type
		 * @return The list of users, or null if the request failed or there is no connection
		 */
		private ArrayList<User> fetchUsers() {

			// Cancellation and a missing network both count as not connected, which onPostExecute
			// reports as no connection.
			if(!isCancelled() && NetworkUtils.isNetworkAvailable(context)) {

				ArrayList<User> users = null;

				try {
					if (account.isTutor()) {
						users = ServerSideApi.searchUsers(
								getApplicationContext(),
								"students",
								account.id,
								searchQuery,
								gender,
								country,
								city,
								page,
								account.apiKey);
					} else {
						users = ServerSideApi.searchUsers(
								getApplicationContext(),
								"tutors",
								account.id,
								searchQuery,
								gender,
								country,
								city,
								page,
								account.apiKey);
					}

				} catch (Exception e) {
					// Any exception from the request ends up as a null result with failed set.
					failed = true;
					return null;
				}

				// Successfully connected to the server and got a response
				return users;
			} else {
				// Can't connect to the server
				connected = false;
			}
			return null;
		}
	}

	public final void showSnackbar(String message) {
		// Clears loading so that scrolling or the retry action can start a new request.
		loading = false;

		Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE)
			.setAction(getString(R.string.retry), retryListener)
			.show();
	}

	View.OnClickListener retryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Retries the current page without resetting pagination or filters.
			loadUsers(false); // Retry loading users
		}
	};


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (currentTask != null) {
			// Interrupts an in-flight request. A cancelled AsyncTask does not run onPostExecute,
			// so the views are not touched after destroy.
			currentTask.cancel(true);
		}
	}
}
