/*
 * Callback for a click in a dropdown dialog list, passing the row position and a flag string.
 */
package com.galriren.ry.pay.widget;

public interface DropdownDialogListItemClickListener {
	/**
	 * 列表项点击
	 * 
	 * @param position
	 * @param flag
	 */
	public void onItemClick(int position, String flag);
}
