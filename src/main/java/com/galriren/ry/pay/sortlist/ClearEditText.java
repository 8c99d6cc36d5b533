/*
 * An EditText that shows a clear icon at its right edge while it has focus and holds text, and
 * empties the field when that icon is tapped. The icon comes from the right compound drawable set
 * in layout, or a fallback resource, and setClearIconVisible swaps it into or out of the right
 * drawable slot. Focus and text changes, with this same view as listener, keep the icon in step,
 * and onTouchEvent recognises a tap by its x position. A static helper builds a horizontal shake
 * animation.
 */
package com.galriren.ry.pay.sortlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.galriren.ry.pay.R;

/**
 * 带删除按钮的EditText
 */
public class ClearEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {
	private Drawable iconDrawable;
	
	public ClearEditText(Context context) {
		this(context, null);
	}
	
	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}
	
	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		iconDrawable = getCompoundDrawables()[2];	//得到该EditText最右边的图标
		if(iconDrawable == null) {
			iconDrawable = getResources().getDrawable(R.drawable.emotionstore_progresscancelbtn);
		}
		// Bounds must be set because setCompoundDrawables, unlike the WithIntrinsicBounds variant,
		// draws with the drawable's existing bounds.
		iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
		// Starts hidden; the icon stays in the field so it can be put back after being removed
		// from the slot.
		setClearIconVisible(false);
		
		setOnFocusChangeListener(this);//当ClearEditText焦点发生变化的时候，
		addTextChangedListener(this);//当ClearEditText内容发生变化的时候，
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// The right slot is non-null only while the icon is shown, so a tap where a hidden icon
		// would be does nothing.
		if (getCompoundDrawables()[2] != null) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// The hit zone is the icon's width just left of the right padding; for example,
				// width 400, padding 10 and icon 40 give x between 350 and 390.
				boolean touchable = event.getX() > (getWidth() - getPaddingRight() - iconDrawable.getIntrinsicWidth())
						&& (event.getX() < ((getWidth() - getPaddingRight())));
				if (touchable) {
					this.setText("");
				}
			}
		}
		// The event still goes to EditText, so cursor placement and focus behave normally after a
		// clear.
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// On gaining focus the icon appears only if there is text; losing focus always hides
			// it.
			setClearIconVisible(getText().length() > 0);
		} else {
			setClearIconVisible(false);
		}
	}
	
	protected void setClearIconVisible(boolean visible) {
		Drawable rightDrawable = visible ? iconDrawable : null;
		// Left, top and bottom drawables are kept; only the right one is replaced.
		setCompoundDrawables(getCompoundDrawables()[0],getCompoundDrawables()[1], rightDrawable, getCompoundDrawables()[3]);
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int count,	int after) {
		setClearIconVisible(s.length() > 0);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}
	
	public void setShakeAnimation() {
		this.setAnimation(createShakeAnimation(5));
	}
	
	/**
	 * 晃动动画
	 * @param counts 1秒钟晃动多少下
	 */
	public static Animation createShakeAnimation(int counts) {
		// Moves between 0 and 10 pixels along x. The CycleInterpolator repeats that counts times
		// as a sine wave over the 1000 ms duration, so 5 gives five back-and-forth shakes in one
		// second.
		Animation translateAnimation = new TranslateAnimation(0, 10,0, 0);
		translateAnimation.setInterpolator(new CycleInterpolator(counts));
		translateAnimation.setDuration(1000);
		return translateAnimation;
	}
}
