/*
 * Shows the user's news feed list with a header holding their point total, and sends likes on feed
 * items to the server. onCreate loads the profile and starts the feed and points background tasks
 * before any view exists; each task's onPostExecute checks isAdded before touching views, and
 * swipe-to-refresh starts a fresh feed task. The point total lives in the points field and in
 * shared preferences under "user points total", so onStart can show the last saved value before
 * the server answers. The adapter reports likes through onLikeChanged and bound positions through
 * onPositionBound, which together with the scroll listener hide and show the header.
 */
package com.pririlin.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pririlin.R;
import com.pririlin.adapters.FeedAdapter;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.IntPair;
import com.pririlin.data.model.LessonInfo;
import com.pririlin.data.model.MyProfile;
import com.pririlin.server_side.ServerSideApi;
import com.pririlin.server_side.model.NewsfeedResponse;
import com.pririlin.server_side.model.PointsResponse;
import com.pririlin.server_side.net.ErrorResponse;
import com.pririlin.server_side.net.JsonParser;
import com.pririlin.util.AppException;
import com.pririlin.widgets.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Display list of news feeds.
 *
 * Use the
 * {@link com.pririlin.fragments.NewFeedsFragment#newInstance} factory method to create an instance of
 * this fragment.
 */
public final class NewFeedsFragment extends Fragment implements FeedAdapter.OnLikeChangedListener, FeedAdapter.OnFeedPositionListener {

    /**
     * Used only by onPositionBound to decide which bound positions leave the header visible.
     */
    private final int pageSize = 4;
    private FeedAdapter adapter;
    private RecyclerView feedsRecycler;
    private LinearLayoutManager layoutManager;
    private RelativeLayout headerLayout;
    private SwipeRefreshLayout refreshLayout;
    private TextView pointsText;
    /**
     * Cached point total; zero also means "not loaded yet" to NewsFeedsTask, which refetches
     * points while it stays zero.
     */
    private int points = 0;
    private MyProfile user;
    /**
     * Shared with the adapter; the feed task replaces this reference with a new list rather than
     * filling it.
     */
    private ArrayList<LessonInfo> feeds;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment NewFeedsFragment.
     */
    public static NewFeedsFragment newInstance() {
        return new NewFeedsFragment();
    }


    public NewFeedsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The profile supplies the api key and user id that the background tasks read, so it must
        // be loaded before they start.
        user = PririlinProviderDao.getProfile(getActivity());
        feeds = new ArrayList<>();
        // Both fetches start here, once per fragment instance, not per view, so a recreated view
        // does not refetch.
        NewsFeedsTask newsFeeds = new NewsFeedsTask();
        newsFeeds.execute();
        UserPointsTask pointsTask = new UserPointsTask();
        pointsTask.execute();

    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_new_feeds, container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        // Each pull starts a new feed task; its onPostExecute turns the spinner off whether or not
        // the fetch succeeded.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                NewsFeedsTask newsFeeds = new NewsFeedsTask();
                newsFeeds.execute();
            }
        });
        headerLayout = (RelativeLayout) rootView.findViewById(R.id.rel_header);
        pointsText = (TextView) rootView.findViewById(R.id.text_my_points);

        ImageView dialogPoint = (ImageView) rootView.findViewById(R.id.image_dialog_point);
        dialogPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown with an empty tag through the activity's support fragment
                // manager.
                DialogFragment newFragment = new EmailDialogFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                // Display the dialog fragment.
                newFragment.show(transaction, "");
            }
        });

        feedsRecycler = (RecyclerView) rootView.findViewById(R.id.new_feeds_recycleView);
        if (getActivity() != null) {
            layoutManager = new LinearLayoutManager(getActivity());
        }
        feedsRecycler.setLayoutManager(layoutManager);
        feedsRecycler.setItemAnimator(new DefaultItemAnimator());
        feedsRecycler.addItemDecoration(new DividerItemDecoration(getActivity()));

        // An adapter kept from an earlier view is reused, so a recreated view shows the last
        // loaded feeds.
        if (adapter == null && getActivity() != null) {
            adapter = new FeedAdapter(getActivity(), feeds, this, this);
        }
        feedsRecycler.setAdapter(adapter);


        feedsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Reaching the top of the list brings back the header that onPositionBound may
                // have hidden.
                if (layoutManager.findFirstVisibleItemPosition() == 0) {
                    showHeader();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onLikeChanged(boolean like, int lessonId, int werdType) {
        // Each like or unlike starts its own task; nothing stops two tasks for the same lesson
        // from running at once.
        LikeFeedTask likeFeedTask = new LikeFeedTask(like, lessonId, werdType);
        likeFeedTask.execute();
    }

    /**
     * Does nothing without a context and swallows any error. The file is "app.pririlin" with mode 0
     * (private), and commit writes synchronously on the calling thread.
     */
    private void saveIntPreference(String key, int value) {
        try {
            if (getActivity() != null) {
                SharedPreferences.Editor prefs = getActivity().getSharedPreferences("app.pririlin", 0).edit();
                prefs.putInt(key, value);
                prefs.commit();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Returns 0 when there is no activity, on any error, or when the key is missing, so these
     * cases look the same to callers.
     */
    private int getIntPreference(String key) {
        int preference = 0;
        try {
            if (getActivity() != null) {
                preference = getActivity().getSharedPreferences("app.pririlin", 0).getInt(key, 0);
            }
        } catch (Exception e) {
        }
        return preference;
    }


    /**
     * show points header if it is hidden
     */
    private void showHeader() {

        // Only a header that is GONE is shown and faded in with the alpha_long animation; an
        // already visible header is left alone, so repeated calls do not restart the animation.
        if (headerLayout != null && headerLayout.getVisibility() == View.GONE) {
            headerLayout.setVisibility(View.VISIBLE);
            if (getActivity() != null) {
                final Animation alfaLong = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_long);
                headerLayout.startAnimation(alfaLong);
            }
        }
    }

    @Override
    public void onPositionBound(int position) {
        // Binding any position other than 0 or pageSize - 1 hides the header; with pageSize 4,
        // binding position 2 hides it while positions 0 and 3 do not.
        if (position != 0 && position != pageSize - 1 && headerLayout.getVisibility() == View.VISIBLE) {
            headerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows the saved total before the server replies; with nothing saved this reads 0.
        points = getIntPreference("user points total");
        pointsText.setText(getResources().getString(R.string.my_points) + " : " + points);
    }

    public final class NewsFeedsTask extends AsyncTask<Void, Void, ArrayList<LessonInfo>> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<LessonInfo> doInBackground(Void... params) {
            return fetchNewsFeeds();
        }

        @Override
        protected void onPostExecute(ArrayList<LessonInfo> result) {

            // Results arriving after the fragment is detached are dropped, since views and
            // resources may no longer be usable.
            if (isAdded()) {
                // A null or empty result keeps the current list; only a non-empty one replaces
                // feeds and gets a new adapter.
                if (result != null && result.size() != 0) {
                    feeds = result;
                    if (getActivity() != null) {
                        adapter = new FeedAdapter(getActivity(), feeds, NewFeedsFragment.this, NewFeedsFragment.this);
                        feedsRecycler.setAdapter(adapter);
                    }

                }
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                // A total still at zero, whether the earlier fetch failed or the user really has
                // none, triggers another points fetch after every feed load.
                if (points == 0) {
                    UserPointsTask pointsTask = new UserPointsTask();
                    pointsTask.execute();
                }
            }

        }


        private ArrayList<LessonInfo> fetchNewsFeeds() {
            try {
                Context ctx = getActivity();
                String apiKey = user.apiKey;
                List<Pair<String, String>> params = new ArrayList<>();
                // The form posts newsfeed=1 and the user's api key to the "newsfeed" endpoint.
                params.add(new Pair<>("newsfeed", Integer.toString(1)));
                params.add(new Pair<>("apikey", apiKey));
                final JSONObject jsonResponse = JsonParser.postForm(ctx.getString(R.string.server_url) + "newsfeed", params);
                new StringBuilder("Response: getNewFeeds ").append(jsonResponse.toString());

                if (jsonResponse == null) {
                    throw new Exception(ctx.getString(R.string.error_unknown));
                }
                // A success value of 1 is mapped by Gson onto NewsfeedResponse; any other value is
                // read as an ErrorResponse, where error 50 broadcasts invalid authentication
                // before failing.
                if (jsonResponse.getString("success") != null) {
                    if (Integer.parseInt(jsonResponse.getString("success")) == 1) {
                        final Gson gson = new Gson();
                        final NewsfeedResponse feedResponse =
                                gson.fromJson(jsonResponse.toString(), NewsfeedResponse.class);
                        final ArrayList<LessonInfo> feeds = feedResponse.newsfeed;
                        return feeds;
                    }
                    int error = new Gson().fromJson(jsonResponse.toString(), ErrorResponse.class).error;

                    if (error == 50) {
                        ServerSideApi.broadcastInvalidAuthentication(ctx);
                        throw new AppException();
                    }
                }
                // Every path that is not a success ends in an exception caught below, so the
                // method returns null without logging.
                throw new Exception(ctx.getString(R.string.error_unknown));

            } catch (Exception e) {
            }
            return null;
        }
    }

    public final class UserPointsTask extends AsyncTask<Void, Void, Integer> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return fetchUserPoints();
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (isAdded()) {
                // A failed fetch returns null and leaves the stored total and the header as they
                // are.
                if (result != null) {
                    saveIntPreference("user points total", result);
                    points = result;
                    if (getActivity() != null) {
                        pointsText.setText(getResources().getString
                                (R.string.my_points) + " : " + result);
                    }
                    showHeader();
                }

            }

        }


        /**
         * Returns null on any failure, including error 50 after the invalid-authentication broadcast.
         */
        private Integer fetchUserPoints() {
            try {
                Context ctx = getActivity();
                // The user id is appended to the "newfeedpoints/" path and fetched with a GET, not
                // a form post.
                String url = (ctx.getString(R.string.server_url) + "newfeedpoints/").concat(String.valueOf(user.id));
                final JSONObject jsonResponse = JsonParser.get(url);
                new StringBuilder("Response: getUserPoints ").append(jsonResponse.toString());

                if (jsonResponse == null) {
                    throw new Exception(ctx.getString(R.string.error_unknown));
                }
                if (jsonResponse.getString("success") != null) {
                    if (Integer.parseInt(jsonResponse.getString("success")) == 1) {
                        final Gson gson = new Gson();
                        final PointsResponse pointsResponse =
                                gson.fromJson(jsonResponse.toString(), PointsResponse.class);
                        // The points value is narrowed to int with a cast.
                        return (int) pointsResponse.points;
                    }
                    int error = new Gson().fromJson(jsonResponse.toString(), ErrorResponse.class).error;

                    if (error == 50) {
                        ServerSideApi.broadcastInvalidAuthentication(ctx);
                        throw new AppException();
                    }
                }
                throw new Exception(ctx.getString(R.string.error_unknown));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public final class LikeFeedTask extends AsyncTask<Void, Void, IntPair> {
        /**
         * Fields hold the like state, lesson id and werd type given to the constructor and sent by
         * sendLike.
         */
        boolean likeNews = false;
        int lessonId, werdType;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        public LikeFeedTask(boolean likeNews, int lessonId, int werdType) {
            this.likeNews = likeNews;
            this.lessonId = lessonId;
            this.werdType = werdType;
        }

        @Override
        protected IntPair doInBackground(Void... params) {
            return sendLike();
        }

        @Override
        protected void onPostExecute(IntPair result) {

            if (isAdded() && result != null) {
                // The server's total replaces the cached value; result.first is the number of
                // points just earned.
                points = result.second;

                if (likeNews) {
                    String pointsPower = "";
                    // The label is chosen by points earned: 1 or less, or no activity, gives
                    // one_point; 2 gives two_points; 3 to 10 give points; more than 10 falls back
                    // to one_point. For example, 5 earned shows the reply text, "5", then the
                    // points label.
                    if (result.first <= 1 || getActivity() == null) {
                        pointsPower = getResources().getString(R.string.one_point);
                    } else if (result.first <= 2 && getActivity() != null) {
                        pointsPower = getResources().getString(R.string.two_points);
                    } else if (result.first <= 10 && getActivity() != null) {
                        pointsPower = getResources().getString(R.string.points);

                    } else {
                        pointsPower = getResources().getString(R.string.one_point);
                    }
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getResources().getString
                                (R.string.reply_when_like_feeds) + " " + result.first + " " +
                                pointsPower, Toast.LENGTH_SHORT).show();
                    }
                    showHeader();
                }

                if (getActivity() != null) {
                    // A zero total shows the label alone, without " : 0".
                    if (points == 0) {
                        pointsText.setText(getResources().getString
                                (R.string.my_points));
                    } else {
                        pointsText.setText(getResources().getString
                                (R.string.my_points) + " : " + points);
                    }
                }

                // Saved on every like or unlike so onStart shows the new total later.
                saveIntPreference("user points total", points);
            }

        }


        private IntPair sendLike() {
            try {
                Context ctx = getActivity();
                String apiKey = user.apiKey;
                List<Pair<String, String>> params = new ArrayList<>();
                // Like is sent as 1 and unlike as 0, along with lesson id, werd type and api key.
                params.add(new Pair<>("likenewsfeed", Integer.toString(likeNews ? 1 : 0)));
                params.add(new Pair<>("lessonid", Integer.toString(lessonId)));
                params.add(new Pair<>("werdtype", Integer.toString(werdType)));
                params.add(new Pair<>("apikey", apiKey));
                final JSONObject jsonResponse = JsonParser.postForm(ctx.getString(R.string.server_url) + "likenewsfeed", params);
                new StringBuilder("Response: LikeNewFeeds ").append(jsonResponse.toString());

                if (jsonResponse == null) {
                    throw new Exception(ctx.getString(R.string.error_unknown));
                }
                if (jsonResponse.getString("success") != null) {
                    if (Integer.parseInt(jsonResponse.getString("success")) == 1) {
                        // New points may come back fractional and are rounded, so 1.5 becomes 2;
                        // the total is read as an int, and the pair holds earned points first and
                        // total second.
                        int newPoints = (int) Math.round(jsonResponse.getDouble("newpoints"));
                        int totalPoints = jsonResponse.getInt("totalpoints");

                        return new IntPair(newPoints, totalPoints);
                    }
                    int error = new Gson().fromJson(jsonResponse.toString(), ErrorResponse.class).error;

                    if (error == 50) {
                        ServerSideApi.broadcastInvalidAuthentication(ctx);
                        throw new AppException();
                    }
                }
                // Non-success responses and error 50 alike end in the catch below, which logs the
                // stack trace and returns null, so onPostExecute then does nothing.
                throw new Exception(ctx.getString(R.string.error_unknown));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
