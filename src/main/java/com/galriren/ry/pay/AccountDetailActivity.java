/*
 * Shows the account detail layout and adds no behavior beyond inflating it.
 */
package com.galriren.ry.pay;

import android.os.Bundle;

public class AccountDetailActivity extends BaseActivity{	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_detail_activity);
	}
}
