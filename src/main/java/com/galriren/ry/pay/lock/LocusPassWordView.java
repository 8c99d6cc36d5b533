/*
 * Turns touches into an ordered list of distinct point indices, draws that list, and reports it as
 * a digit string when the finger lifts. It also reads, checks and writes the saved gesture. Layout
 * maps each index to a cell center of a square grid centered in the view. Touch handling adds each
 * index whose circle the finger enters. Drawing reads the same list and the error flag, which
 * markError sets and the next ACTION_DOWN clears.
 */
package com.galriren.ry.pay.lock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3x3 gesture pad. Points are numbered 0 to 8 row by row; one stroke joins them and the
 * listener gets the joined points as their digits ("0125"). The saved gesture is kept in the
 * preferences named after this class, under "password", as the user's phone followed by the
 * digits, which is how BaseActivity, MenuActivity and the fragments check it (startsWith).
 */
public class LocusPassWordView extends View {

    public interface OnCompleteListener {
        void onComplete(String password);
    }

    /**
     * Holds indices in the order they were touched, with no repeats. The digit string and the
     * joining lines both follow this order.
     */
    private final List<Integer> selected = new ArrayList<Integer>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnCompleteListener listener;
    private boolean error;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL. While it is true, onDraw adds a
     * line from the last point to the finger.
     */
    private boolean drawing;
    private float touchX;
    private float touchY;

    public LocusPassWordView(Context context) {
        super(context);
    }

    public LocusPassWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(LocusPassWordView.class.getName(), Context.MODE_PRIVATE);
    }

    /** The saved gesture (phone followed by the digits), "" when none is set. */
    public String getPassword() {
        return preferences().getString("password", "");
    }

    public boolean verifyPassword(String password) {
        String saved = getPassword();
        // An empty saved value never matches, so while no gesture is set every attempt fails, even
        // an empty one.
        return !"".equals(saved) && saved.equals(password);
    }

    public void resetPassWord(String password) {
        // Stores the value as given; callers must pass the name already prefixed to the digits for
        // verifyPassword to match later.
        preferences().edit().putString("password", password).commit();
    }

    /** Clears the drawn stroke. */
    public void clearPassword() {
        selected.clear();
        error = false;
        invalidate();
    }

    /** Shows the drawn stroke as wrong until the next touch. */
    public void markError() {
        error = true;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Uses the width as the preferred height, so the view tends to be square unless the height
        // spec forces another size.
        setMeasuredDimension(width, resolveSize(width, heightMeasureSpec));
    }

    private float cell() {
        // One third of the shorter side, so the 3x3 grid always fits. For a 300x400 view the cell
        // is 100.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int point) {
        // Centers the grid along the longer side. For a 300x400 view, point 4 sits at
        // x=(300-300)/2+1.5*100=150 and y=(400-300)/2+1.5*100=200.
        return (getWidth() - 3 * cell()) / 2 + (point % 3 + 0.5f) * cell();
    }

    private float centerY(int point) {
        return (getHeight() - 3 * cell()) / 2 + (point / 3 + 0.5f) * cell();
    }

    private void select(float x, float y) {
        // The hit circle has radius cell/3, which is larger than the drawn circle's cell/4. Only
        // points under a touch sample are added; a point the finger skips between samples stays
        // unselected.
        float radius = cell() / 3;
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX(i);
            float dy = y - centerY(i);
            // The contains check keeps a point from being added twice when the finger crosses it
            // again.
            if (dx * dx + dy * dy <= radius * radius && !selected.contains(i)) {
                selected.add(i);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A new touch starts a fresh stroke and clears any error mark left from the last
            // attempt.
            selected.clear();
            error = false;
            drawing = true;
            select(touchX, touchY);
            break;
        case MotionEvent.ACTION_MOVE:
            select(touchX, touchY);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            drawing = false;
            // Lifting without touching any point reports nothing, so the listener never receives
            // an empty string.
            if (!selected.isEmpty() && listener != null) {
                StringBuilder password = new StringBuilder();
                for (Integer point : selected) {
                    // Each index is a single digit from 0 to 8, so the string length equals the
                    // number of points joined.
                    password.append(point);
                }
                listener.onComplete(password.toString());
            }
            break;
        default:
            break;
        }
        invalidate();
        // Returning true keeps this view receiving the MOVE and UP events of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Selected points and lines turn red while the error flag is set; unselected circles stay
        // gray outlines.
        int color = error ? Color.RED : Color.rgb(0x1E, 0x6F, 0xD9);
        float radius = cell() / 4;
        paint.setStrokeWidth(radius / 4);
        for (int i = 0; i < 9; i++) {
            boolean on = selected.contains(i);
            paint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(on ? color : Color.GRAY);
            canvas.drawCircle(centerX(i), centerY(i), radius, paint);
        }
        paint.setColor(color);
        // Joins consecutive points in the order they were selected; a stroke of one point draws no
        // line.
        for (int i = 1; i < selected.size(); i++) {
            int from = selected.get(i - 1);
            int to = selected.get(i);
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), paint);
        }
        // Draws the line that follows the finger only while drawing, so it disappears as soon as
        // the finger lifts.
        if (drawing && !selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
        }
    }
}
