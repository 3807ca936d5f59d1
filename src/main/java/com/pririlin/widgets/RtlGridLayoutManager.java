/*
 * Makes GridLayoutManager lay its spans out right to left by reporting an RTL layout whatever the
 * view's layout direction; only the span count is configurable.
 */
package com.pririlin.widgets;

import android.support.v7.widget.GridLayoutManager;

/**
 * A vertical grid whose columns run from right to left whatever the locale.
 */
public class RtlGridLayoutManager extends GridLayoutManager {

    public RtlGridLayoutManager(int spanCount) {
        // GridLayoutManager never reads the context.
        super(null, spanCount);
    }

    @Override
    protected boolean isLayoutRTL() {
        return true;
    }
}
