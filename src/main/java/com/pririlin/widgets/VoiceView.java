/*
 * Paints a filled button circle at half the largest radius that fits. When state is 1, it also
 * paints an echo circle behind the button, whose radius grows from the button's edge to the view's
 * edge with echoPercentage. setEchoPercentage and setIsStarted request a redraw, and onDraw reads
 * state on each pass.
 */
package com.pririlin.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The microphone button of the voice input: a solid circle, and while listening (state 1) an
 * echo ring whose size follows the speech level.
 */
public class VoiceView extends View {
    /** 0 idle, 1 listening. */
    public int state = 0;
    public boolean isStarted = false;
    private float echoPercentage = 0;
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint echoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buttonPaint.setColor(0xFF2E7D32);
        echoPaint.setColor(0x552E7D32);
    }

    public void setIsStarted(boolean isStarted) {
        this.isStarted = isStarted;
        invalidate();
    }

    /**
     * Takes the recognizer's level in dB (about -2 to 10) and maps it to 0..100 %.
     */
    public void setEchoPercentage(float rmsdB) {
        // Maps -2..10 linearly onto 0..100 and clamps the result: 4 dB gives (4 + 2) * 100 / 12 =
        // 50, and 13 dB would give 125, cut to 100.
        echoPercentage = Math.max(0, Math.min(100, (rmsdB + 2) * 100 / 12));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float max = Math.min(cx, cy);
        float button = max / 2;
        if (state == 1) {
            // Drawn before the button so that the button covers its middle. In a 200 px square,
            // max is 100 and button 50, so 50 % puts the echo edge at 75.
            canvas.drawCircle(cx, cy, button + (max - button) * echoPercentage / 100, echoPaint);
        }
        canvas.drawCircle(cx, cy, button, buttonPaint);
    }
}
