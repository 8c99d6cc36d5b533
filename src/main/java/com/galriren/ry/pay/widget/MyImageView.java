/*
 * Gives an ImageView a shrink-on-press and grow-on-release animation. A Handler bound to the
 * creating thread steps the animation through messages, and a click is delivered through
 * OnViewClickListener once an animation ends after the finger has lifted. onTouchEvent sends
 * message 0 on down and message 6 on up or cancel. Each message scales the image about the content
 * center stored by onLayout. While animationIdle is false, a message re-queues itself, so the
 * press and release animations never overlap.
 */
package com.galriren.ry.pay.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MyImageView extends ImageView {

	private int centerX;

	private int centerY;

	/**
	 * 压下的大小
	 */
	private float pressScale = 0.85f;

	private int contentWidth;

	private int contentHeight;

	/**
	 * 动画是否空闲
	 */
	private boolean animationIdle = true;

	// 记录手指是否已抬起
	private static boolean touchReleased = false;

	private OnViewClickListener clickListener;

	/**
	 * 核心控制点击动画功能
	 */
	private Handler animationHandler = new Handler() {
		/**
		 * 动画矩阵
		 */
		Matrix animMatrix = new Matrix();

		/**
		 * 帧数
		 */
		int frameCount = 0;

		/**
		 * 当前缩放
		 */
		float currentScale;

		/**
		 * 记录是否已经调用过点击事件,防止调用多次
		 */
		boolean clickFired;

		@Override
		public void handleMessage(Message msg) {
			// Each frame starts from the matrix currently shown, so the scale steps compound.
			this.animMatrix.set(getImageMatrix());
			switch (msg.what) {
			// 按下
			case 0:
				// If the previous animation is still running, the message is resent until it
				// finishes.
				if (animationIdle) {
					animationIdle = false;

					setScaleType(ScaleType.MATRIX);

					frameCount = 0;
					// The fourth root of 0.85 is about 0.960. It is applied once here and then
					// five more times in case 1, giving a total of about 0.784. The release
					// animation applies the reciprocal step the same number of times, which
					// cancels this out.
					currentScale = (float) Math.sqrt(Math
							.sqrt(pressScale));

					applyScale(animMatrix, currentScale);
					animationHandler.sendEmptyMessage(1);
				} else {
					// 动画还没执行完毕，重新发送
					animationHandler.sendEmptyMessage(0);
				}
				break;
			// 逐帧缩放
			case 1:
				applyScale(animMatrix, currentScale);
				if (frameCount < 4) {
					animationHandler.sendEmptyMessage(1);
				} else {
					// The click fires only when an animation ends with touchReleased true, and
					// clickFired blocks a second fire. The next completion that sees clickFired
					// set clears it, so each press-and-release cycle fires once. A cancel never
					// sets touchReleased, so it produces no click.
					animationIdle = true;
					// 动画结束且手指已抬起时只触发一次点击
					if (clickListener != null && !clickFired) {
						if(touchReleased){
							clickListener.onClick(MyImageView.this);
							clickFired = true;
						}
					} else
						clickFired = false;
				}
				frameCount++;
				break;
			// 放回初始状态
			case 6:
				if (animationIdle) {
					animationIdle = false;
					frameCount = 0;
					currentScale = (float) Math.sqrt(Math
							.sqrt(1.0f / pressScale));
					applyScale(animMatrix, currentScale);
					setScaleType(ScaleType.FIT_XY);
					// 恢复
					animationHandler.sendEmptyMessage(1);

				} else {
					animationHandler.sendEmptyMessage(6);
				}
				break;
			}
		}

	};

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyImageView(Context context) {
		this(context, null);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// 获取控件宽
			this.contentWidth = this.getWidth() - this.getPaddingLeft()
					- this.getPaddingRight();
			// 控件高
			this.contentHeight = this.getHeight() - this.getPaddingTop()
					- this.getPaddingBottom();
			// The center is relative to the content area, which excludes padding.
			this.centerX = this.contentWidth / 2;
			this.centerY = this.contentHeight / 2;
			// 获取相关的内容,显示的图片
			Drawable drawable = this.getDrawable();
			// 如果内容没有显示的图片,则返回 背景图片
			drawable = drawable != null ? drawable : getBackground();

			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) drawable;
				// 锯齿
				bd.setAntiAlias(true);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			event.getX();
			event.getY();
			animationHandler.sendEmptyMessage(0);
			touchReleased = false;
			break;
		case MotionEvent.ACTION_UP:
			animationHandler.sendEmptyMessage(6);
			touchReleased = true;
			break;
		//放在主页面列表上滚动不能产生点击事件
		case MotionEvent.ACTION_CANCEL:
			animationHandler.sendEmptyMessage(6);
			break;
		default:
			break;
		}
		// Every event is consumed, so parent click handling never sees it.
		return true;
	}

	/**
	 * Mutates base in place before installing it as the image matrix.
	 */
	private synchronized void applyScale(Matrix base, float scale) {
		base.postScale(scale, scale, this.centerX, this.centerY);
		this.setImageMatrix(base);
	}

	public interface OnViewClickListener {
		public void onClick(MyImageView v);
	}

	public void setOnClickIntent(OnViewClickListener clickIntent) {
		this.clickListener = clickIntent;
	}

}
