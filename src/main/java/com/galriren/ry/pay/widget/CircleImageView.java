/*
 * An ImageView that carries a name read from attribute index 0 of its styleable. It also holds an
 * angle and a position, which CircleLayout writes into each child during layout.
 */
package com.galriren.ry.pay.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galriren.ry.pay.StyleableIds;

public class CircleImageView extends ImageView {
	/**
	 * Holds the angle in degrees that CircleLayout.onLayout assigns to this item on the ring.
	 */
	private float angle = 0;

	/**
	 * Holds the child index that CircleLayout assigns during layout.
	 */
	private int position = 0;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public CircleImageView(Context paramContext,
			AttributeSet paramAttributeSet, int paramInt) {
		super(paramContext, paramAttributeSet, paramInt);
		// When attrs is null, as it is from the one-argument constructor, the name stays null.
		if (paramAttributeSet != null) {
			TypedArray localTypedArray = getContext().obtainStyledAttributes(
					paramAttributeSet, StyleableIds.Styleable.CircleImageView);
			name = localTypedArray.getString(0);
			localTypedArray.recycle();
		}

	}

	public CircleImageView(Context paramContext) {
		this(paramContext, null);
	}

	public CircleImageView(Context paramContext, AttributeSet paramAttributeSet) {
		this(paramContext, paramAttributeSet, 0);
	}
}
