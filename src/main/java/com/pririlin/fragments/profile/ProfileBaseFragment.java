/*
 * Shows another user's profile and drives two server workflows for it: the like flag and the
 * connection request. onCreate takes the user from the subclass and the stored own profile, then
 * starts LikedStateTask to sync the like icon. onCreateView fills in the name, location, picture
 * and logo. It then either draws the connection controls at once through initConnectionButton, or
 * first runs LoadProfileTask to fetch the current status. Button clicks start
 * ConnectionActionTask, whose result updates mUser.connectionStatus and redraws the controls.
 * mUser, myProfile and the view fields are shared between the UI thread and the tasks' background
 * methods.
 */
package com.pririlin.fragments.profile;

import android.app.ActionBar;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pririlin.MyApplication;
import com.pririlin.R;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.content_provider.ProviderUris;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.server_side.ServerSideApi;
import com.pririlin.server_side.model.StatusResponse;
import com.pririlin.server_side.net.ErrorResponse;
import com.pririlin.server_side.net.JsonParser;
import com.pririlin.util.AnalyticsHelper;
import com.pririlin.util.AppException;
import com.pririlin.util.ConnectionStatus;
import com.pririlin.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Base fragment showing a user's profile with the like toggle and the connection actions.
 */
public abstract class ProfileBaseFragment extends Fragment {
    private final String TAG = "ProfileBaseFragment";

    private View rootView;
    /**
     * The profile on screen, taken from getUser() in both onCreate and onCreateView. The tasks
     * read its id and write its like, connectionStatus, requesterId and friendId.
     */
    private User mUser;
    /**
     * The signed-in user's stored profile. Its id and apiKey go into every request, and
     * isStudent/isTutor choose the texts and the add endpoint.
     */
    private MyProfile myProfile;
    /**
     * Set when a connection button is clicked. Cleared in onPostExecute while the fragment is
     * added, or in onCancelled.
     */
    private ConnectionActionTask connectionTask;
    private AnalyticsHelper tracker;
    /**
     * Set whenever a profile reload starts. Cleared in the same two places as connectionTask.
     */
    private LoadProfileTask loadTask;

    /**
     * These four controls are looked up only in the else branch of the status check in
     * onCreateView. initConnectionButton dereferences them, so it relies on that branch having
     * run.
     */
    private Button addButton;
    private TextView acceptNewTextView;
    private Button acceptButton;
    private Button rejectButton;
    private ImageView likeImageView;
    private View snackbarPositionView;

    public ProfileBaseFragment() {
        // Required empty public constructor
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUser = getUser();
        myProfile = PririlinProviderDao.getProfile(getActivity());

        // Asks the server whether the own profile likes the shown user. The answer is written to
        // mUser.like and to the heart icon.
        new LikedStateTask(mUser.id, myProfile.apiKey).execute();
    }

    /**
     * The layout must contain every id this class looks up: ic_like_profile, nameTextView,
     * countryTextView, profileImageView and progressBar. It also needs the add, accept and reject
     * controls whenever the connection buttons are drawn.
     */
    protected abstract int getLayoutResId();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(getLayoutResId(), container, false);
        // The user is fetched again, so the views show whatever getUser() returns now. The later
        // tasks work on this object.
        mUser = getUser();
        snackbarPositionView = rootView.findViewById(R.id.snackbarPosition);
        // The subclass gets the inflated root before the base class wires up its own views.
        initViews(rootView);

        // Add the like button corner
        likeImageView = (ImageView) rootView.findViewById(R.id.ic_like_profile);
        // The toggle is optimistic: it flips mUser.like and the icon at once, then sends the new
        // value. The server's answer never reverts it. Only a like (not an unlike) shows the
        // toast.
        likeImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (mUser.like == 1) {
                        mUser.like = 0;
                        likeImageView.setImageResource(R.drawable.ic_unlike);

                    } else {
                        mUser.like = 1;
                        likeImageView.setImageResource(R.drawable.ic_like);
                        Toast.makeText(getActivity(), getResources().getString(R.string.love_with_allah_my_love), Toast.LENGTH_SHORT).show();
                    }
                    // LikeTask reads mUser.like on its worker thread, so it sends the value set
                    // just above.
                    new LikeTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Only the values 1 and 0 pick an icon. Any other value keeps the drawable set in the
        // layout.
        if (mUser.like == 1) {
            likeImageView.setImageResource(R.drawable.ic_like);
        } else if (mUser.like == 0) {
            likeImageView.setImageResource(R.drawable.ic_unlike);
        }

        myProfile = PririlinProviderDao.getProfile(getContext());
        // The tracker is used only when an add-connection request succeeds.
        tracker = new AnalyticsHelper(getActivity().getApplication());

        String name = mUser.getFirstName() + " " + mUser.getLastName();
        TextView nameTextView = (TextView) rootView.findViewById(R.id.nameTextView);
        nameTextView.setText(name);

        // The country may hold two variants separated by ';': the second is the Arabic one
        boolean isArabic = MyApplication.isArabicLocale();
        String country;
        // The country field may carry two names joined by ';'. For example, "Jordan;X" gives "X"
        // under an Arabic locale and "Jordan" otherwise. The -1 limit keeps a trailing empty part,
        // so "Jordan;" gives index 1 = "" instead of failing.
        if (!mUser.country.contains(";")) {
            country = mUser.country;
        } else if (isArabic) {
            country = mUser.country.split(";", -1)[1];
        } else {
            country = mUser.country.split(";")[0];
        }
        // getCityPart picks the city text for the same locale choice.
        String city = mUser.getCityPart(isArabic);
        if (country.isEmpty() && city.isEmpty()) {
            country = "";
        } else if (!city.isEmpty()) {
            country += ", " + city;
        }
        // The text is split on three spaces. If there are exactly two pieces, only the second is
        // kept; for example, "A   B" becomes "B". With any other count the text is unchanged.
        String[] parts = country.split("   ");
        if (parts.length == 2) {
            country = parts[1];
        }

        TextView countryTextView = (TextView) rootView.findViewById(R.id.countryTextView);

        countryTextView.setText(country);
        // The row is hidden when there is nothing to show, so no blank line takes up space.
        if (country.isEmpty()) {
            countryTextView.setVisibility(View.GONE);
        } else {
            countryTextView.setVisibility(View.VISIBLE);
        }

        ImageView pictureImageView = (ImageView) rootView.findViewById(R.id.profileImageView);
        // An empty picture URL falls back to the default avatar instead of loading an empty
        // address.
        if (mUser.getPicture().isEmpty()) {
            ImageLoader.loadDefaultProfileImage(getContext(), pictureImageView);
        } else {
            ImageLoader.loadProfileImage(getContext(), mUser.getPicture(), pictureImageView);
        }

        // The organization logo is shown only to a student viewer, and only when the shown user
        // has a logo. Otherwise the logo layout keeps its layout visibility.
        if (myProfile.isStudent() && !mUser.getOrganizationLogo().isEmpty()) {
            RelativeLayout logoLayout = (RelativeLayout) rootView.findViewById(R.id.organizationLogoLayout);
            logoLayout.setVisibility(View.VISIBLE);

            ImageView logoImageView = (ImageView) rootView.findViewById(R.id.organizationLogoImageView);
            ImageLoader.loadImage(getContext(), mUser.getOrganizationLogo(), logoImageView);
        }

        // When the subclass says the status is already known and it is APPROVED, the connection
        // controls are never looked up or drawn. They keep their layout defaults.
        if (shouldCheckStatus() && mUser.connectionStatus == ConnectionStatus.APPROVED) {

        } else {
            addButton = (Button) rootView.findViewById(R.id.addButton);
            acceptNewTextView = (TextView) rootView.findViewById(R.id.acceptNewTextView);
            acceptButton = (Button) rootView.findViewById(R.id.acceptButton);
            rejectButton = (Button) rootView.findViewById(R.id.rejectButton);

            // When the subclass does not vouch for the status, LoadProfileTask fetches it and
            // draws the buttons on success. Otherwise the status already in mUser is drawn
            // directly.
            if (!shouldCheckStatus()) {
                new StringBuilder("shouldCheckStatus").append(mUser.toString());

                loadTask = new LoadProfileTask();
                loadTask.execute();
            } else {
                initConnectionButton();
            }
        }

        String fullName = mUser.getFullName();

        // update actionBar
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Disable the default and enable the custom
            actionBar.setDisplayShowCustomEnabled(true);
            // Set custom view on action bar
            actionBar.setCustomView(R.layout.actionbar_layout);
            // Customize text view inside custom view
            TextView textView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);

            // The custom action bar title shows getFullName(). This can differ from the
            // first-plus-last name used in nameTextView.
            textView.setText(fullName);
        }
        return rootView;
    }

    /**
     * True means mUser.connectionStatus is already current and can be drawn without a server round
     * trip.
     */
    protected abstract boolean shouldCheckStatus();

    /**
     * Hook for subclasses, called at the end of every initConnectionButton once the controls
     * reflect the status.
     */
    public void onConnectionInitialized() {
        // do nothing..
    }

    /**
     * Callers are onCreateView, LoadProfileTask on success, and ConnectionActionTask after an
     * accept, a reject or a failure. Each call starts by hiding all controls, then shows the set
     * that matches the status and the isSelf() flag. A status that matches no branch leaves
     * everything hidden.
     */
    public final void initConnectionButton() {
        new StringBuilder("initConnectionButton ").append(mUser.toString());
        // Hiding everything first means a redraw after a status change never leaves the previous
        // state's controls visible.
        addButton.setVisibility(View.GONE);

        acceptNewTextView.setVisibility(View.GONE);
        rootView.findViewById(R.id.acceptRejectLayout).setVisibility(View.GONE);

        // The only state with a clickable add button. It also shows whether the other side accepts
        // new connections.
        if (mUser.connectionStatus == ConnectionStatus.NOT_CONNECTED) {
            addButton.setText(getString(R.string.add_connection));
            addButton.setEnabled(true);
            addButton.setVisibility(View.VISIBLE);
            updateAcceptNewText();
            setupActionButton(addButton, 1);

        } else if (mUser.connectionStatus == ConnectionStatus.PENDING && !mUser.isSelf()) {
            addButton.setText(getString(R.string.connection_pending));
            addButton.setEnabled(false);
            addButton.setVisibility(View.VISIBLE);

        } else if ((mUser.connectionStatus == ConnectionStatus.PENDING && mUser.isSelf())
                || (mUser.connectionStatus == ConnectionStatus.REQUEST_RECEIVED)) {
            // For a received request, the shown user is the requester and the own profile is the
            // friend. ConnectionActionTask later sends requesterId as userid. For PENDING with
            // isSelf() true, the ids loaded earlier are kept.
            if ((mUser.connectionStatus == ConnectionStatus.REQUEST_RECEIVED)) {
                mUser.requesterId = mUser.id;
                mUser.friendId = myProfile.id;
            }
            rootView.findViewById(R.id.acceptRejectLayout).setVisibility(View.VISIBLE);
            acceptButton.setVisibility(View.VISIBLE);
            rejectButton.setVisibility(View.VISIBLE);
            // Accept maps to action 2 and reject to action 3. The codes select both the endpoint
            // and the result handling.
            setupActionButton(acceptButton, 2);
            setupActionButton(rejectButton, 3);

        } else if (mUser.connectionStatus == ConnectionStatus.APPROVED) {
            addButton.setText(getString(R.string.connection_approved));
            addButton.setEnabled(false);
            addButton.setVisibility(View.VISIBLE);

        } else if (mUser.connectionStatus == ConnectionStatus.REJECTED && !mUser.isSelf()) {
            addButton.setText(getString(R.string.connection_pending));
            addButton.setEnabled(false);
            addButton.setVisibility(View.VISIBLE);

        } else if (mUser.connectionStatus == ConnectionStatus.REJECTED && mUser.isSelf()) {
            addButton.setText(getString(R.string.connection_rejected));
            addButton.setEnabled(false);
            addButton.setVisibility(View.VISIBLE);
        }

        onConnectionInitialized();
    }

    /**
     * acceptsNew 0 means the other side is closed to new connections; any other value means open.
     * The wording follows the viewer's role: a student viewer reads the tutor phrasing, and anyone
     * else reads the student phrasing.
     */
    private void updateAcceptNewText() {
        if (mUser.acceptsNew == 0) {
            acceptNewTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.doesnt_accept_new_connection_text));
            if (myProfile.isStudent()) {
                acceptNewTextView.setText(getString(R.string.tutor_doesnt_accept_new_connection));
            } else {
                acceptNewTextView.setText(getString(R.string.student_doesnt_accept_new_connection));
            }
        } else {
            acceptNewTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.accept_new_connection_text));
            if (myProfile.isStudent()) {
                acceptNewTextView.setText(getString(R.string.tutor_accept_new_connection));
            } else {
                acceptNewTextView.setText(getString(R.string.student_accept_new_connection));
            }
        }
        acceptNewTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Codes: 1 add, 2 accept, 3 reject. The click hides the pressed controls so they cannot be
     * tapped again while the request runs. Each click replaces connectionTask with a new task.
     */
    private void setupActionButton(Button button, final int action) {
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String endpoint = "";
                if (action == 1) {
                    addButton.setVisibility(View.GONE);
                    // A tutor adds a student through "addstu". Every other viewer adds a tutor
                    // through "addtutor".
                    endpoint = myProfile.isTutor() ? "addstu" : "addtutor";

                } else if (action == 2) {
                    acceptButton.setVisibility(View.GONE);
                    rejectButton.setVisibility(View.GONE);
                    endpoint = "accept";

                } else if (action == 3) {
                    acceptButton.setVisibility(View.GONE);
                    rejectButton.setVisibility(View.GONE);
                    endpoint = "reject";
                }

                connectionTask = new ConnectionActionTask(endpoint, action);
                connectionTask.execute();
            }
        });
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Final, so every profile screen shows the shared common menu.
        inflater.inflate(R.menu.menu_common, menu);
    }

    /**
     * Called from both onCreate and onCreateView. The returned user must have its country, name
     * and picture fields set, because they are read without null checks.
     */
    public abstract User getUser();

    /**
     * Called once per onCreateView, right after inflation and before the base class reads its own
     * views.
     */
    protected abstract void initViews(View rootView);

    /**
     * The parent used for the result snackbars of connection actions.
     */
    protected abstract LinearLayout getSnackbarAnchor();

    public final class LikedStateTask extends AsyncTask<Void, Void, Boolean> {

        int friendId;
        String apiKey;

        public LikedStateTask(int friendId, String apiKey) {
            this.friendId = friendId;
            this.apiKey = apiKey;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return fetchLikedState();
        }

        /**
         * Posts friendid, the own userid, liked=1 and the apikey to the "liked" endpoint. Returns
         * the server's liked flag as a boolean when success is 1. Every other outcome ends in the
         * catch and returns null.
         */
        private Boolean fetchLikedState() {
            try {
                Context context = getActivity();
                int myId = myProfile.id;
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("friendid", Integer.toString(friendId)));
                params.add(new Pair<>("userid", Integer.toString(myId)));
                params.add(new Pair<>("liked", Integer.toString(1)));
                params.add(new Pair<>("apikey", apiKey));
                JSONObject response = JsonParser.postForm(context.getString(R.string.server_url) + "liked", params);
                new StringBuilder("Response: getUserLikedState").append(response.toString());
                if (response == null) {
                    throw new Exception(context.getString(R.string.error_unknown));
                }
                if (response.getString("success") != null) {
                    if (Integer.parseInt(response.getString("success")) == 1) {
                        return response.getInt("liked") == 1;
                    }
                    // error code 50 invalidates the local session
                    if (new Gson().fromJson(response.toString(), ErrorResponse.class).error == 50) {
                        ServerSideApi.broadcastInvalidAuthentication(context);
                        throw new AppException();
                    }
                }
                throw new Exception(context.getString(R.string.error_unknown));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // A null result leaves mUser.like and the icon as they were.
            if (result != null) {
                mUser.like = result ? 1 : 0;
                // The try catches a failure when the view is not yet available, such as when this
                // result arrives before onCreateView has assigned likeImageView.
                try {
                    if (mUser.like == 1) {
                        mUser.like = 1;
                        likeImageView.setImageResource(R.drawable.ic_like);
                    } else {
                        mUser.like = 0;
                        likeImageView.setImageResource(R.drawable.ic_unlike);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A one-way update: the server's answer never changes the UI. Failures are only printed, and
     * mUser.like keeps the toggled value.
     */
    final class LikeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return sendLike();
        }


        /**
         * Sends likeprofile as the current 0 or 1, together with friendid and the apikey, to the
         * "like" endpoint.
         */
        private Void sendLike() {
            try {
                Context context = getActivity();
                int like = mUser.like;
                String apiKey = myProfile.apiKey;
                int friendId = mUser.id;
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("likeprofile", Integer.toString(like)));
                params.add(new Pair<>("friendid", Integer.toString(friendId)));
                params.add(new Pair<>("apikey", apiKey));
                JSONObject response = JsonParser.postForm(context.getString(R.string.server_url) + "like", params);
                new StringBuilder("Response: like = ").append(response.toString());
                if (response == null) {
                    throw new Exception(context.getString(R.string.error_unknown));
                }
                // On success the response is only parsed into a StatusResponse. On a failure code,
                // only error 50 triggers the authentication broadcast; any other code is ignored.
                if (response.getString("success") != null) {
                    if (Integer.parseInt(response.getString("success")) == 1) {
                        StatusResponse likeResponse = new Gson().fromJson(response.toString(), StatusResponse.class);
                        new StringBuilder("Return likeResponse: ").append(likeResponse.toString());
                    } else if (new Gson().fromJson(response.toString(), ErrorResponse.class).error == 50) {
                        ServerSideApi.broadcastInvalidAuthentication(context);
                        throw new AppException();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }

    public final class ConnectionActionTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The endpoint name, appended after "v0/". actionType is the 1–3 code chosen in
         * setupActionButton.
         */
        String action;
        int actionType;
        private ProgressBar progressBar;

        ConnectionActionTask(String action, int actionType) {
            this.action = action;
            this.actionType = actionType;
            // The progress bar is looked up when the task is built on the UI thread, so rootView
            // must already be inflated.
            this.progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return performAction();
        }

        /**
         * Returns true only when the server replies with success equal to 1. Any exception, a
         * missing response or a failure code returns false. Error code 50 also broadcasts invalid
         * authentication first.
         */
        private Boolean performAction() {
            try {
                if (actionType == 1) {//Add
                    Context context = getContext();
                    int myId = myProfile.id;
                    int friendId = mUser.id;
                    String apiKey = myProfile.apiKey;
                    // For example, the endpoint "addstu" gives server_url + "v0/addstu".
                    String url = (context.getString(R.string.server_url) + "v0/").concat(String.valueOf(action));
                    List<Pair<String, String>> params = new ArrayList<>();
                    params.add(new Pair<>("add", ""));
                    params.add(new Pair<>("id", Integer.toString(myId)));
                    params.add(new Pair<>("friendid", Integer.toString(friendId)));
                    params.add(new Pair<>("apikey", apiKey));
                    JSONObject response = JsonParser.postForm(url, params);
                    new StringBuilder("Response: ").append(response.toString());
                    if (response == null) {
                        throw new Exception(context.getString(R.string.error_unknown));
                    }
                    if (response.getString("success") != null) {
                        if (Integer.parseInt(response.getString("success")) == 1) {
                            return true;
                        }
                        if (new Gson().fromJson(response.toString(), ErrorResponse.class).error == 50) {
                            ServerSideApi.broadcastInvalidAuthentication(context);
                            throw new AppException();
                        }
                    }
                    throw new Exception(context.getString(R.string.error_unknown));
                }
                // Codes outside 1–3 return false without sending a request.
                if (actionType != 2 && actionType != 3) {
                    return Boolean.FALSE;
                }
                //Accept/Reject
                Context context = getContext();
                int requesterId = mUser.requesterId;
                int myId = myProfile.id;
                String apiKey = myProfile.apiKey;
                String url = (context.getString(R.string.server_url) + "v0/").concat(String.valueOf(action));
                List<Pair<String, String>> params = new ArrayList<>();
                // The first parameter is named after the endpoint itself ("accept" or "reject")
                // and has an empty value. The requester goes in as userid and the own id as
                // friendid.
                params.add(new Pair<>(action, ""));
                params.add(new Pair<>("userid", Integer.toString(requesterId)));
                params.add(new Pair<>("friendid", Integer.toString(myId)));
                params.add(new Pair<>("apikey", apiKey));
                JSONObject response = JsonParser.postForm(url, params);
                new StringBuilder("Response: ").append(response.toString());
                if (response == null) {
                    throw new Exception(context.getString(R.string.error_unknown));
                }
                if (response.getString("success") != null) {
                    if (Integer.parseInt(response.getString("success")) == 1) {
                        return true;
                    }
                    if (new Gson().fromJson(response.toString(), ErrorResponse.class).error == 50) {
                        ServerSideApi.broadcastInvalidAuthentication(context);
                        throw new AppException();
                    }
                }
                throw new Exception(context.getString(R.string.error_unknown));
            } catch (Exception e) {
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // If the fragment is detached, nothing is touched, and connectionTask is not cleared.
            if (isAdded()) {
                connectionTask = null;
                // After an add, the spinner stays up because LoadProfileTask reuses the same
                // progressBar. That task hides the spinner when the reload finishes.
                if (actionType != 1) {//Clear add case, as we need it for Accept/Reject cases only..
                    progressBar.setVisibility(View.GONE);
                }

                if (result) {
                    if (actionType == 1) {//Add
                        // A successful add shows a snackbar and logs the analytics event. It then
                        // reloads the profile, because the new status and requester ids come only
                        // from the server.
                        Snackbar.make(getSnackbarAnchor(), getString(R.string.connection_added), Snackbar.LENGTH_LONG).show();
                        tracker.sendEvent(getContext(), myProfile, getString(R.string.google_analytics_add_connection));

                        // fetch updated getprofile
                        loadTask = new LoadProfileTask();
                        loadTask.execute();

                    } else if (actionType == 2) {//Accept
                        // An accept marks the connection approved locally, stores it through the
                        // provider, and redraws the approved label.
                        mUser.connectionStatus = ConnectionStatus.APPROVED;
                        PririlinProviderDao.updateConnection(getContext(), myProfile, mUser);
                        initConnectionButton();

                    } else if (actionType == 3) {//Reject
                        Context context = getContext();
                        // The local connection row, keyed by the shown user's id, is deleted only
                        // when myProfile is the current profile. The status becomes REJECTED
                        // either way, so the redraw shows the rejected or the pending label
                        // depending on isSelf().
                        if (PririlinProviderDao.isCurrentProfile(context, myProfile)) {
                            String[] selectionArgs = {Integer.toString(mUser.id)};
                            context.getContentResolver().delete(ProviderUris.connectionsUri, "_id=?", selectionArgs);
                        }
                        mUser.connectionStatus = ConnectionStatus.REJECTED;
                        initConnectionButton();
                    }
                } else {
                    // On failure, redrawing restores the controls that the click had hidden, so
                    // the user can retry.
                    Snackbar.make(getSnackbarAnchor(), getString(R.string.error_unknown), Snackbar.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                    initConnectionButton();
                }
            }
        }

        @Override
        protected void onCancelled() {
            connectionTask = null;
        }
    }

    /**
     * Fetches the shown user's profile as the own account sees it. Only the connection fields are
     * merged into mUser.
     */
    public final class LoadProfileTask extends AsyncTask<Void, Void, User> {
        private ProgressBar progressBar;

        /**
         * Tints the spinner white. Like ConnectionActionTask, the task must be built on the UI
         * thread after rootView exists.
         */
        public LoadProfileTask() {
            this.progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

            progressBar.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(getContext(), R.color.white),
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected User doInBackground(Void... params) {
            return loadProfile();
        }

        /**
         * Posts the own id, friendid and apikey to v0/getprofile. On success 1 it returns the
         * "user" object parsed by Gson; every other outcome returns null.
         */
        private User loadProfile() {
            try {
                Context context = getContext();
                int myId = myProfile.id;
                int friendId = mUser.id;
                String apiKey = myProfile.apiKey;
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("getprofile", ""));
                params.add(new Pair<>("id", Integer.toString(myId)));
                params.add(new Pair<>("friendid", Integer.toString(friendId)));
                params.add(new Pair<>("apikey", apiKey));
                JSONObject response = JsonParser.postForm(context.getString(R.string.server_url) + "v0/getprofile", params);
                new StringBuilder("Response: ").append(response.toString());
                if (response == null) {
                    throw new Exception(context.getString(R.string.error_unknown));
                }
                if (response.getString("success") != null) {
                    if (Integer.parseInt(response.getString("success")) == 1) {
                        String userJson = response.getJSONObject("user").toString();
                        User user = new Gson().fromJson(userJson, User.class);
                        new StringBuilder("Return user: ").append(user.toString());
                        return user;
                    }
                    if (new Gson().fromJson(response.toString(), ErrorResponse.class).error == 50) {
                        ServerSideApi.broadcastInvalidAuthentication(context);
                        throw new AppException();
                    }
                }
                throw new Exception(context.getString(R.string.error_unknown));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final User result) {
            if (isAdded()) {
                loadTask = null;
                progressBar.setVisibility(View.GONE);

                // A null result skips initConnectionButton. The controls then stay as they were
                // before the reload, or as the layout set them on the first load.
                if (result != null) {
                    // Copying only these three fields keeps the rest of the getUser() data, such
                    // as name, picture and like, as it was shown.
                    mUser.requesterId = result.requesterId;
                    mUser.friendId = result.friendId;
                    mUser.connectionStatus = result.connectionStatus;
                    initConnectionButton();
                }
            }
        }

        @Override
        protected void onCancelled() {
            loadTask = null;
        }
    }
}
