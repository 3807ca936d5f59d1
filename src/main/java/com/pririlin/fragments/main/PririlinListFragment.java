/*
 * Lists suras built from lesson rows, and shows a total that counts the entries in every list of
 * the grouped result. A CursorLoader on id 0 selects the lessons whose from_surah2 is above 0,
 * ordered by from_surah2. onLoadFinished gives the cursor to a GroupLoadTask, and that task's
 * onPostExecute turns the resulting map of integer keys to integer lists into the adapter's
 * SuraAyahs list. A tap on the main layout, or through the listener passed to the adapter, flips
 * showAll. showAll decides what buildSuraList includes and whether an empty cursor shows the empty
 * state. While the fragment is started, a PririlinSyncObserver calls initLoader again after a sync
 * ends, but only when showAll is false.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririlin.R;
import com.pririlin.adapters.WerdProgressAdapter;
import com.pririlin.content_provider.ProviderUris;
import com.pririlin.data.ProjectionColumns;
import com.pririlin.data.model.SuraAyahs;
import com.pririlin.sync_adapter.SyncHelper;
import com.pririlin.tasks.SuraListTask;
import com.pririlin.util.NetworkUtils;
import com.pririlin.widgets.DividerItemDecoration;
import com.pririlin.widgets.RecyclerViewFastScroller;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public final class PririlinListFragment extends Fragment implements LoaderManager.LoaderCallbacks
{
    private final String logTag = "PririlinFragment";
    private TextView totalHifzView;
    private TextView errorMessageView;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private WerdProgressAdapter adapter;

    public static PririlinListFragment newInstance()
    {
        return new PririlinListFragment();
    }

    @Nullable
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.pririlin_layout, container, false);
        errorMessageView = (TextView) view.findViewById(R.id.errorMessageTextView);
        totalHifzView = (TextView) view.findViewById(R.id.text_total_hifz);

        // This is the starting text; onLoadFinished sets the message again every time it shows
        // one.
        errorMessageView.setText(getString(R.string.empty_tutor_list));
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getContext(), R.color.actionbar_background),
                android.graphics.PorterDuff.Mode.SRC_IN);

        this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // fast_scroller
        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) view.findViewById(R.id.fast_scroller);
        // The fast scroller is linked to the list before initialize is called.
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.initialize();

        // setAnimation
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // setItemDecoration
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        // One listener goes to the adapter and a second does the same on the main layout, so both
        // paths run toggleShowAll.
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                toggleShowAll();
            }
        };

        List<SuraAyahs> suraList = new ArrayList<>();
        // The adapter starts with an empty list and is not attached to recyclerView here;
        // onPostExecute replaces its werds and attaches it, so the list has no adapter until the
        // first result.
        adapter = new WerdProgressAdapter(getActivity(), suraList, listener);
        parentLayout = (RelativeLayout) view.findViewById(R.id.parentLayout);

        RelativeLayout mainLayout = (RelativeLayout) view.findViewById(R.id.mainLayout);
        mainLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                toggleShowAll();
            }
        });

        LoaderManager.getInstance(this).initLoader(0, null, this);
        return view;
    }

    /**
     * Flips showAll, shows a toast naming the new mode, and calls initLoader on id 0 again. The
     * existing loader is reused, and the query does not depend on showAll, so the new mode only
     * takes effect where onLoadFinished and onPostExecute read showAll.
     */
    private void toggleShowAll()
    {
        showAll = !showAll;
        if (showAll)
        {
            Toast.makeText(getContext(), getString(R.string.show_all_sura), Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(getContext(), getString(R.string.show_only_memorized_sura), Toast.LENGTH_LONG).show();
        }

        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @NonNull
    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The single argument "0" is bound to from_surah2>?, so rows with from_surah2 at 0 or
        // below are left out, and the rows come sorted ascending by from_surah2.
        String[] selectionArgs = new String[] { "0" };
        return new CursorLoader(getActivity(), ProviderUris.fullLessonsUri, ProjectionColumns.werd2Columns, "from_surah2>?", selectionArgs,
                "from_surah2");
    }

    private GroupLoadTask loadTask;

    @Override public void onLoadFinished(@NonNull Loader loader, Object data)
    {
        Cursor cursor = (Cursor) data;
        // Stops any task still running from an earlier cursor before a new one is started.
        if (loadTask != null) loadTask.cancel(true);

        // nothing to show while only memorized suras are listed
        if (cursor.getCount() == 0 && !showAll)
        {
            // This branch needs both an empty cursor and showAll false; with showAll true, an
            // empty cursor still goes through GroupLoadTask.
            parentLayout.setVisibility(View.GONE);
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
                errorMessageView.setText(getString(R.string.empty_tutor_list));
            }
            return;
        }

        errorMessageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        parentLayout.setVisibility(View.VISIBLE);

        // A new task is made for each cursor because each task takes its cursor in the
        // constructor.
        loadTask = new GroupLoadTask(cursor);
        loadTask.execute();
    }

    @Override public void onLoaderReset(@NonNull Loader loader)
    {

    }

    public class GroupLoadTask extends SuraListTask
    {
        public GroupLoadTask(Cursor cursor)
        {
            super(cursor);
        }

        /**
         * Calls super.onPostExecute on the result before the list is built, then applies the list
         * and the total to the views.
         */
        @Override protected void onPostExecute(Object result)
        {
            LinkedHashMap<Integer, List<Integer>> data = (LinkedHashMap<Integer, List<Integer>>) result;
            super.onPostExecute(data);
            List<SuraAyahs> suraList = buildSuraList(data, showAll);
            // set total hifz memorized
            long total = 0;
            Set<Integer> keys = data.keySet();
            // For example, a map {1:[1,2,3], 2:[5]} gives a total of 4, the sum of the list sizes.
            for (int i : keys)
            {
                List<Integer> list = data.get(i);
                total += list.size();
            }
            totalHifzView.setText(String.valueOf(total));

            adapter.werds = suraList;
            // Setting the adapter again on each result makes the list rebind to the new werds.
            recyclerView.setAdapter(adapter);
        }
    }

    private Object syncHandle;
    private SyncStatusObserver syncObserver;
    RelativeLayout parentLayout;
    /**
     * Starts true, so all suras are included and PririlinSyncRunnable skips reloads until the user
     * toggles the mode.
     */
    boolean showAll = true;

    public PririlinListFragment()
    {
        // The observer is made in the constructor and holds this fragment, which the sync
        // runnables read through it.
        syncObserver = new PririlinSyncObserver(this);
    }

    @Override public void onStart()
    {
        super.onStart();
        // A direct call checks the sync state once at start, before any change is reported.
        syncObserver.onStatusChanged(0);
        syncHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, syncObserver);
    }

    @Override public void onStop()
    {
        super.onStop();
        // Clearing the handle means a later onStop without an onStart in between removes nothing.
        if (syncHandle != null)
        {
            ContentResolver.removeStatusChangeListener(syncHandle);
            syncHandle = null;
        }
    }
}
