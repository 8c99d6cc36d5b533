/*
 * Shows the details of one withdrawal order. onCreate takes the order number from the prdOrdNo
 * extra and the user code from AppContext. LoadDetailsTask then requests code "800027" through
 * NetCommunicate.fetchDocumentMap behind a LoadingDialog the user cannot dismiss. When RSPCOD is
 * "000000", showDetails inflates one row per field: type, status and amount go into
 * titleContainer, and order number, bank, formatted card number and time go into detailsContainer.
 * A red remark row is added when the status name does not contain "成功".
 */
package com.galriren.ry.pay;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galriren.ry.pay.util.BankCardFormatter;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.util.HashMap;
import java.util.Map;

/**
 * 我要提现交易详情
 * 
 */
public class WithdrawDetailsActivity extends BaseActivity
{

	private TextView orderStatusView;
	private TextView transportNameView;
	private LinearLayout detailsContainer;
	private LinearLayout titleContainer;
	private String userCode;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_details);
		Intent intent = getIntent();
		String orderNo = intent.getStringExtra("prdOrdNo");
		userCode = ((AppContext) getApplicationContext()).getUserMp();
		detailsContainer = (LinearLayout) findViewById(R.id.ll_withdraw_detail);
		orderStatusView = (TextView) findViewById(R.id.tv_withdraw_detail_orderStatus);

		transportNameView = (TextView) findViewById(R.id.tv_withdraw_detail_transportName);

		titleContainer = (LinearLayout) findViewById(R.id.show_title);
		// The String[] is passed as the varargs array itself, so doInBackground can cast it back
		// to String[]. The order must match requestDetails: user code first, order number second.
		new LoadDetailsTask().execute(new String[] { userCode, orderNo });
	}

	private void showDetails(Map<String, Object> map)
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout layout;

		// With a null root, the layout_ attributes on the row's root element are not applied; the
		// row takes the default layout params of the container it is added to.
		layout = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_amt,
				null);
		((TextView) layout.findViewById(R.id.deal_detail_amt_key)).setText("业务类型");
		((TextView) layout.findViewById(R.id.deal_detail_amt_value))
				.setText(StringUtil.toText(map.get("TRANSORTNAME")));
		// The summary rows use deal_detail_item_amt and go into titleContainer; the rows further
		// down use deal_detail_item_explain and go into detailsContainer.
		titleContainer.addView(layout);

		layout = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_amt,
				null);
		((TextView) layout.findViewById(R.id.deal_detail_amt_key)).setText("交易状态");
		((TextView) layout.findViewById(R.id.deal_detail_amt_value))
				.setText(StringUtil.toText(map.get("ORDSTATUSNAME")));
		titleContainer.addView(layout);

		layout = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_amt,
				null);
		((TextView) layout.findViewById(R.id.deal_detail_amt_key)).setText("交易金额");
		((TextView) layout.findViewById(R.id.deal_detail_amt_value))
				.setText(StringUtil.toText(map.get("CASHAMT")));
		titleContainer.addView(layout);

		layout = (LinearLayout) inflater.inflate(
				R.layout.deal_detail_item_explain, null);
		((TextView) layout.findViewById(R.id.deal_detail_explain_key))
				.setText("交易号");
		((TextView) layout.findViewById(R.id.deal_detail_explain_value))
				.setText(StringUtil.toText(map.get("PRDORDNO")));
		detailsContainer.addView(layout);

		layout = (LinearLayout) inflater.inflate(
				R.layout.deal_detail_item_explain, null);
		((TextView) layout.findViewById(R.id.deal_detail_explain_key))
				.setText("提现银行");
		((TextView) layout.findViewById(R.id.deal_detail_explain_value))
				.setText(StringUtil.toText(map.get("BANKNAME")));
		detailsContainer.addView(layout);
		
		layout = (LinearLayout) inflater.inflate(
				R.layout.deal_detail_item_explain, null);
		((TextView) layout.findViewById(R.id.deal_detail_explain_key))
				.setText("银行卡号");
		((TextView) layout.findViewById(R.id.deal_detail_explain_value))
		.setText(BankCardFormatter.format(StringUtil.toText(map.get("BANKNO"))));
		// The card number passes through StringUtil.toText before BankCardFormatter.format, so the
		// formatter receives a String.
		detailsContainer.addView(layout);
		
		layout = (LinearLayout) inflater.inflate(
				R.layout.deal_detail_item_explain, null);
		((TextView) layout.findViewById(R.id.deal_detail_explain_key))
				.setText("交易时间");
		((TextView) layout.findViewById(R.id.deal_detail_explain_value))
				.setText(StringUtil.toText(map.get("ORDERDATE")));
		detailsContainer.addView(layout);
		
		String ordstatusname = StringUtil.toText(map.get("ORDSTATUSNAME"));
		// This is a plain substring test. A status name containing "成功" hides the remark, while
		// any other name, including an empty one, adds a red row showing FAILSMR.
		if(!ordstatusname.contains("成功")){
			layout = (LinearLayout) inflater.inflate(
					R.layout.deal_detail_item_comment, null);
			((TextView) layout.findViewById(R.id.deal_detail_comment_key))
					.setText("备注");
			((TextView) layout.findViewById(R.id.deal_detail_comment_value))
					.setText(StringUtil.toText(map.get("FAILSMR")));
			((TextView) layout.findViewById(R.id.deal_detail_comment_value))
			.setTextColor(Color.RED);
			detailsContainer.addView(layout);
		}
		
	}

	class LoadDetailsTask extends AsyncTask
	{
		private LoadingDialog loadingDialog;

		@Override
		protected Object doInBackground(Object[] arg0)
		{
			return requestDetails((String[]) arg0);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			handleDetails((Map<String, Object>) result);
		}

		@Override
		protected void onPreExecute()
		{
			loadingDialog = new LoadingDialog(WithdrawDetailsActivity.this);
			// Unlike the dialogs in UserInfoActivity, this one cannot be dismissed by the user,
			// because LoadingDialog passes key handling on to Dialog.
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			super.onPreExecute();
		}

		protected Map<String, Object> requestDetails(String... param)
		{
			Map<String, Object> request = new HashMap<String, Object>();
			request.put("USRMP", param[0]);
			request.put("prdOrdNo", param[1]);
			return NetCommunicate.fetchDocumentMap(RequestBuilder.build(WithdrawDetailsActivity.this,
					"800027"), request);
		}

		protected void handleDetails(Map<String, Object> result)
		{
			// The dialog closes on every outcome. "099990" calls showSessionExpiredDialog, while
			// other codes and a null result leave the screen without details or a message.
			loadingDialog.cancel();
			if (result != null)
			{
				if ("000000".equals(result.get("RSPCOD")))
				{
					showDetails(result);
				}
				else if ("099990".equals(result.get("RSPCOD")))
				{
					showSessionExpiredDialog();
				}

			}
			super.onPostExecute(result);
		}
	}

}
