/*
 * Shows one refund record that the previous screen passes in under the "info" extra, filling each
 * text field from the record's getters. The address line works as a link: tapping it hands the
 * record's address to the system as a URL to view, and the line is hidden when that address is
 * empty.
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.beans.RefundRecordBean;
import com.galriren.ry.pay.util.StringUtil;

import java.io.Serializable;

public class RefundRecordDetail extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refund_record_detail);
		Intent lastInent = getIntent();
		Serializable obj = lastInent.getSerializableExtra("info");
		// The extra must hold a RefundRecordBean, because the cast and the log call below both
		// depend on it being present.
		final RefundRecordBean record = (RefundRecordBean) obj;
		Log.i("RefunRecordDetail",record.toString());
		((TextView)findViewById(R.id.orderid)).setText(record.getOrderNo());
		((TextView)findViewById(R.id.order_status)).setText(record.getOrderStatus());
		((TextView)findViewById(R.id.order_txamt)).setText(record.getOrderTxamt());
		((TextView)findViewById(R.id.from_bank)).setText(record.getFromBank());
		((TextView)findViewById(R.id.to_bank)).setText(record.getToBank());
		((TextView)findViewById(R.id.order_time)).setText(record.getTime());
		final TextView address = (TextView) findViewById(R.id.address);
		final String url = StringUtil.valueOf(record.getAddress());
		// A view set to GONE takes no space and cannot be tapped, so the click listener below only
		// fires when the URL is non-empty.
		if("".equals(url)) address.setVisibility(View.GONE);
		address.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                startActivity(intent);
			}
		});
	}
}
