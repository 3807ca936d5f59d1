/*
 * Runs the main screen: a three-page pager (feed, chat list, and a students or lessons page), a
 * tab strip with unread badges, and a right-side drawer holding profile actions and a level
 * progress bar. onCreate loads the profile, builds the pages and tabs, registers seven broadcast
 * receivers and starts a sync; onDestroy unregisters the receivers. Sync, chat, connection and
 * profile broadcasts update the toolbar spinner, tab badges, level bar and drawer header. Badge
 * counts are shared through the PRIRILIN_PREFERENCE preferences and the provider's unread count.
 * The user level is fetched from the server in onCreate and each time the drawer opens.
 */
package com.pririlin;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.pririlin.activities.MyProfileActivity;
import com.pririlin.activities.misc.AboutUsActivity;
import com.pririlin.activities.misc.HowItWorksActivity;
import com.pririlin.activities.misc.WebViewActivity;
import com.pririlin.activities.student.PririlinActivity;
import com.pririlin.activities.tutor.MyStatsActivity;
import com.pririlin.adapters.FragmentListPagerAdapter;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.fragments.ChatRoomsListFragment;
import com.pririlin.fragments.NewFeedsFragment;
import com.pririlin.fragments.main.MyLessonsFragment;
import com.pririlin.fragments.tutor.StudentsFragment;
import com.pririlin.server_side.ServerSideApi;
import com.pririlin.server_side.model.LevelResponse;
import com.pririlin.server_side.net.ErrorResponse;
import com.pririlin.server_side.net.JsonParser;
import com.pririlin.sync_adapter.SyncHelper;
import com.pririlin.util.AnalyticsHelper;
import com.pririlin.util.AppException;
import com.pririlin.util.BadgeUpdater;
import com.pririlin.util.FeedbackSubmitter;
import com.pririlin.util.ImageLoader;
import com.pririlin.util.NetworkUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class TabActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Loaded in onCreate and reloaded by updateProfileHeader. Most callbacks read it without a
     * null check, so it must be set before any receiver or listener can fire, which the order in
     * onCreate ensures.
     */
    MyProfile user;
    SharedPreferences preferences;
    private Fragment feedsFragment;
    private Fragment messagesFragment;
    private Fragment lessonsFragment;
    TabLayout tabLayout;
    private TextView textRegister;
    private TextView textAddStudent;
    private TextView textSendLesson;
    private AnalyticsHelper analyticsHelper;
    private Menu menu;
    private DrawerLayout drawerLayout;
    private ProgressBar progressBar;
    private TextView textOne;
    private TextView textTwo;
    private TextView textThree;
    /**
     * Comes from the launching intent's REQUEST_FOR_FULL_SYNC extra. Together with an empty
     * last-synced value, it picks the sync mode started in onCreate and decides whether the
     * sync-started receiver shows the toolbar spinner.
     */
    private boolean fullSyncRequested;
    /**
     * Current drawer level, from 0 to 4 as mapped in UserLevelTask. showLevelProgress draws it and
     * treats any other value as an empty bar.
     */
    int userLevel = 0;
    private int maxTutorLevel = 5;
    private int maxStudentLevel = 4;
    /**
     * Labels for the level bar. They come from the tutor array when userType is 1 and from the
     * student array otherwise. showLevelProgress reads indexes 0 through 5, depending on the
     * level.
     */
    private String[] progressTexts;

    /**
     * Replaces the tab's view with the custom_tab layout and sets its title. setTabBadge looks up
     * views inside that custom view, so titles must be set before any badge update. A null tab,
     * such as an index past the tab count, is ignored.
     */
    private static void setTabTitle(TabLayout.Tab tab, int tabTitleResId) {
        if (tab == null)
            return;

        tab.setCustomView(R.layout.custom_tab);
        ((TextView) tab.getCustomView().findViewById(R.id.tab_title)).setText(tabTitleResId);
    }

    /**
     * Writes count into the badge text and hides the badge container when the count is zero; for
     * example, 3 shows "3" and 0 hides the badge. The tab must already carry the custom view set
     * by setTabTitle, or getCustomView yields nothing to search.
     */
    static void setTabBadge(TabLayout.Tab tab, int count) {
        if (tab == null)
            return;

        View view = tab.getCustomView();
        TextView textBadge = (TextView) view.findViewById(R.id.tab_badge);
        textBadge.setText(Integer.toString(count));
        if (count == 0)
            view.findViewById(R.id.tab_badge_layout).setVisibility(View.GONE);
        else
            view.findViewById(R.id.tab_badge_layout).setVisibility(View.VISIBLE);
    }

    /**
     * A connection broadcast moves a level-0 user straight to level 1 and redraws the bar without
     * asking the server. Any other level is left for UserLevelTask to refresh.
     */
    private BroadcastReceiver connectionUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (userLevel == 0) {
                userLevel = 1;
                showLevelProgress(userLevel);
            }
        }
    };
    /**
     * Swaps the refresh item for a white indeterminate spinner, but only for a full sync
     * (requested by the intent, or no earlier sync recorded). Before onCreateOptionsMenu has run,
     * the menu is null and nothing is shown.
     */
    private BroadcastReceiver syncStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (menu != null
                    && (fullSyncRequested || user.getLastSynced().isEmpty())) {
                MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
                refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
                ProgressBar progressBar = (ProgressBar) refreshMenuItem.getActionView().findViewById(R.id.progressBar);
                progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                refreshMenuItem.setVisible(true);
            }
        }
    };
    /**
     * Removes the spinner and hides the refresh item, then offers a retry through the snackbar.
     */
    private BroadcastReceiver syncFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (menu != null) {
                MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
                refreshMenuItem.setActionView(null);
                refreshMenuItem.setVisible(false);
            }

            showSyncFailedSnackbar();
        }
    };
    /**
     * Removes the spinner, recomputes the badges the sync may have changed, and records
     * IS_USER_FULLY_SYNCED as true on every finished sync, partial or full.
     */
    private BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (menu != null) {
                MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
                refreshMenuItem.setActionView(null);
                refreshMenuItem.setVisible(false);
            }

            if (tabLayout != null) {
                updateTabBadges(tabLayout);
            }

            preferences.edit().putBoolean("IS_USER_FULLY_SYNCED", true).apply();
        }
    };
    /**
     * Logs out through the application with true, whereas the drawer's logout button passes false.
     */
    private BroadcastReceiver invalidAuthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((MyApplication) getApplication()).logout(TabActivity.this, true);
        }
    };
    /**
     * A new chat message changes the unread count on tab 1, so all badges are recomputed.
     */
    private BroadcastReceiver chatMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (tabLayout != null)
                updateTabBadges(tabLayout);
        }
    };
    /**
     * Reloads the profile and redraws the drawer header's name and picture.
     */
    private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getApplicationContext() != null)
                updateProfileHeader();
        }
    };

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        // Page 2 is the students page for tutors and the lessons page otherwise. Selecting it
        // while that role's count is nonzero schedules the count to be cleared after five seconds.
        // For example, a tutor with CONNECTION_NOTIFICATION_COUNT 3 opening page 2 sees the badge
        // for five seconds before it is zeroed.
        @Override
        public void onPageSelected(int position) {

            int connectionBadgeCount = preferences.getInt("CONNECTION_NOTIFICATION_COUNT", 0);
            int lessonBadgeCount = preferences.getInt("LESSON_NOTIFICATION_COUNT", 0);
            if(user.isTutor()){
                //clear connection badge if page is my students.
                if (position == 2 && connectionBadgeCount > 0) {
                    clearCountLater("CONNECTION_NOTIFICATION_COUNT");
                }
            } else {
                //clear notifications count when showing user tutor lessons
                if(position == 2 && lessonBadgeCount > 0){
                    clearCountLater("LESSON_NOTIFICATION_COUNT");
                }
            }

            // For tutors, page 2 was created as a StudentsFragment, so the cast holds. The scroll
            // is skipped until that fragment's scroll view exists.
            if (user.isTutor() && position == 2 && lessonsFragment != null) {

                final StudentsFragment studentsFragment = ((StudentsFragment) lessonsFragment);
                if (studentsFragment.scrollView != null) {

                    // Posting with zero delay runs the scroll on the main thread after this
                    // selection callback returns, rather than inside it.
                    final Handler handler = new Handler();
                    final int delay = 0; // milliseconds

                    handler.postDelayed(new Runnable() {
                        public void run() {
                            studentsFragment.scrollToTop();
                        }
                    }, delay);
                }
            }

            //report the selected tab as a screen view
            String screenTitle;
            // Position 0 maps to feeds, 1 to messages and 2 to students or lessons, matching the
            // tab titles set in onCreate. The chosen title is reported to analytics as a screen
            // view.
            if(user.isTutor()){
                if(position == 2){
                    screenTitle = TabActivity.this.getString(R.string.tab_my_students);
                }else if (position == 1){
                    screenTitle = TabActivity.this.getString(R.string.tab_messages);
                }else {
                    screenTitle = TabActivity.this.getString(R.string.tab_new_feeds);
                }
            }else {
                if(position == 2){
                    screenTitle = TabActivity.this.getString(R.string.tab_my_lessons);
                }else if(position == 1){
                    screenTitle = TabActivity.this.getString(R.string.tab_messages);
                }else {
                    screenTitle = TabActivity.this.getString(R.string.tab_new_feeds);
                }
            }
            analyticsHelper.sendScreenView(getApplicationContext(), user, screenTitle);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        final Context context = getApplicationContext();
        AccountManager accountManager = (AccountManager) context.getSystemService(ACCOUNT_SERVICE);
        android.accounts.Account account = PririlinProviderDao.getAccount(context);
        // addAccountExplicitly returns true only when the account was not yet on the device, so
        // the sync adapter is marked syncable once, when the account is first added.
        if (accountManager.addAccountExplicitly(account, null, null)) {
            ContentResolver.setIsSyncable(PririlinProviderDao.getAccount(context),
                    SyncHelper.AUTHORITY, 1);
        }
        user = PririlinProviderDao.getProfile(getApplicationContext());
        analyticsHelper = new AnalyticsHelper(getApplication());
        // This one file holds the badge counts, the token flag and the full-sync flag that the
        // rest of the class reads and writes.
        preferences = getSharedPreferences("PRIRILIN_PREFERENCE", MODE_PRIVATE);

        //configure the drawer
        drawerLayout = findViewById(R.id.drawer_layout);

        // Opening the drawer refetches the level so the bar reflects the latest server state.
        // Closing does nothing beyond the default toggle behavior.
        android.support.v7.app.ActionBarDrawerToggle drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // get user level when toggling the drawer
                new UserLevelTask().execute();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        // drawer view
        ScrollView drawerView = (ScrollView) drawerLayout.findViewById(R.id.left_drawer);

        //register receivers
        registerAppReceiver(syncStartedReceiver, new IntentFilter("com.pririlin.ACTION_STARTED_SYNC"));
        registerAppReceiver(syncFailedReceiver, new IntentFilter("com.pririlin.ACTION_FAILED_FULL_SYNC"));
        registerAppReceiver(syncFinishedReceiver, new IntentFilter("com.pririlin.ACTION_FINISHED_SYNC"));
        registerAppReceiver(invalidAuthReceiver, new IntentFilter("com.pririlin.INVALID_AUTHENTICATION"));
        registerAppReceiver(chatMessageReceiver, new IntentFilter("com.pririlin.ON_CHAT_MESSAGE_RECEIVED"));
        registerAppReceiver(connectionUpdateReceiver, new IntentFilter("com.pririlin.ON_CONNECTION_UPDATE_RECEIVED"));
        registerAppReceiver(profileUpdateReceiver, new IntentFilter("com.pririlin.ON_PROFILE_UPDATE_RECEIVED"));


        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.ic_actionbar_logo);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // The title is hidden, so the toolbar shows only the logo.
        actionBar.setDisplayShowTitleEnabled(false);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Page order is fixed as feed, messages, then students or lessons. Every use of index 2
        // (badges, clearing, scrolling, analytics) and of index 1 relies on this order.
        FragmentListPagerAdapter fragmentPagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager());
        feedsFragment = NewFeedsFragment.newInstance();
        fragmentPagerAdapter.addFragment(feedsFragment);
        // Both roles share the feed and chat list pages; only the third page's fragment differs.
        if (user.isTutor()) {
            messagesFragment = ChatRoomsListFragment.newInstance();
            lessonsFragment = StudentsFragment.newInstance();
            fragmentPagerAdapter.addFragment(messagesFragment);
            fragmentPagerAdapter.addFragment(lessonsFragment);
        } else {
            messagesFragment = ChatRoomsListFragment.newInstance();
            lessonsFragment = MyLessonsFragment.newInstance();
            fragmentPagerAdapter.addFragment(messagesFragment);
            fragmentPagerAdapter.addFragment(lessonsFragment);
        }

        viewPager.setAdapter(fragmentPagerAdapter);
        // The screen opens on page 2. With three pages, an offscreen limit of 3 keeps every page's
        // fragment retained.
        viewPager.setCurrentItem(2);
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // The listener is added after setCurrentItem, so the initial selection is delivered by
        // hand. That call clears badges and reports the first screen view.
        pageChangeListener.onPageSelected(2);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Tabs are created from the adapter here, so titles can only be set after this call.
        tabLayout.setupWithViewPager(viewPager);

        //set custom tab titles
        TabLayout.Tab tab = tabLayout.getTabAt(2);
        if (user.isTutor()) {
            setTabTitle(tab, R.string.tab_my_students);

            tab = tabLayout.getTabAt(1);
            setTabTitle(tab, R.string.tab_messages);

            tab = tabLayout.getTabAt(0);
            setTabTitle(tab, R.string.tab_new_feeds);
        } else {
            setTabTitle(tab, R.string.tab_my_lessons);
            tab = tabLayout.getTabAt(1);
            setTabTitle(tab, R.string.tab_messages);
            tab = tabLayout.getTabAt(0);
            setTabTitle(tab, R.string.tab_new_feeds);
        }

        //check for play services
        if (!checkPlayServices()) {
            // Missing Play Services is reported as feedback. checkPlayServices has already shown a
            // fix dialog when one is possible.
            FeedbackSubmitter feedbackSubmitter = new FeedbackSubmitter();
            feedbackSubmitter.submitFeedbackAsync(getApplicationContext(), "TabActivity", "User doesn't have PlayServices");
        }

        // refresh the firebase token for a new session or when it was not sent to the server yet
        boolean hasSentTokenToServer = preferences.getBoolean("SENT_TOKEN_TO_SERVER", false);
        boolean isNewSession = getIntent().getBooleanExtra("IS_NEW_SESSION", false);
        // The token is refreshed on every new session, and on every launch while
        // SENT_TOKEN_TO_SERVER is still false.
        if (isNewSession || !hasSentTokenToServer) {
            new TokenRegistrationTask(this).execute();
        }

        fullSyncRequested = getIntent().getBooleanExtra("REQUEST_FOR_FULL_SYNC", false);
        // Mode 1 is used for a requested full sync or for a user who has never synced (empty
        // last-synced value); mode 2 is used otherwise. The snackbar's retry also uses mode 1.
        if (fullSyncRequested || user.getLastSynced().isEmpty()) {
            SyncHelper.startSync(
                    getApplicationContext(),
                    1);
        } else {
            SyncHelper.startSync(
                    getApplicationContext(),
                    2);
        }


        findViewById(R.id.action_my_profile).setOnClickListener(this);
        // Tutors get the stats entry and lose the pririlin entry; other users get the reverse.
        // Both entries route their clicks to this activity's onClick.
        if (user.isTutor()) {
            findViewById(R.id.action_pririlin).setVisibility(View.GONE);
            findViewById(R.id.action_my_stats).setOnClickListener(this);
            findViewById(R.id.action_my_stats).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.action_my_stats).setVisibility(View.GONE);
            findViewById(R.id.action_pririlin).setOnClickListener(this);
            findViewById(R.id.action_pririlin).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.action_how_it_works).setOnClickListener(this);
        findViewById(R.id.action_about_us).setOnClickListener(this);
        findViewById(R.id.action_terms).setOnClickListener(this);
        findViewById(R.id.action_logout).setOnClickListener(this);
        findViewById(R.id.action_invite).setOnClickListener(this);

        // progress bar
        progressBar = (ProgressBar) drawerView.findViewById(R.id.ProgressBar);
        textOne = (TextView) drawerView.findViewById(R.id.txt_one_prog_bar);
        textTwo = (TextView) drawerView.findViewById(R.id.txt_two_prog_bar);
        textThree = (TextView) drawerView.findViewById(R.id.txt_three_prog_bar);
        textRegister = (TextView) drawerView.findViewById(R.id.txt_register_prog_bar);
        textAddStudent = (TextView) drawerView.findViewById(R.id.txt_add_student_prog_bar);
        textSendLesson = (TextView) drawerView.findViewById(R.id.txt_send_lesson_prog_bar);

        // The label set is chosen by userType, the same test that case 3 of showLevelProgress
        // branches on.
        if (user.userType == 1) {
            progressTexts = getResources().getStringArray(R.array.list_progress_tutor);
        } else {
            progressTexts = getResources().getStringArray(R.array.list_progress_student);
        }

        // sync the user level progress bar
        showLevelProgress(userLevel);
        new UserLevelTask().execute();

        updateProfileHeader();
    }

    /**
     * From API 33, runtime receivers must state whether they are exported; RECEIVER_NOT_EXPORTED
     * keeps broadcasts from other apps out. Older versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Rereads the profile from the provider instead of using the cached copy, so the
     * profile-update broadcast shows the edited data. An empty picture value falls back to the
     * default image.
     */
    private void updateProfileHeader() {
        user = PririlinProviderDao.getProfile(getApplicationContext());

        ImageView imgView = (ImageView) findViewById(R.id.profileImageView);
        TextView txtName = (TextView) findViewById(R.id.txt_profile_name);

        txtName.setText(user.getFirstName() + " "
                + user.getLastName());
        if (user.getPicture().isEmpty()) {
            ImageLoader.loadDefaultProfileImage(TabActivity.this, imgView);
        } else {
            ImageLoader.loadProfileImage(TabActivity.this, user.getPicture(), imgView);
        }
    }

    /**
     * Step layout. Sets the bar to levelProgress and gives colors and texts to the three upper and
     * three lower labels. It then makes every label visible again because the half and full
     * layouts hide some; without this, drawing a lower level after a higher one would leave labels
     * hidden.
     */
    private void showStepProgress(int levelProgress,
                             String textColorOne, String textColorTwo, String textColorThree,
                             String textOneVal, String textTwoVal, String textThreeVal,
                             String textColorFour, String textColorFive, String textColorSix,
                             String textFourVal, String textFiveVal, String textSixVal) {
        progressBar.setProgress(levelProgress);
        textOne.setTextColor(Color.parseColor(textColorOne));
        textOne.setText(textOneVal);
        textTwo.setTextColor(Color.parseColor(textColorTwo));
        textTwo.setText(textTwoVal);
        textThree.setTextColor(Color.parseColor(textColorThree));
        textThree.setText(textThreeVal);
        textRegister.setTextColor(Color.parseColor(textColorFour));
        textRegister.setText(textFourVal);
        textAddStudent.setTextColor(Color.parseColor(textColorFive));
        textAddStudent.setText(textFiveVal);
        textSendLesson.setTextColor(Color.parseColor(textColorSix));
        textSendLesson.setText(textSixVal);
        textTwo.setVisibility(View.VISIBLE);
        textThree.setVisibility(View.VISIBLE);
        textAddStudent.setVisibility(View.VISIBLE);
        textSendLesson.setVisibility(View.VISIBLE);
    }

    /**
     * Half layout. The bar is at 50, the first two labels of each row are set, and the third label
     * of each row is hidden.
     */
    private void showHalfProgress(String textColorOne, String textColorTwo,
                             String textOneVal, String textTwoVal,
                             String textColorFour, String textColorFive,
                             String textFourVal, String textFiveVal) {
        progressBar.setProgress(50);
        textOne.setTextColor(Color.parseColor(textColorOne));
        textOne.setText(textOneVal);
        textTwo.setTextColor(Color.parseColor(textColorTwo));
        textTwo.setText(textTwoVal);
        textThree.setVisibility(View.GONE);

        textRegister.setTextColor(Color.parseColor(textColorFour));
        textRegister.setText(textFourVal);
        textAddStudent.setTextColor(Color.parseColor(textColorFive));
        textAddStudent.setText(textFiveVal);
        textSendLesson.setVisibility(View.GONE);
    }

    /**
     * Full layout. The bar is at 100 and only the first label of each row stays visible.
     */
    private void showFullProgress(String textColorOne, String textOneVal,
                             String textColorFour, String textFourVal) {
        progressBar.setProgress(100);
        textOne.setTextColor(Color.parseColor(textColorOne));
        textOne.setText(textOneVal);
        textTwo.setVisibility(View.GONE);
        textThree.setVisibility(View.GONE);
        textRegister.setTextColor(Color.parseColor(textColorFour));
        textRegister.setText(textFourVal);
        textAddStudent.setVisibility(View.GONE);
        textSendLesson.setVisibility(View.GONE);
    }

    /**
     * Maps a level to a layout. Levels 0 and 1 use the step layout at 35 and 70 with labels 0 to
     * 2. Level 2 uses the half layout, level 3 the half layout for userType 1 and the full layout
     * otherwise, and level 4 the full layout. The local strings shadow the TextView fields here.
     * Example: a userType 2 user whose server reply is "Level 3" gets 4, which is clamped to 3, so
     * the full layout shows progressTexts[4].
     */
    final void showLevelProgress(int userLevel) {

        String textOne = progressTexts[0];
        String textTwo = progressTexts[1];
        String textThree = progressTexts[2];

        switch (userLevel) {
            case 0:
                showStepProgress(
                        35,
                        "#ffffff", "#585444", "#585444",
                        "١", "٢", "٣",
                        "#ffffff", "#ffffff", "#59ffffff",
                        textOne, textTwo, textThree
                );
                break;
            case 1:
                showStepProgress(
                        70,
                        "#ffffff", "#ffffff", "#585444",
                        "١", "٢", "٣",
                        "#ffffff", "#ffffff", "#ffffff",
                        textOne, textTwo, textThree
                );
                break;
            case 2:
                showHalfProgress(
                    "#FFFFFF", "#585444",
                    getResources().getString(R.string.one_lesson),
                    getResources().getString(R.string.ten_lesson),
                    "#ffffff", "#FFFFFF",
                    progressTexts[3], progressTexts[4]
                );
                break;
            case 3:
                if (user.userType == 1) {
                    showHalfProgress(
                            "#FFFFFF", "#585444",
                            getResources().getString(R.string.ten_lesson),
                            getResources().getString(R.string.fifty_lesson),
                            "#ffffff", "#ffffff",
                            progressTexts[4], progressTexts[5]
                    );
                } else {
                    showFullProgress(
                            "#FFFFFF", getResources().getString(R.string.ten_plus_lesson),
                            "#ffffff", progressTexts[4]
                    );
                }

                break;
            case 4:
                showFullProgress(
                        "#FFFFFF", getResources().getString(R.string.fifty_plus_lesson),
                        "#ffffff", progressTexts[5]
                );

                break;
            // An out-of-range level only resets the bar; the labels keep whatever an earlier call
            // left.
            default:

                progressBar.setProgress(0);
                break;
        }
    }

    @Override
    public void onResume() {
        // Play Services is rechecked on every resume, so the fix dialog and feedback repeat while
        // it stays unavailable. Badge counts are reread from preferences and the provider each
        // time.
        super.onResume();
        //check for play services
        if (!checkPlayServices()) {
            FeedbackSubmitter feedbackSubmitter = new FeedbackSubmitter();
            feedbackSubmitter.submitFeedbackAsync(getApplicationContext(), "TabActivity", "User doesn't have PlayServices");
        }

        //update the counts on tabs
        if (tabLayout != null)
            updateTabBadges(tabLayout);
    }

    /**
     * After five seconds, zeroes the given preference count, refreshes the badge count through
     * BadgeUpdater and zeroes the tab 2 badge. The Handler is built on the calling main thread, so
     * the runnable runs there too.
     */
    private void clearCountLater(final String countKey) {

            final Handler handler = new Handler();
            final int delay = 5000; // milliseconds

            handler.postDelayed(new Runnable() {
                public void run() {
                    preferences.edit().putInt(countKey, 0).apply();
                    BadgeUpdater.updateBadgeCount(
                            getApplicationContext(),
                            user
                    );
                    if (tabLayout != null) {
                        setTabBadge(tabLayout.getTabAt(2), 0);
                    }
                }
            }, delay);
    }

    /**
     * Tab 2 shows connections for tutors and lessons for other users; tab 1 shows the provider's
     * unread one-to-one messages; tab 0 never gets a badge. For example, a student with
     * LESSON_NOTIFICATION_COUNT 2 and no unread messages sees 2 on tab 2 and no badge on tab 1.
     */
    private void updateTabBadges(TabLayout tabs) {

        int connectionBadgeCount = preferences.getInt("CONNECTION_NOTIFICATION_COUNT", 0);
        int lessonBadgeCount = preferences.getInt("LESSON_NOTIFICATION_COUNT", 0);
        int oneToOneUnReadCount = PririlinProviderDao.countUnreadMessages(getApplicationContext(), user.id);
        if (user.isTutor()) {
            setTabBadge(tabs.getTabAt(2), connectionBadgeCount);
            setTabBadge(tabs.getTabAt(1), oneToOneUnReadCount);
        } else {
            setTabBadge(tabs.getTabAt(2), lessonBadgeCount);
            setTabBadge(tabs.getTabAt(1), oneToOneUnReadCount);
        }
    }

    /**
     * The snackbar stays until acted on. Retry shows it again while no network is available;
     * otherwise it starts a mode 1 sync.
     */
    private void showSyncFailedSnackbar() {
        Snackbar.make(findViewById(android.R.id.content),
                getString(R.string.sync_failed),
                Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(getApplicationContext()))
                    showSyncFailedSnackbar();
                else {
                    SyncHelper.startSync(
                            getApplicationContext(),
                            1);
                }
            }
        }).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_tab, menu);
        // The menu is kept for the sync receivers, which skip the spinner while it is still null.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu action opens the drawer from the right edge, the same side onBackPressed
        // checks. Home is consumed without doing anything.
        switch (item.getItemId()) {
            case R.id.action_menu:
                drawerLayout.openDrawer(Gravity.RIGHT);
                break;
            case android.R.id.home:
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each receiver registered in onCreate is unregistered here. Adding a receiver there needs
        // a matching line here, or it stays registered after the activity is destroyed.
        unregisterReceiver(syncStartedReceiver);
        unregisterReceiver(syncFailedReceiver);
        unregisterReceiver(syncFinishedReceiver);
        unregisterReceiver(invalidAuthReceiver);
        unregisterReceiver(chatMessageReceiver);
        unregisterReceiver(connectionUpdateReceiver);
        unregisterReceiver(profileUpdateReceiver);
    }

    /**
     * Returns true only on SUCCESS. On a user-resolvable error, it also shows the Play Services
     * fix dialog with request code 9000 before returning false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 9000).show();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // Every drawer action ends by closing the drawers; for logout, the confirm dialog is shown
        // first and the drawer closes behind it.
        final MyApplication application = (MyApplication) getApplication();
        switch (view.getId()) {
            case R.id.action_my_profile:
                startActivity(new Intent(getApplicationContext(), MyProfileActivity.class));
                break;
            case R.id.action_pririlin:
                startActivity(new Intent(getApplicationContext(), PririlinActivity.class));

                break;
            case R.id.action_my_stats:
                startActivity(new Intent(getApplicationContext(), MyStatsActivity.class));

                break;
            case R.id.action_how_it_works:
                startActivity(new Intent(getApplicationContext(), HowItWorksActivity.class));
                break;
            case R.id.action_about_us:
                startActivity(new Intent(getApplicationContext(), AboutUsActivity.class));
                break;
            case R.id.action_terms:
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra("FILE_NAME", "terms.html");
                startActivity(intent);
                break;
            case R.id.action_logout:
                // One listener serves both buttons; only the positive button logs out, passing
                // false.
                DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            application.logout(TabActivity.this, false);
                        }
                    }
                };
                new AlertDialog.Builder(this).setMessage(application.getString(R.string.prompt_confirm_logout))
                        .setPositiveButton(application.getString(R.string.prompt_yes), logoutListener)
                        .setNegativeButton(application.getString(R.string.prompt_no), logoutListener).show();
                break;
            case R.id.action_invite:
                application.shareApp(analyticsHelper, user);
                break;
        }
        drawerLayout.closeDrawers();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open right drawer; only when the drawer is closed, or missing, does
        // it leave the screen.
        if (drawerLayout == null) {
            super.onBackPressed();
            return;
        }

        boolean drawerOpen = drawerLayout.isDrawerOpen(Gravity.RIGHT);
        if (drawerOpen) {
            drawerLayout.closeDrawers();
        } else
            super.onBackPressed();
    }

    /**
     * A static nested task holds the activity only through a weak reference, so a pending task
     * does not keep it alive. On a background thread, it deletes the current Firebase instance id,
     * logging any IOException and carrying on. It then requests a new id with a success listener
     * scoped to the activity.
     */
    static final class TokenRegistrationTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<TabActivity> activityRef;

        TokenRegistrationTask(TabActivity tabActivity) {
            this.activityRef = new WeakReference<TabActivity>(tabActivity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this.activityRef.get(), new OnSuccessListener<InstanceIdResult>() {
                public final void onSuccess(InstanceIdResult object) {

                }
            });
            return null;
        }
    }

    /**
     * An inner task, so it reads user and writes userLevel on the activity. fetchUserLevel runs
     * off the main thread, and onPostExecute maps the result on the main thread.
     */
    final class UserLevelTask extends AsyncTask<Void, Void, String> {

        protected final String doInBackground(Void[] params) {
            return fetchUserLevel();
        }

        protected final void onPostExecute(String result) {
            // Server strings map to levels: "Registered" is 0, "Added a student" or "Added a
            // tutor" is 1, "Level 1" is 2, "Level 2" is 3 and "Level 3" is 4. Any other string,
            // including the empty result of a failed fetch, leaves userLevel unchanged, so the bar
            // is redrawn at its previous level.
            switch (result) {
                case "Registered":
                    userLevel = 0;
                    break;
                case "Added a student":
                    userLevel = 1;
                    break;
                case "Level 1":
                    userLevel = 2;
                    break;
                case "Level 2":
                    userLevel = 3;
                    break;
                case "Level 3":
                    userLevel = 4;
                    break;
                case "Added a tutor":
                    userLevel = 1;
                    break;
                default:

                    break;
            }
            // userType 2 is capped at level 3 and userType 1 at level 4, keeping each user within
            // the cases showLevelProgress draws for that label set.
            if (user.userType == 2 && userLevel > 3) {
                userLevel = 3;
            } else if (user.userType == 1 && userLevel > 4) {
                userLevel = 4;
            }
            showLevelProgress(userLevel);
        }

        /**
         * Requests server_url followed by "level/" and the user id; for example, id 42 gives the
         * base URL plus "level/42". A "success" value of 1 returns the level field parsed into
         * LevelResponse.
         */
        private String fetchUserLevel() {
            try {
                Context context = getApplicationContext();
                int id = user.id;
                String requestUrl = context.getString(R.string.server_url) + "level/" + id;
                JSONObject levelJson = JsonParser.get(requestUrl);
                if (levelJson == null) {
                    throw new Exception(context.getString(R.string.error_unknown));
                }

                if (levelJson.getString("success") != null) {
                    if (Integer.parseInt(levelJson.getString("success")) == 1) {
                        Gson gson = new Gson();
                        LevelResponse levelResponse = gson
                                .fromJson(levelJson.toString(), LevelResponse.class);

                        return levelResponse.level;
                    } else {
                        // not successful, check for error code
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = gson
                                .fromJson(levelJson.toString(), ErrorResponse.class);
                        // Error code 50 broadcasts invalid authentication through ServerSideApi
                        // before throwing; any other code becomes a generic error.
                        if (errorResponse.error == 50) {
                            ServerSideApi.broadcastInvalidAuthentication(context);
                            throw new AppException();
                        } else {
                            throw new Exception(context.getString(R.string.error_unknown));
                        }
                    }
                } else {
                    throw new Exception(context.getString(R.string.error_unknown));
                }
            } catch (Exception e) {
                // Every failure ends here and is only logged: a null reply, a non-numeric
                // "success", a JSON or Gson exception, or either thrown error. The method then
                // returns the empty string, which onPostExecute ignores.
                e.printStackTrace();
            }

            return "";
        }
    }
}
