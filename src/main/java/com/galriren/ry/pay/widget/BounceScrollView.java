/*
 * Makes the single child of this ScrollView follow the finger at half the drag distance while the
 * scroll position sits at the top or bottom edge, then slides it back when the finger lifts.
 * onFinishInflate captures the first child, and onTouchEvent passes every event to handleTouchMove
 * before normal scrolling runs. On the first move at an edge, originalRect records the child's
 * laid-out bounds. On ACTION_UP, a non-empty originalRect is the signal to animate the child back
 * and clear the saved bounds.
 */
package com.galriren.ry.pay.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class BounceScrollView extends ScrollView {
	/** 触摸时被挤压的主View **/
	private View contentView;

	/** 初始化时，主View的原位置 **/
	private Rect originalRect = new Rect();

	/** 上一次触摸的Y坐标 **/
	private float lastTouchY;

	/** 是否已在拖动中 **/
	private boolean isPulling = false;

	// 构造方法
	public BounceScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 根据 XML 生成视图工作完成，在所有子视图添加完之后调用。
	 */
	@Override
	protected void onFinishInflate() {
		// 获得该ScrollView的孩子
		if (getChildCount() > 0) {
			contentView = getChildAt(0);
		}
	}

	/**
	 * 响应触摸动作
	 */
	@Override
	public boolean onTouchEvent(MotionEvent paramMotionEvent) {
		// Without a child there is nothing to offset, so only normal scrolling happens.
		if (contentView != null) {
			handleTouchMove(paramMotionEvent);
		}
		return super.onTouchEvent(paramMotionEvent);
	}

	public void handleTouchMove(MotionEvent paramMotionEvent) {
		switch (paramMotionEvent.getAction()) {

		case MotionEvent.ACTION_UP: {
			if (hasSavedRect()) {
				resetPosition();
				isPulling = false;
			}
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			float y = lastTouchY;
			lastTouchY = paramMotionEvent.getY();
			// 本次移动的偏移高度
			int offsetHeight = (int) (y - lastTouchY);
			if (isAtScrollEdge()) {
				// 第一次移动时没有有效的上一次坐标，不偏移
				if (!isPulling) {
					// On the first move, lastTouchY still holds the value from an earlier gesture,
					// so applying it would make the child jump.
					offsetHeight = 0;
				}
				// The bounds are captured only once per pull, so later moves keep the true
				// original position.
				if (originalRect.isEmpty()) {
					originalRect.set(contentView.getLeft(), contentView
							.getTop(), contentView.getRight(), contentView
							.getBottom());
				}
				contentView.layout(contentView.getLeft(),
						contentView.getTop() - offsetHeight / 2, contentView
								.getRight(), contentView.getBottom()
								- offsetHeight / 2);
			}
			isPulling = true;
			break;
		}
		default:
			break;
		}

	}

	public void resetPosition() {

		TranslateAnimation localTranslateAnimation = new TranslateAnimation(
				0.0f, 0.0f, contentView.getTop(), originalRect.top);
		localTranslateAnimation.setDuration(200L);
		contentView.startAnimation(localTranslateAnimation);
		contentView.layout(originalRect.left, originalRect.top,
				originalRect.right, originalRect.bottom);
		// Clearing the rect makes hasSavedRect false and lets the next pull capture fresh bounds.
		originalRect.setEmpty();
	}

	/**
	 * 判断是否应该保存回去
	 * 
	 * @return
	 */
	public boolean hasSavedRect() {
		return !originalRect.isEmpty();
	}

	/**
	 * 判断MyScrollView是否到头了
	 * 
	 * @return
	 */
	public boolean isAtScrollEdge() {
		// This is the largest scroll offset. For example, content 1500 tall in a 1000-tall view
		// gives 500, so a scrollY of 0 or 500 counts as an edge.
		int maxHeight = contentView.getMeasuredHeight() - getHeight();

		// 判断该滑动
		int scrollY = getScrollY();
		if (scrollY == 0 || scrollY == maxHeight) {
			return true;
		} else
			return false;
	}

}
