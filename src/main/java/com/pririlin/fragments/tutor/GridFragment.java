/*
 * Shows a grid of items in a RecyclerView, configured entirely from five integers stored as
 * fragment arguments. newInstance writes them into a Bundle. onCreateView reads them back, lays
 * the grid out with RtlGridLayoutManager using the column count, and attaches a SuraGridAdapter
 * whose constructor depends on the type value.
 */
package com.pririlin.fragments.tutor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pririlin.R;
import com.pririlin.adapters.SuraGridAdapter;
import com.pririlin.widgets.RtlGridLayoutManager;

public final class GridFragment extends Fragment {
    /**
     * Set only in onCreateView, and also handed to the adapter together with the activity.
     */
    private RecyclerView gridView;

    /**
     * Each value goes into the bundle under a key that onCreateView reads back. Renaming a key on only one
     * side makes the reader get 0 for that key.
     */
    public static GridFragment newInstance(int fragmentType, int startNumber, int chaptersPerPage, int chaptersCount, int columnsCount) {
        GridFragment fragment = new GridFragment();
        Bundle args = new Bundle();
        args.putInt("fragment_type", fragmentType);
        args.putInt("start_number", startNumber);
        args.putInt("item_count_per_page", chaptersPerPage);
        args.putInt("total_count", chaptersCount);
        args.putInt("columns_count", columnsCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_grid_view, container, false);
        this.gridView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        this.gridView.setHasFixedSize(false);
        // The same columns_count value goes to both the layout manager and the adapter, so the two
        // always receive matching numbers.
        RtlGridLayoutManager gridLayoutManager = new RtlGridLayoutManager(getArguments().getInt("columns_count"));
        this.gridView.setLayoutManager(gridLayoutManager);
        this.gridView.setItemAnimator(new DefaultItemAnimator());
        // Type 1 builds the adapter without total_count. Any other value, including 0 from a
        // missing key, passes total_count as well.
        if (getArguments().getInt("fragment_type") == 1) {
            SuraGridAdapter adapter = new SuraGridAdapter(getActivity(), gridView, getArguments().getInt("start_number"), getArguments().getInt("item_count_per_page"), getArguments().getInt("columns_count"));
            this.gridView.setAdapter(adapter);
        } else {
            SuraGridAdapter adapter = new SuraGridAdapter(getActivity(), gridView, getArguments().getInt("start_number"), getArguments().getInt("item_count_per_page"), getArguments().getInt("total_count"), getArguments().getInt("columns_count"));
            this.gridView.setAdapter(adapter);
        }
        return rootView;
    }
}
