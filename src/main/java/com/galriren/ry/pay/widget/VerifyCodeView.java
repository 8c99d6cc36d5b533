/*
 * Draws four random digits on a grey box as a verification code and picks new ones on each tap.
 * The constructors generate digits and set up the paint; onDraw paints the digits and, in the same
 * pass, rebuilds the integer code from them, which getVerifyCode returns as a string.
 */
package com.galriren.ry.pay.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * 指定验证码,可点击更换View
 */
public class VerifyCodeView extends View implements View.OnClickListener {
    private final int textSize = 18;
    private String[] digits = new String[]{"0", "0", "0", "0"};
    private Context context;
    private int code;
    Paint paint;

    public VerifyCodeView(Context context) {
        super(context);
        generateCode();
        setOnClickListener(this);
        initPaint(context);
    }


    public VerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        generateCode();
        setOnClickListener(this);
        initPaint(context);
    }

    public VerifyCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        generateCode();
        setOnClickListener(this);
        initPaint(context);
    }

    private void initPaint(Context context) {
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setStrokeWidth(4);
        paint.setTextSize(dpToPx(this.context, textSize));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.GRAY);
        canvas.save();
        // Digit i is centred at 9 + 18i + 4 dp across with its baseline 19 dp down, so the third
        // digit (i = 2) sits at 49 dp.
        canvas.translate(dpToPx(context, 9), dpToPx(context, 9));
        paint.setColor(Color.BLUE);
        String code = "";
        for(int i = 0; i < digits.length; i++) {
            int val = i * textSize + 4;
            canvas.drawText(digits[i], dpToPx(context, val), dpToPx(context, 10), paint);
            code = code + digits[i];
        }
        // The code field follows the digits only once they have been drawn, so it matches what was
        // last shown.
        parseCode(code);
        canvas.restore();
    }

    private void parseCode(String code) {
        this.code = Integer.parseInt(code);
    }

    public String getVerifyCode() {
        return String.valueOf(code);
    }

    @Override
    public void onClick(View v) {
        // New digits show and enter the code at the next draw, which invalidate schedules.
        generateCode();
        invalidate();
    }

    private void generateCode() {
        Random r = new Random();
        for(int i = 0; i < digits.length; i++) {
            digits[i] = String.valueOf(r.nextInt(10));
        }
    }

    public int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics()
                .density;
        // Rounds to the nearest pixel: 18 dp at density 2.75 is 49.5, plus 0.5 gives 50.
        int px = (int) (dp * density + 0.5f);
        return px;
    }
}
