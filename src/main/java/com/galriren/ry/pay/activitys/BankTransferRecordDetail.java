/*
 * Shows the bank_transfer_record_detail layout and adds no logic beyond what BaseActivity
 * provides.
 */
package com.galriren.ry.pay.activitys;

import android.os.Bundle;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;

public class BankTransferRecordDetail extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_transfer_record_detail);
	}

}
