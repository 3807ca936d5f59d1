/*
 * Shows the lessons from the content provider in a RecyclerView, newest first by created_at, with
 * a progress bar or a message in place of the list when there are no rows. A CursorLoader on id 0
 * feeds onLoadFinished, which swaps the cursor into the adapter and chooses which of the three
 * views is visible. While the fragment is started, a LessonSyncObserver is registered for pending
 * and active sync changes. When a sync ends, it calls initLoader on id 0 again through
 * LessonSyncRunnable and LessonReloadRunnable, which reach this fragment through the observer's
 * field.
 */
package com.pririlin.fragments.main;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.adapters.LessonListAdapter;
import com.pririlin.content_provider.ProviderUris;
import com.pririlin.data.ProjectionColumns;
import com.pririlin.sync_adapter.SyncHelper;
import com.pririlin.util.NetworkUtils;
import com.pririlin.widgets.DividerItemDecoration;

public final class MyLessonsFragment extends Fragment implements LoaderManager.LoaderCallbacks
{
    private final String logTag = "MyLessFragment";
    // declare all fragment parts
    private TextView errorMessageView;
    private ProgressBar progressBar;

    public static MyLessonsFragment newInstance()
    {
        return new MyLessonsFragment();
    }

    @Nullable
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The views are built before initLoader is called, because onLoadFinished writes to
        // recyclerView, progressBar and errorMessageView and can be called from inside initLoader
        // when loader 0 already has data.
        View view = inflater.inflate(R.layout.fragment_my_lessons, container, false);
        errorMessageView = (TextView) view.findViewById(R.id.errorMessageTextView);

        errorMessageView.setText(getString(R.string.empty_student_list));
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // SRC_IN keeps the spinner's shape and paints it in the action bar color.
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getContext(), R.color.actionbar_background),
                android.graphics.PorterDuff.Mode.SRC_IN);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        // The adapter starts with no cursor, and rows appear only after swapCursor in
        // onLoadFinished.
        lessonAdapter = new LessonListAdapter(getActivity(), null);
        recyclerView.setAdapter(lessonAdapter);

        LoaderManager.getInstance(this).initLoader(0, null, this);
        return view;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The id and args are not used, so every id gets the same query: the full lessons URI,
        // lessonColumns, no selection, and sorted by created_at descending.
        return new CursorLoader(getActivity(), ProviderUris.fullLessonsUri,
                ProjectionColumns.lessonColumns, null, null, "created_at DESC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader loader, Object data)
    {
        Cursor cursor = (Cursor) data;
        // The cursor is swapped in before the empty check, so the adapter also holds an empty
        // result.
        lessonAdapter.swapCursor(cursor);

        // For an empty cursor the list is hidden and the sync state decides what shows: a running
        // sync with no network shows no_connection, a running sync with network shows the spinner,
        // and no sync shows empty_student_list.
        if (cursor.getCount() == 0)
        {
            recyclerView.setVisibility(View.GONE);

            if (SyncHelper.isSyncing(getContext()))
            {
                if (!NetworkUtils.isNetworkAvailable(getContext()))
                {
                    progressBar.setVisibility(View.GONE);
                    errorMessageView.setVisibility(View.VISIBLE);
                    errorMessageView.setText(getString(R.string.no_connection));
                }
                else
                {
                    errorMessageView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                progressBar.setVisibility(View.GONE);
                errorMessageView.setVisibility(View.VISIBLE);
                errorMessageView.setText(getString(R.string.empty_student_list));
            }

            // Returning here skips the code that shows the list.
            return;
        }

        errorMessageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader)
    {
    }

    public MyLessonsFragment()
    {
        // The observer is made in the constructor so that it exists before onStart uses it, and it
        // holds this fragment for the runnables.
        syncObserver = new LessonSyncObserver(this);
    }

    private RecyclerView recyclerView;
    private Object syncHandle;
    private SyncStatusObserver syncObserver;
    private LessonListAdapter lessonAdapter;

    @Override public void onStart()
    {
        super.onStart();
        // A direct call checks the current sync state once at start, before any change is
        // reported; the observer ignores the which value.
        syncObserver.onStatusChanged(0);
        // The returned handle is kept so that onStop can remove this exact registration.
        syncHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, syncObserver);
    }

    @Override public void onStop()
    {
        super.onStop();
        // The handle is cleared after removal, so a later onStop without an onStart in between
        // removes nothing.
        if (syncHandle != null)
        {
            ContentResolver.removeStatusChangeListener(syncHandle);
            syncHandle = null;
        }
    }
}
