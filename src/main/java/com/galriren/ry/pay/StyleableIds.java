/*
 * Holds attribute arrays and their index constants, in the shape of Android's generated styleable
 * resources. Each int[] lists attribute resource IDs in a fixed order, and each companion int is
 * the position of one attribute inside that array. For example, CYTextView_textSize is 2 because
 * R.attr.textSize is the third entry of CYTextView.
 */
package com.galriren.ry.pay;

public final class StyleableIds
{
	/**
	 * Constants come in groups named after their array, and each index must stay in step with its
	 * array. Inserting or reordering an entry therefore means renumbering every constant in that
	 * group.
	 */
	public static final class Styleable
	{

		/** 类型：可引用资源 ，英译：preferenceLayoutChild */
		public static final int TogglePrefAttrs_android_preferenceLayoutChild = 0;
		/**
		 * Index 0 is correct because CircleImageView, declared further down, holds a single entry,
		 * R.attr.name.
		 */
		public static final int CircleImageView_name = 0;
		/**
		 * Points at R.attr.circleBackground, the first of the four Circle entries; the other
		 * Circle indices follow the array order 1 to 3.
		 */
		public static final int Circle_circleBackground = 0;
		/** 属性集合 */
		public static final int[] CYTextView = { R.attr.textwidth, R.attr.typeface, R.attr.textSize,
				R.attr.textColor, R.attr.lineSpacingExtra };
		/** 在 CYTextView 数组中的索引：{@value} */
		public static final int CYTextView_lineSpacingExtra = 4;
		/** 在 CYTextView 数组中的索引：{@value} */
		public static final int CYTextView_textSize = 2;
		/** 在 CYTextView 数组中的索引：{@value} */
		public static final int CYTextView_textColor = 3;
		/** 在 CYTextView 数组中的索引：{@value} */
		public static final int CYTextView_textwidth = 0;
		/** 在 CYTextView 数组中的索引：{@value} */
		public static final int CYTextView_typeface = 1;

		/**
		 * Lists a framework attribute, android.R.attr.galleryItemBackground, rather than an app
		 * attribute, and like TogglePrefAttrs it has one entry.
		 */
		public static final int[] HotelGallery = { android.R.attr.galleryItemBackground };
		/**
		 * Zero because galleryItemBackground is the array's only element.
		 */
		public static final int HotelGallery_android_galleryItemBackground = 0;

		/** 属性集合 */
		public static final int[] TogglePrefAttrs = { android.R.attr.preferenceLayoutChild };
		
		/** 属性集合 */
		public static final int[] CircleImageView = { R.attr.name };
		/** 属性集合 */
		public static final int[] Circle = { R.attr.circleBackground, R.attr.firstChildPosition, R.attr.rotateToCenter, R.attr.isRotating };
		/** 在 Circle 数组中的索引：{@value} */
		public static final int Circle_rotateToCenter = 2;
		/** 在 Circle 数组中的索引：{@value} */
		public static final int Circle_isRotating = 3;
		/** 在 Circle 数组中的索引：{@value} */
		public static final int Circle_firstChildPosition = 1;

		/** 属性集合 */
		public static final int[] com_facebook_like_view = {
				R.attr.com_facebook_foreground_color, R.attr.com_facebook_object_id,
				R.attr.com_facebook_object_type, R.attr.com_facebook_style, R.attr.com_facebook_auxiliary_view_position,
				R.attr.com_facebook_horizontal_alignment };
		/** 在 com_facebook_like_view 数组中的索引：{@value} */
		public static final int com_facebook_like_view_com_facebook_foreground_color = 0;
		/** 在 com_facebook_like_view 数组中的索引：{@value} */
		public static final int com_facebook_like_view_com_facebook_horizontal_alignment = 5;
		/** 在 com_facebook_like_view 数组中的索引：{@value} */
		public static final int com_facebook_like_view_com_facebook_object_id = 1;
		/** 在 com_facebook_like_view 数组中的索引：{@value} */
		public static final int com_facebook_like_view_com_facebook_object_type = 2;
		/** 在 com_facebook_like_view 数组中的索引：{@value} */
		public static final int com_facebook_like_view_com_facebook_style = 3;
		/** 在 com_facebook_like_view 数组中的索引：{@value} */
		public static final int com_facebook_like_view_com_facebook_auxiliary_view_position = 4;

		/** 属性集合 */
		public static final int[] com_facebook_login_view = { R.attr.com_facebook_confirm_logout, R.attr.com_facebook_login_text,
				R.attr.com_facebook_logout_text, R.attr.com_facebook_tooltip_mode };
		/** 在 com_facebook_login_view 数组中的索引：{@value} */
		public static final int com_facebook_login_view_com_facebook_confirm_logout = 0;
		/** 在 com_facebook_login_view 数组中的索引：{@value} */
		public static final int com_facebook_login_view_com_facebook_tooltip_mode = 3;
		/** 在 com_facebook_login_view 数组中的索引：{@value} */
		public static final int com_facebook_login_view_com_facebook_login_text = 1;
		/** 在 com_facebook_login_view 数组中的索引：{@value} */
		public static final int com_facebook_login_view_com_facebook_logout_text = 2;

		/** 属性集合 */
		public static final int[] com_facebook_profile_picture_view = { R.attr.com_facebook_preset_size,
				R.attr.com_facebook_is_cropped };
		/** 在 com_facebook_profile_picture_view 数组中的索引：{@value} */
		public static final int com_facebook_profile_picture_view_com_facebook_is_cropped = 1;
		/** 在 com_facebook_profile_picture_view 数组中的索引：{@value} */
		public static final int com_facebook_profile_picture_view_com_facebook_preset_size = 0;
	}
}
