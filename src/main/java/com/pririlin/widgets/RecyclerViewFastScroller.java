/*
 * Builds a scroll handle and a title bubble in code and keeps the handle in step with a
 * RecyclerView in both directions. setRecyclerView must be called before initialize, which adds
 * the two children and registers a scroll listener that places the handle from the list's scroll
 * offset. A touch on the handle column marks the handle selected, moves it under the finger and
 * jumps the list to the matching row. The selected flag stops the list's own scroll callbacks from
 * pulling the handle back during a drag.
 */
package com.pririlin.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A handle beside a list: dragging it scrolls the list, scrolling the list moves it. While it is
 * dragged, a bubble shows the section title of the row under it, when the adapter provides one.
 */
public class RecyclerViewFastScroller extends LinearLayout {

    public interface SectionTitleProvider {
        String getSectionName(int position);
    }

    private RecyclerView recyclerView;
    private TextView bubble;
    private View handle;

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void initialize() {
        setOrientation(HORIZONTAL);
        setClipChildren(false);
        float density = getResources().getDisplayMetrics().density;
        bubble = new TextView(getContext());
        bubble.setBackgroundColor(0xFF2E7D32);
        bubble.setTextColor(0xFFFFFFFF);
        bubble.setPadding((int) (8 * density), (int) (4 * density), (int) (8 * density), (int) (4 * density));
        bubble.setVisibility(INVISIBLE);
        // Added first, so in horizontal orientation the bubble sits left of the handle;
        // onTouchEvent refuses touches that start there.
        addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        handle = new View(getContext());
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF9E9E9E);
        shape.setCornerRadius(4 * density);
        handle.setBackground(shape);
        addView(handle, new LayoutParams((int) (8 * density), (int) (40 * density)));
        // Needs recyclerView to be set already; if initialize runs first, this line throws a
        // NullPointerException.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (!handle.isSelected()) {
                    // range is how far the list can scroll: a total of 2000 with 500 visible gives
                    // 1500, an offset of 750 yields 0.5, and at a height of 400 that is
                    // setPosition(200). A list that fits (range 0 or less) pins the handle to the
                    // top.
                    int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                    float proportion = range <= 0 ? 0 : (float) rv.computeVerticalScrollOffset() / range;
                    setPosition(proportion * getHeight());
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a down left of the handle leaves the gesture to whatever
                // lies beneath, so the bubble area never starts a drag.
                if (event.getX() < handle.getX()) {
                    return false;
                }
                handle.setSelected(true);
                bubble.setVisibility(VISIBLE);
                // fall through
            case MotionEvent.ACTION_MOVE:
                // A down on the handle column acts as the first move, so the handle jumps to the
                // finger at once and the list follows.
                setPosition(event.getY());
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle.setSelected(false);
                bubble.setVisibility(INVISIBLE);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void setPosition(float y) {
        // Centres the handle on y and clamps it to the view: with height 400 and a handle 80 tall,
        // y 200 gives top 160, y 10 gives 0 and y 400 gives 320.
        float top = Math.max(0, Math.min(getHeight() - handle.getHeight(), y - handle.getHeight() / 2f));
        handle.setY(top);
        // The bubble's top follows the handle's top but is clamped on the bubble's own height, so
        // a taller bubble stops higher near the bottom than the handle does.
        bubble.setY(Math.max(0, Math.min(getHeight() - bubble.getHeight(), top)));
    }

    private void scrollListTo(float y) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // With no adapter or no rows there is nothing to scroll to, and count - 1 below would be
        // -1.
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        int count = adapter.getItemCount();
        // A zero height maps to the first row instead of dividing by zero. The fraction is clamped
        // to 0..1 because the finger can leave the view while dragging.
        float proportion = getHeight() == 0 ? 0 : Math.max(0, Math.min(1, y / getHeight()));
        // Maps the fraction to a row while keeping the last row reachable: with 50 rows and height
        // 400, y 200 gives row 25, and y 400 gives 50, cut to 49. The cast that follows needs a
        // LinearLayoutManager or a subclass of it.
        int position = Math.min(count - 1, (int) (proportion * count));
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        // Only adapters implementing SectionTitleProvider change the bubble text; with other
        // adapters the bubble keeps what it showed before.
        if (adapter instanceof SectionTitleProvider) {
            bubble.setText(((SectionTitleProvider) adapter).getSectionName(position));
        }
    }
}
