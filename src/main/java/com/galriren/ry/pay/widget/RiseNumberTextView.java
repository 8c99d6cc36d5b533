/*
 * Animates a number counting toward a target inside a TextView. setNumber picks a start value from
 * the target, setDuration sets the length, and startAnimation runs a float or int ValueAnimator
 * whose every frame writes the current value as text. The state field is 1 from start until the
 * last frame, when it drops back to 0 and the optional end listener is called.
 */
package com.galriren.ry.pay.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;

import java.text.DecimalFormat;

public class RiseNumberTextView extends TextView implements RiseNumberBase {
    private int state = 0;    //当前状态
    private float startValue;    //开始数值
    private float endValue;    //结束数值
    private long duration = 1500L;    //整个变化过程持续时间
    private int mode = 2;    //整数模式，浮点数模式
    private DecimalFormat formatter = new DecimalFormat("##0.00");    //浮点格式化类
    private EndListener endListener = null;    //结束回调接口类

    public RiseNumberTextView(Context context) {
        super(context);
    }

    public RiseNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RiseNumberTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isAnimating() {
        return this.state == 1;
    }

    private void animateFloat() {
        ValueAnimator animator = ValueAnimator.ofFloat(new float[]{this.startValue, this.endValue});
        animator.setDuration(this.duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame's value is reparsed from its string form and printed with two
                // decimals, so 11345.5 shows as 11345.50.
                RiseNumberTextView.this.setText(RiseNumberTextView.this.formatter.format(Float.parseFloat(animation.getAnimatedValue().toString())));
                // Only the final frame, whose fraction reaches 1, ends the run and calls the
                // listener.
                if(animation.getAnimatedFraction() >= 1.0F) {
                    RiseNumberTextView.this.state = 0;
                    if(RiseNumberTextView.this.endListener != null) {
                        RiseNumberTextView.this.endListener.onEnd();
                    }
                }

            }
        });
        animator.start();
    }

    private void animateInt() {
        // Both ends are truncated toward zero, so 12.9 to 25.7 counts from 12 to 25 in whole
        // steps.
        ValueAnimator animator = ValueAnimator.ofInt(new int[]{(int)this.startValue, (int)this.endValue});
        animator.setDuration(this.duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                RiseNumberTextView.this.setText(animation.getAnimatedValue().toString());
                if(animation.getAnimatedFraction() >= 1.0F) {
                    RiseNumberTextView.this.state = 0;
                    if(RiseNumberTextView.this.endListener != null) {
                        RiseNumberTextView.this.endListener.onEnd();
                    }
                }

            }
        });
        animator.start();
    }

    /**
     * Largest value for 1 to 10 digits; the last entry is Integer.MAX_VALUE, so the search in
     * countDigits ends for any int.
     */
    static final int[] thresholds = new int[]{9, 99, 999, 9999, 99999, 999999, 9999999, 99999999, 999999999, 2147483647};

    /**
     * Counts the decimal digits of a non-negative int as the index of the first threshold it does
     * not exceed, plus one: 12345 stops at 99999, index 4, and gives 5. Negative input stops at
     * the first entry and gives 1.
     */
    static int countDigits(int v) {
        int i;
        for(i = 0; v > thresholds[i]; ++i) {
            ;
        }

        return i + 1;
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        // animateFloat formats through this.
        this.formatter = new DecimalFormat("##0.00");
    }

    public void startAnimation() {
        // Calls made while a run is in progress are ignored rather than restarting it.
        if(!this.isAnimating()) {
            this.state = 1;
            if(this.mode == 1) {
                this.animateInt();
            } else {
                this.animateFloat();
            }
        }

    }

    public RiseNumberTextView setNumber(float number) {
        this.endValue = number;
        this.mode = 2;
        // Targets over 1000 start one unit of the second digit place below the target: 12345 has 5
        // digits, so it starts at 12345 - 10^3 = 11345. Smaller targets start from half, e.g. 500
        // from 250. A float beyond int range casts to Integer.MAX_VALUE and counts as 10 digits.
        if(number > 1000.0F) {
            this.startValue = number - (float)Math.pow(10.0D, (double)(countDigits((int)number) - 2));
        } else {
            this.startValue = number / 2.0F;
        }

        return this;
    }

    public RiseNumberTextView setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public void setOnEnd(EndListener listener) {
        this.endListener = listener;
    }

    public static interface EndListener {
        void onEnd();
    }
}
