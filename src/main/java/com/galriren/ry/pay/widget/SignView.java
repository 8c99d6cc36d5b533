/*
 * Lets the user draw a signature with a finger and hands it back as a bitmap. Touch events build
 * one Path that onDraw strokes with a round-capped 5 px paint over white; clear empties it, and
 * hasSignature reports whether a stroke has been drawn since the last clear.
 */
package com.galriren.ry.pay.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignView extends View {
    private Paint paint = null;
    private Path path = null;
    private float lastX;
    private float lastY;
    private boolean signed = false;

    public SignView(Context context) {
        super(context);
        initPaint(context);
    }

    public SignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public SignView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5);
        path = new Path();
    }

    /**
     * Builds the view's drawing cache, takes a bitmap from it through createBitmap, then turns
     * caching off again; the white fill from onDraw becomes the image background.
     */
    public Bitmap getCachebBitmap() {
        this.setDrawingCacheEnabled(true);
        this.buildDrawingCache();
        Bitmap viewCache = this.getDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(viewCache);
        this.setDrawingCacheEnabled(false);
        return bitmap;
    }


    public void clear() {
        path.reset();
        invalidate();
        signed = false;
    }

    public boolean hasSignature() {
        // A tap with no movement only moves the path's pen, so signed stays false and no signature
        // is reported.
        boolean isEmpty = path.isEmpty();
        return (signed && !isEmpty);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xffffffff);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                path.moveTo(lastX, lastY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Extends the stroke from the previous touch point to this one, then records this
                // point for the next move.
                path.quadTo(lastX, lastY, x, y);
                lastX = x;
                lastY = y;
                signed = true;
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        invalidate();
        // Returning true keeps the following move and up events of the gesture coming to this
        // view.
        return true;
    }
}
