/*
 * Draws 27 labels in equal horizontal bands and maps the touch height to the same bands. The
 * highlighted index is kept in chosen and read by both onDraw and the touch handler.
 * dispatchTouchEvent consumes every touch and reports a letter only when the band changes. On
 * release or cancel it resets the highlight, the background and the overlay. The host supplies the
 * overlay text view and the listener, and either may be left null.
 */
package com.galriren.ry.pay.sortlist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letter index beside a sorted list: "A" to "Z" and "#" from top to bottom. Touching or
 * sliding over a letter reports it to the listener and shows it in the overlay text view; letting
 * go hides the overlay.
 */
public class SideBar extends View {

    public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private OnTouchingLetterChangedListener listener;
    private TextView textView;
    /**
     * -1 means no letter is highlighted; any other value is an index into LETTERS.
     */
    private int chosen = -1;
    private final Paint paint = new Paint();

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        if (height == 0) {
            return;
        }
        // Each letter gets an equal share of the height; a 540-pixel view gives 20-pixel bands.
        float cell = (float) height / LETTERS.length;
        paint.setAntiAlias(true);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? Color.rgb(0x33, 0x66, 0xCC) : Color.rgb(0x66, 0x66, 0x66));
            paint.setTypeface(i == chosen ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            float x = (width - paint.measureText(LETTERS[i])) / 2;
            // y is the text baseline at the bottom of band i, so in the 540-pixel example letter 0
            // sits in 0–20 with its baseline at 20.
            float y = cell * i + cell;
            canvas.drawText(LETTERS[i], x, y, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The index is computed for every event but used only for down and move events.
        int index = letterAt(event.getY());
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setBackgroundColor(Color.TRANSPARENT);
            chosen = -1;
            if (textView != null) {
                textView.setVisibility(View.INVISIBLE);
            }
            invalidate();
            return true;
        }
        // The translucent dark background stays while a finger is down.
        setBackgroundColor(Color.argb(0x40, 0, 0, 0));
        // Moving within one band neither notifies again nor redraws. chosen is reset to -1 on
        // release, so a new touch on the same letter reports it again.
        if (index != chosen) {
            chosen = index;
            if (listener != null) {
                listener.onTouchingLetterChanged(LETTERS[index]);
            }
            if (textView != null) {
                textView.setText(LETTERS[index]);
                textView.setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        return true;
    }

    private int letterAt(float y) {
        int height = getHeight();
        if (height <= 0) {
            // Before layout the height is 0; returning 0 avoids dividing by it.
            return 0;
        }
        // y is scaled to a band and clamped, so dragging above the view gives A and below it gives
        // #. For example, y = 250 in a 540-pixel view gives (int)(250 / 540 * 27) = 12, which is
        // "M".
        int index = (int) (y / height * LETTERS.length);
        return Math.max(0, Math.min(LETTERS.length - 1, index));
    }
}
