/*
 * Draws a stroked ring centred in the view with a text value centred inside it. The constructor
 * sets up both paints in density-scaled pixels and takes the starting text from the layout's
 * android:text; setValue replaces the text and requests a redraw, and onDraw recomputes the
 * geometry from the current size on every pass.
 */
package com.pririlin.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with a number in its middle; the layout's android:text is the number it starts with.
 */
public class ProgressWheel extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stays empty when the layout gives no android:text.
     */
    private String value = "";

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        ringPaint.setColor(0xFF2E7D32);
        textPaint.setColor(0xFF212121);
        textPaint.setTextSize(20 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Reads just the one platform attribute; the array is recycled below whether or not it
        // held text.
        TypedArray layoutValue = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        if (layoutValue.getText(0) != null) {
            value = layoutValue.getText(0).toString();
        }
        layoutValue.recycle();
    }

    public void setValue(String value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Subtracting the whole stroke width keeps the ring inside the view: 100 by 80 px at
        // density 2 gives cx 50, cy 40 and a stroke of 8, so radius 32, and the stroke's outer
        // edge at 36 stays within the 40 px half-height.
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        canvas.drawCircle(cx, cy, radius, ringPaint);
        // ascent is negative, so subtracting half of descent plus ascent lowers the baseline and
        // centres the glyphs: ascent -30 and descent 8 put the baseline 11 px below cy.
        canvas.drawText(value, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
