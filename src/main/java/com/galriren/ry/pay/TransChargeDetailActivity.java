/*
 * Shows the details of one charge record that TransChargeRecordActivity.openDetails passes in as
 * string extras. The status goes into a header TextView, and five label/value rows are inflated
 * into the ll_charge_detail container. onCreate reads the extras, looks up the two views and calls
 * fillDetails once; the back view finishes the screen.
 */
package com.galriren.ry.pay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galriren.pay.net.AppContext;

public class TransChargeDetailActivity extends BaseActivity {
	private TextView statusView;
	private LinearLayout detailContainer;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_details);
		// These extra names match the ones put by TransChargeRecordActivity.openDetails, where
		// ORDSTATUS and TAUDITSTATUS carry the record's status names.
		String prdordno = getIntent().getStringExtra("PRDORDNO");
		String ordstatus = getIntent().getStringExtra("ORDSTATUS");
		String txamt = getIntent().getStringExtra("TXAMT");
		String netrecamt = getIntent().getStringExtra("NETRECAMT");
		String actdat = getIntent().getStringExtra("ACTDAT");
		String taudit = getIntent().getStringExtra("TAUDITSTATUS");
		userId = ((AppContext) getApplicationContext()).getUserMp();
		detailContainer = (LinearLayout) findViewById(R.id.ll_charge_detail);
		statusView = (TextView) findViewById(R.id.tv_charge_detail_orderStatus);

		// Arguments are positional: the order number goes into the parameter named ordBalance and
		// fills the 交易号 row, and netrecamt fills the 到账金额 row.
		fillDetails(ordstatus, netrecamt, prdordno, txamt, actdat, taudit);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
	}

	/**
	 * Rows appear in call order, from top to bottom: trade number, amount, received amount, time
	 * and audit status. Each call appends rows without clearing the container.
	 */
	private void fillDetails(String status, String netRec, String ordBalance,
			String amount, String orderTime, String taudit) {
		statusView.setText(status);
		// add 交易号
		LayoutInflater flater = LayoutInflater.from(this);
		// Inflating with a null parent means the layout_ attributes on the item root are ignored;
		// the row gets the container's default LinearLayout params when it is added.
		LinearLayout dealTitle = (LinearLayout) flater.inflate(
				R.layout.deal_detail_item_explain, null);
		TextView tvKey = (TextView) dealTitle
				.findViewById(R.id.deal_detail_explain_key);
		tvKey.setText("交易号");
		TextView tvValue = (TextView) dealTitle
				.findViewById(R.id.deal_detail_explain_value);
		tvValue.setText(ordBalance);
		detailContainer.addView(dealTitle);

		// add 交易金额
		LinearLayout ordMaoney = (LinearLayout) flater.inflate(
				R.layout.deal_detail_item_amt, null);
		TextView tvKey2 = (TextView) ordMaoney
				.findViewById(R.id.deal_detail_amt_key);
		tvKey2.setText("交易金额");
		TextView tvValue2 = (TextView) ordMaoney
				.findViewById(R.id.deal_detail_amt_value);
		tvValue2.setText(amount);
		detailContainer.addView(ordMaoney);

		// Reuses the amount row layout with a different label, so both money rows share one look.
		LinearLayout ordMaction = (LinearLayout) flater.inflate(
				R.layout.deal_detail_item_amt, null);
		TextView tv1Key2 = (TextView) ordMaction
				.findViewById(R.id.deal_detail_amt_key);
		tv1Key2.setText("到账金额");
		TextView tv1Value2 = (TextView) ordMaction
				.findViewById(R.id.deal_detail_amt_value);
		tv1Value2.setText(netRec);
		detailContainer.addView(ordMaction);

		// add 交易时间
		LinearLayout dealTime = (LinearLayout) flater.inflate(
				R.layout.deal_detail_item_explain, null);
		TextView tvKey3 = (TextView) dealTime
				.findViewById(R.id.deal_detail_explain_key);
		tvKey3.setText("交易时间");
		TextView tvValue3 = (TextView) dealTime
				.findViewById(R.id.deal_detail_explain_value);
		tvValue3.setText(orderTime);
		detailContainer.addView(dealTime);

		// The audit row uses its own status layout with separate key and value ids.
		LinearLayout ordMaction1 = (LinearLayout) flater.inflate(
				R.layout.deal_detail_item_status, null);
		TextView key2 = (TextView) ordMaction1
				.findViewById(R.id.deal_detail_status_key);
		key2.setText("审核状态");
		TextView ta = (TextView) ordMaction1
				.findViewById(R.id.deal_detail_status_value);
		ta.setText(taudit);
		detailContainer.addView(ordMaction1);

	}
}
