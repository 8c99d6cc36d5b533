/*
 * Shows one of two agreement texts chosen by the "agreementType" extra: "0" shows the transfer and
 * remittance agreement, and any other value, including a missing extra, shows the credit card
 * repayment agreement. The back view closes the screen.
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;

public class AgreementActivity extends BaseActivity {

	private TextView titleView;
	private TextView contentView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.agreement_activity);
		Intent intent = getIntent();
		String type = intent.getStringExtra("agreementType");
		titleView = (TextView) findViewById(R.id.title);
		contentView = (TextView) findViewById(R.id.aa_tv_content);
		TextView back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		if ("0".equals(type)) {
			titleView.setText("转账汇款服务协议");
			contentView.setText(R.string.account_transfer_agreement);
		} else {
			titleView.setText("信用卡还款服务协议");
			contentView.setText(R.string.credit_agreement);
		}
	}

}
