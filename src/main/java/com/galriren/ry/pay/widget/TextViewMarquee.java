/*
 * Scrolls a single-line TextView's text sideways as a ticker. The text width is measured on the
 * first draw; run moves the scroll position 2 px per 40 ms tick and starts over once that width is
 * passed, and resumeScroll starts the loop after a one-second delay.
 */
package com.galriren.ry.pay.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewMarquee extends TextView implements Runnable {
    private boolean paused = false;
    private boolean measured = false;
    private int scrollOffset;
    private int textWidth;

    public TextViewMarquee(Context context) {
        super(context);
        setupMarquee();
    }

    public TextViewMarquee(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupMarquee();
    }

    public TextViewMarquee(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupMarquee();
    }

    private void setupMarquee() {
        setSingleLine(true);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Measured only once, so text set after the first draw keeps the earlier width for
        // wrapping.
        if(!measured) {
            getTextWidth();
            measured = true;
        }
    }

    private void getTextWidth() {
        Paint p = getPaint();
        String str = getText().toString();
        textWidth = (int) p.measureText(str);
    }

    @Override
    public void run() {
        this.scrollTo(scrollOffset, 0);
        if(!paused) {
            // Wraps to the start after scrolling the measured text width. For text 600 px wide,
            // that happens at 600 px.
            if(this.getScrollX() >= textWidth) {
                this.scrollTo(0, 0);
                scrollOffset = 0;
            }
            // At 2 px every 40 ms the text moves about 50 px per second.
            postDelayed(this, 40);
            scrollOffset += 2;
        }
    }

    public void resumeScroll() {
        paused = false;
        // Clearing pending callbacks first keeps a single tick loop running when this is called
        // again.
        removeCallbacks(this);
        postDelayed(this, 1000);
    }
}
