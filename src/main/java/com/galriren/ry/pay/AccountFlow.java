/*
 * Displays the transaction-info layout and attaches no data or listeners to it.
 */
package com.galriren.ry.pay;

import android.os.Bundle;

public class AccountFlow extends BaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.my_wealth_info_trans);
		
		super.onCreate(savedInstanceState);		
	}
		
}
