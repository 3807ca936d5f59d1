/*
 * Reserves a strip of height pixels under every row through getItemOffsets, and onDraw paints the
 * divider into that strip for each attached child except the last.
 */
package com.pririlin.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a thin horizontal line below every row but the last.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int height;

    public DividerItemDecoration(Context context) {
        paint.setColor(0xFFDDDDDD);
        // The height is one density-scaled pixel with a floor of 1: density 2.625 rounds to 3, and
        // density 0.75 rounds to 1.
        height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The loop stops one short of getChildCount(), so the last child on screen gets no line
        // even though its strip is reserved. Each line spans the width inside the horizontal
        // padding.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom();
            canvas.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + height, paint);
        }
    }
}
