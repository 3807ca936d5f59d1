/*
 * Lists the stored chat rooms in a RecyclerView fed by a CursorLoader over the full chat rooms
 * URI, newest sent_at first. When the cursor is empty it shows a spinner, a no-connection message
 * or an empty-list message, depending on whether a sync is active and the network is up. While
 * started it listens for pending and active sync changes through SyncObserver. That observer's
 * SyncCheckTask posts a RestartLoaderTask once no sync is running, which calls initLoader again
 * with id 0. The floating button opens SelectChatUserActivity.
 */
package com.pririlin.fragments;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.activities.SelectChatUserActivity;
import com.pririlin.adapters.ChatRoomsAdapter;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.content_provider.ProviderUris;
import com.pririlin.data.ProjectionColumns;
import com.pririlin.data.model.MyProfile;
import com.pririlin.sync_adapter.SyncHelper;
import com.pririlin.util.NetworkUtils;
import com.pririlin.widgets.DividerItemDecoration;

public final class ChatRoomsListFragment
      extends Fragment
      implements LoaderManager.LoaderCallbacks {

    /**
     * Log tag for the cursor-size message in onLoadFinished.
     */
    private final String tag = "ChatRoomsListFragment";
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView errorText;
    private ChatRoomsAdapter adapter;
    /**
     * Project saved user profile.
     */
    private MyProfile user;
    /**
     * The observer keeps a reference to this fragment. It is registered in onStart() and removed in onStop().
     */
    private SyncStatusObserver syncObserver = new SyncObserver(this);
    /**
     * Handle to a SyncObserver registration.
     */
    private Object statusListenerHandle;
    private FloatingActionButton fab;

    public ChatRoomsListFragment() {
        // Required empty public constructor
    }

    public static ChatRoomsListFragment newInstance() {
        return new ChatRoomsListFragment();
    }

  @Override
    public final View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_messages, container, false);
        // The stored profile is handed to the adapter for rendering rooms.
        user = PririlinProviderDao.getProfile(view.getContext());
        fab = (FloatingActionButton) view.findViewById(R.id.floatingButton);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(),
                        SelectChatUserActivity.class);
                startActivity(intent);
            }
        });

        errorText = (TextView) view.findViewById(R.id.errorMessageTextView);
        // Default empty-list text, which onLoadFinished may swap for the no-connection text and
        // later set back.
        errorText.setText(getString(R.string.empty_messages));

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getContext(),
                        R.color.actionbar_background),
                PorterDuff.Mode.SRC_IN
        );

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        adapter = new ChatRoomsAdapter(getActivity(), user);
        recyclerView.setAdapter(adapter);
        // Loader id 0 is the same id RestartLoaderTask passes, with this fragment as the
        // callbacks.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        return view;
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection or arguments, so no filter is applied, and rows come newest sent_at first.
        return new CursorLoader(getActivity(),
                ProviderUris.fullChatRoomsUri,
                ProjectionColumns.chatJoinColumns, null,
                null, "sent_at DESC");
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        adapter.swapCursor(cursor);
        String chatRoomsSize = "chat room size: " + cursor.getCount();
        Log.d(tag, chatRoomsSize);
        // Empty result: an active sync with no network shows the no-connection text, an active
        // sync with network shows the spinner, and no active sync shows the empty-list text. The
        // button is shown in that last case and whenever rows exist.
        if (cursor.getCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            if (SyncHelper.isSyncActive(getContext())) {
                if (!NetworkUtils.isNetworkAvailable(getContext())) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(getString(R.string.no_connection));
                    progressBar.setVisibility(View.GONE);
                } else {
                    errorText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            } else {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.empty_messages));
                progressBar.setVisibility(View.GONE);
                fab.show();
            }
        } else {
            errorText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            fab.show();
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Watch for sync state changes
        syncObserver.onStatusChanged(0);
        // Both pending and active sync transitions notify the observer.
        final int mask = ContentResolver.SYNC_OBSERVER_TYPE_PENDING |
                ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE;
        statusListenerHandle = ContentResolver.addStatusChangeListener(mask,
                syncObserver);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Stop listening for sync state changes
        if (statusListenerHandle != null) {
            ContentResolver.removeStatusChangeListener(statusListenerHandle);
            statusListenerHandle = null;
        }
    }
  
}
