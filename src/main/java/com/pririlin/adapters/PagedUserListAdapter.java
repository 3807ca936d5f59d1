/*
 * Adapts a shared list of User objects to a RecyclerView in which a trailing entry of type 2
 * stands for a loading indicator. setLoadingMore adds or removes that entry and redraws
 * everything. onCreateViewHolder inflates the user or progress layout by type with a fixed row
 * height, and onBindViewHolder fills the name, city and photo for user rows only. A tap opens
 * UserPagerActivity with the whole list and the tapped position, and bindItemClick is the hook
 * subclasses change. The constructor stores the caller's list itself, so callers that change it
 * must notify the adapter.
 */
package com.pririlin.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririlin.MyApplication;
import com.pririlin.R;
import com.pririlin.activities.UserPagerActivity;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.util.ImageLoader;

import java.util.ArrayList;

/**
 * Lists users; each row's view type is User.type, 1 for a user row and 2 for the progress row at
 * the end.
 */
public class PagedUserListAdapter extends RecyclerView.Adapter {
    /**
     * List of items to display.
     */
    public ArrayList<User> users;
    private MyProfile prefs;
    Activity activity;
    private Context context;

    /**
     * Constructor
     * <p/>
     * @param activity Used to start the user pager.
     * @param context Used for resources and image loading.
     * @param users A list of data items to display.
     */
    public PagedUserListAdapter(Activity activity, Context context, ArrayList<User> users) {
        this.activity = activity;
        this.context = context;
        prefs = PririlinProviderDao.getProfile(context);
        this.users = users;
    }

    @Override
    public int getItemCount() {
        // The progress entry is counted too, so while loading there is one row more than there are
        // users.
        return users.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = null;
        switch (viewType) {
            case 1:
                // Inflated with no parent, so the layout params are set below, with a fixed height
                // from recycler_view_item_height.
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_user, null);
                break;
            case 2:
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_user_progress_bar, null);
                break;
        }

        // getDimension returns pixels as a float, and the cast truncates it, so 72.6 px becomes
        // 72.
        int height = (int) context.getResources().getDimension(R.dimen.recycler_view_item_height);
        itemView.setLayoutParams( new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
        // Both row types share UserViewHolder. Progress rows never reach the field binding in
        // onBindViewHolder.
        return new UserViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        // Each User's own type field picks the layout, so every entry must hold 1 or 2.
        return users.get(position).type;
    }

    public final class UserViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public TextView nameText;
        public TextView cityText;
        public ImageView photo;

        public UserViewHolder (View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.nameText = (TextView) itemView.findViewById(R.id.item_name);
            this.cityText = (TextView) itemView.findViewById(R.id.item_city);
            this.photo = (ImageView) itemView.findViewById(R.id.item_image);
        }
    }

    /**
     * Adds or removes the progress item (type 2) at the end of the list.
     * @param isLoading If we're loading more a progress item is added, otherwise it is removed.
     */
    public void setLoadingMore(boolean isLoading) {
        // Only the last entry is checked. Loading appends User((byte) 0) unless that entry is
        // already type 2; not loading removes it only when it is type 2. A null last entry returns
        // without notifying.
        int position = users.size() - 1;
        User userProgress = users.get(position);
        if (null == userProgress) {
            return;
        }

        if (isLoading) {
            if (userProgress.type != 2) {
                User user = new User((byte) 0);
                users.add(user);
            }
        } else {
            if (userProgress.type == 2) {
                users.remove(userProgress);
            }
        }

        // A full notifyDataSetChanged rebinds every row rather than only the changed end, so
        // visible user rows are bound again.
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        UserViewHolder holder = (UserViewHolder) viewHolder;

        // Get the data item for this position
        final User user = users.get(position);
        // Progress rows have no data to bind and get no click listener.
        if (user.type == 2) {
            return;
        }

        holder.nameText.setText(user.getFullName());
        // The city text is chosen with MyApplication.isArabicLocale() as its flag, so it follows
        // the app's current locale.
        holder.cityText.setText(user.getCityPart(MyApplication.isArabicLocale()));

        // An empty picture string loads the default profile image.
        if (user.getPicture().isEmpty()) {
            ImageLoader.loadDefaultProfileImage(context, holder.photo);
        }
        else {
            ImageLoader.loadProfileImage(context, user.getPicture(), holder.photo);
        }

        // The listener is set on every bind and replaces the one left by the row's previous user,
        // so a recycled row opens the right position.
        bindItemClick(holder, user, position);
    }

    /**
     * Subclasses override this to change what a tap on a row does.
     */
    public void bindItemClick(final UserViewHolder holder, final User user, final int position) {

        UserPagerClickListener listener = new UserPagerClickListener(user, position);
        holder.itemView.setOnClickListener(listener);
    }

    final class UserPagerClickListener implements  View.OnClickListener {
        User user; int position;

        UserPagerClickListener(User user, int position) {
            this.user = user;
            this.position = position;
        }
        /**
         * Opens UserPagerActivity at the tapped position with the whole list. The list goes in as
         * a Serializable ArrayList, so User must be serializable.
         */
        @Override
        public void onClick(View v) {
            // The intent uses the application context, but it is started from the activity, so the
            // pager opens in this activity's task.
            Intent intent = new Intent(activity.getApplicationContext(), UserPagerActivity.class);

            intent.putExtra("PAGER_INITIAL_POSITION", position);
            // The current list is sent, including the progress entry if one is present. Tapping
            // the third row of five sends all five, with PAGER_INITIAL_POSITION 2.
            intent.putExtra("USER_LIST", users);
            activity.startActivity(intent);
        }
    }
}
