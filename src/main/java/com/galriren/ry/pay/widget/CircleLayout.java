/*
 * Arranges every child except the last evenly around a circle and places the last child in the
 * middle. It can also draw a bitmap behind them, scaled to the ring. readAttributes loads the
 * starting angle, the rotation and item flags, and the bitmap resource. onLayout derives the
 * radius and item size from the shorter side, writes each ring child's angle and index into it,
 * and tracks the extreme positions that size the center child. onDraw scales the bitmap once,
 * using the radius and item width that layout produced. Every child must be a CircleImageView,
 * because onLayout casts each one.
 */
package com.galriren.ry.pay.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galriren.ry.pay.StyleableIds;

/**
 * 环形布局
 * 
 * @ClassName: CircleLayout
 */
public class CircleLayout extends ViewGroup {
	// 最左边的距离
	private int minX;
	// 最右边的距离
	private int maxX;
	// 最左边子项的上边距离
	private int minY;
	private int viewHeight;
	private boolean[] itemStates;
	private OnItemClickListener itemClickListener = null;
	private OnItemSelectedListener itemSelectedListener = null;
	private OnCenterClickListener centerClickListener = null;
	// 上一个坐标
	private int previousIndex = -1;
	private View selectedView = null;
	private int selectedPosition = 0;
	private int marginLeft = 0;
	private int marginTop = 0;
	private int itemWidth = 0;
	private int itemHeight = 0;
	private int radius = 0;
	private Bitmap sourceBitmap;
	private Bitmap scaledBitmap;
	private Matrix matrix;
	/** 是否后面的菜单也显示 **/
	private boolean centerVisible = true;

	/** 当前的角度 **/
	private float currentAngle = 90;

	/** 起始的角度 **/
	private float startAngle = 90;

	/** 是否允许旋转 **/
	private boolean rotationEnabled = true;

	private boolean itemsEnabled = true;

	private int viewWidth;

	public CircleLayout(Context paramContext,
			AttributeSet paramAttributeSet, int paramInt) {
		super(paramContext, paramAttributeSet, paramInt);
		readAttributes(paramAttributeSet);
	}

	public CircleLayout(Context paramContext) {
		this(paramContext, null);
	}

	public CircleLayout(Context paramContext, AttributeSet paramAttributeSet) {
		this(paramContext, paramAttributeSet, 0);
	}

	protected void readAttributes(AttributeSet paramAttributeSet) {
		this.itemStates = new boolean[] { false, false, false, false, false };
		if (paramAttributeSet != null) {
			TypedArray localTypedArray = getContext().obtainStyledAttributes(
					paramAttributeSet, StyleableIds.Styleable.Circle);
					
			// 获得设置的值
			currentAngle = localTypedArray.getInt(1, 90);
			startAngle = currentAngle;
			rotationEnabled = localTypedArray.getBoolean(2, true);
			itemsEnabled = localTypedArray.getBoolean(3, true);
			// Disabling items also turns rotation off, whatever attribute 2 says.
			if (!itemsEnabled) {
				rotationEnabled = false;
			}
			// The resource is decoded only if no bitmap is set yet, and -1 means the attribute is
			// absent.
			if (sourceBitmap == null) {
				int resourceId = localTypedArray.getResourceId(0, -1);
				if (resourceId != -1) {
					sourceBitmap = BitmapFactory.decodeResource(getResources(),
							resourceId);
				}
			}
			localTypedArray.recycle();
			// This runs only when attributes exist. onDraw builds its own matrix before scaling
			// anyway.
			if (this.matrix == null) {
				matrix = new Matrix();
			} else {
				// 重置
				matrix.reset();
			}
			// 允许调用onDraw绘制
			setWillNotDraw(false);
		}
	}

	public View getSelectedItem() {
		// selectedPosition starts at 0, so this returns the first child by default and returns
		// null only for a negative index.
		return selectedPosition >= 0 ? getChildAt(selectedPosition) : null;
	}

	protected void onDraw(Canvas canvas) {
		this.viewHeight = getHeight();
		this.viewWidth = getWidth();
		if (sourceBitmap != null) {
			// The scaled copy is built once and cached, so a later layout with a different radius
			// does not rescale it. The side is 2 * (radius + itemWidth / 4). For example, a radius
			// of 100 and an itemWidth of 76 give 238.
			if (scaledBitmap == null) {
				matrix = new Matrix();

				float scaleX = (float) ((radius + itemWidth / 4) * 2)
						/ sourceBitmap.getWidth();
				float scaleY = (float) ((radius + itemWidth / 4) * 2)
						/ sourceBitmap.getHeight();
				matrix.postScale(scaleX, scaleY);

				scaledBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
						sourceBitmap.getWidth(), sourceBitmap.getHeight(),
						matrix, false);
			}
			if (scaledBitmap != null) {
				// 绘制中心图片
				int bitmapCenterX = (viewWidth - scaledBitmap.getWidth()) / 2;
				int bitmapCenterY = (viewHeight - scaledBitmap.getHeight()) / 2;
				canvas.rotate(0, viewWidth / 2, viewHeight / 2);
				canvas.drawBitmap(scaledBitmap, bitmapCenterX, bitmapCenterY,
						null);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Despite the names, childHeight holds the layout width, i holds the height, and
		// childWidth holds the index of the last child, which is the center item.
		int childHeight = right - left;
		int i = bottom - top;
		int childWidth = getChildCount() - 1;
		minX = 0;
		maxX = 0;
		// 计算半径
		radius = (childHeight <= i ? childHeight : i) / 3;
		itemWidth = (int) (radius / 1.3);
		itemHeight = (int) (radius / 1.3);
		// 每次旋转的角度
		float f = 360f / (getChildCount() - 1);
		// 确定周围图片的位置
		for (int j = 0; j < childWidth; j++) {
			// The angle step is 360 / (count - 1). With 6 children, the 5 ring items sit 72
			// degrees apart. With a single child the loop does not run.
			CircleImageView localRoundView = (CircleImageView) getChildAt(j);
			if (localRoundView.getVisibility() == View.GONE) {
				// A GONE item is skipped before the angle advances, so the remaining items still
				// use the full step and leave a gap.
				continue;
			}
			// currentAngle is a field that keeps its value between layouts, so this wraps it back
			// into range before each item is placed.
			if (currentAngle > 360) {
				currentAngle = currentAngle - 360;
			} else if (currentAngle < 0) {
				currentAngle = currentAngle + 360;
			}
			localRoundView.setAngle(currentAngle);
			localRoundView.setPosition(j);

			// The item is centered on the point at radius and angle from the view center. At 90
			// degrees, cos is 0 and sin is 1, so the first item sits directly below the center,
			// because y grows downward.
			int left2 = Math
					.round((float) (childHeight / 2
							- this.itemWidth / 2 + radius
							* Math.cos(Math.toRadians(currentAngle))));

			int top2 = Math.round((float) (i / 2 - this.itemHeight / 2
					+ radius * Math.sin(Math.toRadians(currentAngle))));
			localRoundView.layout(left2, top2,
					this.itemWidth + left2, this.itemHeight + top2);
			// Zero serves as "not yet set", and minY follows whichever item is leftmost.
			if ((minX == 0) || (minX > left2)) {
				minX = left2;
				minY = top2;
			}
			maxX = ((maxX > left2) ? maxX : left2);
			// 递增一定角度
			currentAngle += f;
		}
		// 计算中间的图像
		CircleImageView localRoundView2 = (CircleImageView) getChildAt(childWidth);
		// After this shift, the center child spans from the right edge of the leftmost item to
		// maxX. It is square and vertically centered on the leftmost item's middle. The half-width
		// is computed with integer division.
		minX += this.itemWidth;
		float paramFloat = (maxX - minX) / 2;
		localRoundView2.layout(minX, (int) (minY - paramFloat + this.itemHeight
				/ 2), (int) (minX + 2.0F * paramFloat), (int) (paramFloat
				+ minY + this.itemHeight / 2));
	}

	public void setOnItemClickListener(OnItemClickListener onitemclicklistener) {
		itemClickListener = onitemclicklistener;
	}

	public void setOnItemSelectedListener(
			OnItemSelectedListener onitemselectedlistener) {
		itemSelectedListener = onitemselectedlistener;
	}

	public void setOnCenterClickListener(
			OnCenterClickListener titlitemclicklistener) {
		// 设置点击事件监听器
		this.centerClickListener = titlitemclicklistener;
	}

	/**
	 * These three listener types declare no methods.
	 */
	public static interface OnCenterClickListener {
	}

	public static interface OnItemSelectedListener {
	}

	public static interface OnItemClickListener {
	}

}
