/*
 * Lists the signed-in user's connections whose status is CONNECTED in a RecyclerView so one can be
 * chosen as a chat partner. The action bar reads "select student" for tutors and "select tutor"
 * otherwise. The list is made visible and given an adapter only when at least one connected user
 * exists. setActionBarTitle is overridden to write into the custom action bar view and align the
 * title to the right.
 */
package com.pririlin.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.adapters.ChatRoomUserAdapter;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.util.ConnectionStatus;
import com.pririlin.widgets.DividerItemDecoration;

import java.util.ArrayList;

public class SelectChatUserActivity extends CommonActivity {

    // ----------------------------------------------------
    // members

    // users adapter
    private ChatRoomUserAdapter chatUserAdapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    // ----------------------------------------------------
    // start

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<User> users;

        // set layout
        setContentView(R.layout.activity_select_chat_user);
        Context context = getApplicationContext();

        // set title according to profile type
        MyProfile profile = PririlinProviderDao.getProfile(context);
        // A tutor chats with students, and any other profile with tutors.
        if (profile.isTutor()) {
            setActionBarTitle(getString(R.string.select_chat_student));
        } else {
            setActionBarTitle(getString(R.string.select_chat_tutor));
        }

        // get users
        users = PririlinProviderDao.getConnectionsByStatus(context, Integer.toString(ConnectionStatus.CONNECTED));

        // prepare recycler view
        recyclerView = (RecyclerView) findViewById( R.id.recyclerView );
        // The layout manager, animator and divider are set up even when no users are found, before
        // the emptiness check.
        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration( new DividerItemDecoration( this ));

        // show the list only if there are users
        if (users == null || users.size() == 0) {
            // With no connected users the list keeps its layout visibility and gets no adapter.
            return;
        }

        // show list
        recyclerView.setVisibility(View.VISIBLE);

        // get adapter
        chatUserAdapter = new ChatRoomUserAdapter(this, users);
        // The adapter gets this activity rather than the application context and the list of
        // connected users.
        recyclerView.setAdapter(chatUserAdapter);
    }

    // ----------------------------------------------------
    // methods

    @Override
    public final void setActionBarTitle(String title) {
        // ignore null titles
        if (title == null) {
            // A null title leaves the current title in place.
            return;
        }

        // reset actionbar title
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar nothing is changed.
        if (actionBar != null) {

            // set text
            View view = actionBar.getCustomView();
            // The action bar must already hold a custom view containing the actionbar_title
            // TextView.
            TextView textView = (TextView) view.findViewById(R.id.actionbar_title);
            textView.setText(title);

            // add alignment
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
            // The cast requires the title's parent to be a RelativeLayout, and the added rule
            // keeps the title against its parent's right edge.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            textView.setLayoutParams(params);
        }
    }

}
