/*
 * Shows an order-number field and a scan button. The button opens MipcaActivityCapture with
 * request code 1. When it returns RESULT_OK, the scanned text is shown in a toast and, if it looks
 * like a URL, offered through a share chooser.
 */
package com.galriren.ry.pay.bank;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.zxing.MipcaActivityCapture;

public class OrderPayActivity extends BaseActivity {

	private EditText orderNoEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_order_pay);
		orderNoEdit = (EditText) findViewById(R.id.et_bank_order_pay_no);
		findViewById(R.id.btn_bank_order_pay_zxing).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent openCameraIntent = new Intent();
				openCameraIntent.setClass(OrderPayActivity.this, MipcaActivityCapture.class);
				// CLEAR_TOP means that if a capture activity is already in the task, the
				// activities above it are finished instead of a second copy being stacked.
				openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(openCameraIntent, 1);
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Only request code 1 is handled; other codes fall through the switch.
		case 1:
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				String result = extras.getString("result");
				Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
				// share scanned URLs
				if (result.matches("[a-zA-Z]+://[^\\s]*")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_TEXT, extras.getString("result"));
					intent.setType("text/plain");
					startActivity(Intent.createChooser(intent, "分享给好友"));
				}
			}
			break;
		}

	}
}
