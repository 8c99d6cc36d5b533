/*
 * A TextView that wraps its text by summing each character's rounded-up pixel width against a line
 * limit, then draws the lines itself with its own Paint. The constructor reads size, colour,
 * spacing, font and limit from styled attributes by index. onMeasure runs the same wrapping in
 * computeTextHeight to set the static textHeight. onDraw repeats it to split and paint the lines.
 * Both static fields are shared by every instance, so each constructor call resets the limit for
 * all of them.
 */
package com.galriren.ry.pay.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galriren.ry.pay.StyleableIds;

import java.util.Vector;

public class CYTextView extends TextView {

	public static int textHeight;// 控件的高度

	public static int maxWidth;// 一行最大宽度

	private Paint paint = null;// 画笔

	private String text = "";// 显示的文本

	private float extraSpacing = 0;// 额外间距

	public CYTextView(Context context, AttributeSet attributes) {
		super(context, attributes);
		TypedArray typedArray = context.obtainStyledAttributes(attributes,
				StyleableIds.Styleable.CYTextView);
		// The local shadows the static field and is copied into it below; the default is 320 when
		// the attribute is absent.
		int maxWidth = typedArray.getInt(0, 320); // 一行最大宽度
		float textSize = typedArray.getDimension(2, 24);
		int textColor = typedArray.getColor(3, 0xaa000000);
		float extraSpacing = typedArray.getDimension(4, 15);
		// The value is read with getColor, but it is only used as an index from 0 to 3 into the
		// typeface switch below.
		int fontName = typedArray.getColor(1, 0); // 字体名称
		typedArray.recycle();
		// 初始化数据
		this.maxWidth = maxWidth;
		this.extraSpacing = extraSpacing;
		paint = new Paint();
		paint.setAntiAlias(true); // 抗锯齿
		paint.setColor(textColor);
		paint.setTextSize(textSize);// 字体大小
		// Indices outside 0 to 3 fall back to the default typeface, just as 0 does.
		switch (fontName) {
		case 0:
			paint.setTypeface(Typeface.DEFAULT);
			break;
		case 1:
			paint.setTypeface(Typeface.SANS_SERIF);
			break;
		case 2:
			paint.setTypeface(Typeface.SERIF);
			break;
		case 3:
			paint.setTypeface(Typeface.MONOSPACE);
			break;
		default:
			paint.setTypeface(Typeface.DEFAULT);
		}
	}

	/**
	 * 绘制的核心
	 */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		text = getText().toString();
		// 用来记录每一行的内容
		Vector<String> vector = new Vector<String>();
		Paint.FontMetrics fontMetrics = paint.getFontMetrics(); // 字体度量
		// The top metric is negative, so descent minus top is the full glyph height; for example,
		// top -22.3 and descent 5.1 give ceil(27.4)=28, plus a spacing of 15 gives 43.
		int fontHeight = (int) Math
				.ceil(fontMetrics.descent - fontMetrics.top)
				+ (int) extraSpacing;

		// 保存当前行开始字符的下标
		int startPos = 0;
		// 保存当前行文字宽度
		int currentWidth = 0;
		int lineNum = 0;
		int lineIndex = 0;

		// 遍历字符串，进行分行处理
		for (int i = 0; i < text.length(); i++) {
			char temp = text.charAt(i); // 字符
			float[] widths = new float[1]; // 保存每个字符的宽度
			// 取出字符的宽度
			String tempStr = String.valueOf(temp);
			// Measuring a one-character string fills only widths[0].
			paint.getTextWidths(tempStr, widths);
			// 判断是否是换行符
			if (temp == '\n') { // 如果是换行符. 换行
				lineNum++;
				// The substring stops before the newline, and the next line starts just after it.
				vector.addElement(text.substring(startPos, i));
				startPos = i + 1;
				currentWidth = 0;
			} else { // 不是换行符
				currentWidth += (int) Math.ceil(widths[0]); // 保存前i个字符的宽度
				// 测试该字符是否能放到当前一行
				if (currentWidth > maxWidth) {
					lineNum++;
					// The overflowing character is left out of this line; after i--, it is
					// measured again as the first character of the next line.
					vector.addElement(text.substring(startPos, i));
					startPos = i;// 重新保存当前行开始字符的下标
					currentWidth = 0;// 保存当前行文字宽度设为0
					// 这里控制累加i，i--重新将当前字符记录
					i--;
				} else if (i == text.length() - 1) {
					// 如果不能换行则判断是否到最后一个字符，如果是的话把该字符保存到Vector中
					lineNum++;
					// The final line is added only when the text ends on a non-newline character
					// that fits.
					vector.addElement(text.substring(startPos, text.length()));
				}
			}
		}
		// 计算出高度
		textHeight = fontHeight * lineNum + 2;
		// The rectangle is filled with the same paint as the text, over a maxWidth-by-maxWidth
		// square.
		canvas.drawRect(0, 0, maxWidth, maxWidth, paint);
		// 依次取出Vector里的每个String,并显示
		for (int i = 0; i < lineNum; i++) {
			String item = vector.elementAt(i);
			// The first baseline sits at y=30, and each later line is lower by fontHeight.
			canvas.drawText(item, 2, fontHeight * lineIndex + 30, paint);
			lineIndex++;
		}
	}

	/**
	 * 测量控件的大小
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// measureHeight calls computeTextHeight, which refreshes textHeight before it is used.
		int height = measureHeight(heightMeasureSpec);
		int width = measureWidth(widthMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * 高度测量MeasureSpec
	 * 
	 * @param measureSpec
	 * @return
	 */
	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// 计算文字高度
		computeTextHeight();
		int result = textHeight;
		// Only an UNSPECIFIED spec keeps the computed text height.
		if (specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}
		return result;
	}

	/**
	 * 计算文字的高度
	 */
	private void computeTextHeight() {
		// This uses the same wrapping rules as onDraw but only counts the lines.
		text = getText().toString();
		textHeight = 0;
		Paint.FontMetrics fontMetrics = paint.getFontMetrics(); // 字体度量
		int fontHeight = (int) Math
				.ceil(fontMetrics.descent - fontMetrics.top)
				+ (int) extraSpacing; // 字体的高度
		// 保存当前行开始字符的下标
		int startPos = 0;
		// 保存当前行文字宽度
		int currentWidth = 0;
		int lineNum = 0;
		// 遍历字符串，进行分行处理
		for (int i = 0; i < text.length(); i++) {
			char temp = text.charAt(i); // 字符
			float[] widths = new float[1]; // 保存每个字符的宽度
			// 取出字符的宽度
			String tempStr = String.valueOf(temp);
			paint.getTextWidths(tempStr, widths);
			// 判断是否是换行符
			if (temp == '\n') { // 如果是换行符. 换行
				lineNum++;
				startPos = i + 1;
				currentWidth = 0;
			} else { // 不是换行符
				currentWidth += (int) Math.ceil(widths[0]); // 保存前i个字符的宽度
				// 测试该字符是否能放到当前一行
				if (currentWidth > maxWidth) {
					lineNum++;
					startPos = i;// 重新保存当前行开始字符的下标
					currentWidth = 0;// 保存当前行文字宽度设为0
					// 这里控制累加i，i--重新将当前字符记录
					i--;
				} else if (i == text.length() - 1) {
					// 到最后一个字符时计为一行
					lineNum++;
				}
			}
		}
		// 计算出高度
		textHeight = fontHeight * lineNum + 2;
	}

	private int measureWidth(int measureSpec) {
		// 500 is used only when the spec is UNSPECIFIED.
		int result = 500;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}
		return result;
	}
}
