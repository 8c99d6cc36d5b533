/*
 * Base fragment that stores an integer index for callers to set and read, plus a tag string.
 */
package com.galriren.ry.pay.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
	protected String tag = "BaseFragment";
	private int index;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
