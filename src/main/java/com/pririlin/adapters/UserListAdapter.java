/*
 * Binds a cursor of connections to a RecyclerView as rows showing the user's name and picture.
 * Binding an accepted connection also sends the ON_CONNECTION_UPDATE_RECEIVED broadcast. Each row
 * gets a UserClickListener that, on tap, reads the signed-in profile and opens a lesson or profile
 * screen for that user, chosen by role and connection status.
 */
package com.pririlin.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.activities.student.MyTutorProfileActivity;
import com.pririlin.activities.tutor.MyStudentProfileActivity;
import com.pririlin.activities.tutor.StudentLessonActivity;
import com.pririlin.adapters.base.CursorRecyclerAdapter;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.CursorMapper;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.util.ConnectionStatus;
import com.pririlin.util.ImageLoader;

public final class UserListAdapter extends CursorRecyclerAdapter {

    Activity activity;
    private Context appContext;

    public UserListAdapter(Activity activity) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
    }

    @Override
    public final void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        UserViewHolder holder = (UserViewHolder) viewHolder;

        if (cursor != null) {
            User user = CursorMapper.connectionFromCursor(cursor);

            // Sent each time an accepted row is bound, so binding the same row again, on scroll or
            // with a new cursor, sends it again.
            if (user.connectionStatus == ConnectionStatus.ACCEPTED) {
                // broadcast that a connection update was received
                Intent intent = new Intent("com.pririlin.ON_CONNECTION_UPDATE_RECEIVED");
                appContext.sendBroadcast(intent);
            }

            holder.nameView.setText(user.getFullName());
            // An empty picture string falls back to the default profile image.
            if (user.getPicture().isEmpty()) {
                ImageLoader.loadDefaultProfileImage(appContext, holder.imageView);
            } else {
                ImageLoader.loadProfileImage(appContext, user.getPicture(), holder.imageView);
            }

            // A new listener on every bind holds this row's user, so a reused holder never opens
            // the previous user; the cursor position is stored with it.
            UserClickListener listener = new UserClickListener(user, cursor.getPosition());
            holder.itemView.setOnClickListener(listener);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so RelativeLayout params are set here to give the row full
        // width and the fixed height from recycler_view_item_height.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user, null);
        int rowHeight = (int) appContext.getResources().getDimension(R.dimen.recycler_view_item_height);
        itemView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
        return new UserViewHolder(itemView);
    }

    final class UserViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView nameView;
        public ImageView imageView;


        public UserViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView =  itemView.findViewById(R.id.item_name);
            imageView =  itemView.findViewById(R.id.item_image);
        }
    }

    final class UserClickListener implements View.OnClickListener {

        User user;
        int position;

        UserClickListener(User user, int position) {
            this.user = user;
            this.position = position;
        }

        @Override
        public final void onClick(View v) {
            Context appContext = activity.getApplicationContext();

            Intent intent;
            // The profile is read from the provider on every tap, so a role change is picked up
            // without rebuilding the adapter.
            MyProfile profile = PririlinProviderDao.getProfile(activity.getApplicationContext());

            // Tutors open StudentLessonActivity for accepted students and MyStudentProfileActivity
            // for any other status; everyone else opens MyTutorProfileActivity whatever the
            // status.
            if (profile.isTutor()) {
                if (user.connectionStatus == ConnectionStatus.ACCEPTED) {
                    intent = new Intent(appContext, StudentLessonActivity.class);
                } else {
                    intent = new Intent(appContext, MyStudentProfileActivity.class);
                }

            } else {
                intent = new Intent(appContext, MyTutorProfileActivity.class);
            }

            // The tapped user is passed as the USER extra to whichever screen was chosen.
            intent.putExtra("USER", user);
            activity.startActivity(intent);
        }

    }
}
