/*
 * Shows the pay_by_justtide layout and adds no behavior beyond what BaseActivity provides.
 */
package com.galriren.ry.pay.mobilepos;

import android.os.Bundle;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;

public class JusttideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_by_justtide);
	}

}
