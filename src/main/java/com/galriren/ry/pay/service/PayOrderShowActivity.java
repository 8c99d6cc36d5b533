/*
 * Shows an order's name, number and amount from the intent and submits a password payment for it.
 * pwdWatcher enables the confirm button whenever the input is non-empty. A tap builds an 8-string
 * array in submitPayment, and PayOrderSubmitTask posts it as request 800221 on a background
 * thread. handleResponse then routes the reply by RSPCOD. The array order in submitPayment must
 * match the value[] indices in requestPayment.
 */
package com.galriren.ry.pay.service;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.ShowMsgActivity;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

public class PayOrderShowActivity extends BaseActivity{

	private TextView orderNameView; // 商品名
	private TextView orderNoView; // 订单号
	private TextView amountView; // 支付金额
	private EditText payPwdInput; // 支付密码
	private Button confirmButton; // 确认支付按钮
	private String orderName; // 订单名
	private String orderNo; // 订单号
	private String orderAmount; // 支付总金额
	/**
	 * Merchant id from AppContext, sent as USRMP.
	 */
	private String userKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_order_show);

		orderName = this.getIntent().getStringExtra("PRDNAME");
		orderNo = this.getIntent().getStringExtra("ORD_ID");
		orderAmount = this.getIntent().getStringExtra("ORD_AMT");
		userKey = ((AppContext)getApplicationContext()).getMerchantId();

		// 加载页面
		initViews();
	}

	/**
	 * 初始化页面
	 */
	private void initViews() {
		orderNameView = (TextView) findViewById(R.id.tv_pay_order_show_order_name);
		orderNoView = (TextView )findViewById(R.id.tv_pay_order_show_order_no);
		amountView = (TextView )findViewById(R.id.tv_pay_order_show_pay_money);

		orderNameView.setText(orderName);
		orderNoView.setText(orderNo);
		// The ￥ sign is for display only; AMOUNT is sent as the raw ORD_AMT string.
		amountView.setText("￥" + orderAmount);

		payPwdInput = (EditText) findViewById(R.id.et_pay_order_show_pay_pwd);
		payPwdInput.addTextChangedListener(pwdWatcher);
		confirmButton = (Button) findViewById(R.id.btn_pay_order_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitPayment();
			}
		});
	}
	TextWatcher pwdWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// An empty field disables and greys the button, and any single character enables it,
			// so no length check happens before submit.
			if(s.length() == 0){
				confirmButton.setEnabled(false);
				confirmButton.setBackgroundResource(R.drawable.bg_rect_corner_gray);
			}else{
				confirmButton.setEnabled(true);
				confirmButton.setBackgroundResource(R.drawable.btn_next_step);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	};
	/**
	 * 提交支付
	 */
	private void submitPayment() {
		String userToken = userKey;
		// The trimmed password is sent as PAYPWD without any encryption in this class. The card
		// number and card password go out empty, and TRATYP and PAYTYPE are both "00".
		String payPassword = payPwdInput.getText().toString().trim();
		String cardPwd = "";
		String cardAmount = orderAmount;
		String cardType = "00";
		String orderId = orderNo;
		String cardNo = "";
		PayOrderSubmitTask task = new PayOrderSubmitTask();
		task.execute(new String[]{
				userToken,
				orderId,
				cardType,
				cardNo,
				cardAmount,
				payPassword,
				cardPwd,
				"00"
		});
	}

	private void openResultPage(String s,String msg) {
		Intent intent = new Intent(PayOrderShowActivity.this,ShowMsgActivity.class);
		intent.putExtra("code", s);
		intent.putExtra("msg",msg);
		startActivity(intent);
	}

	/**
	 * 進行交易
	 */
	class PayOrderSubmitTask extends AsyncTask<String, Object, Object> {
		private LoadingDialog loadingDialog;

		@Override
		protected Object doInBackground(String... args) {
			return requestPayment(args);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResponse((Map<String, Object>) result);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(PayOrderShowActivity.this);
			loadingDialog.show();
			super.onPreExecute();
		}

		/**
		 * Runs on the background thread and posts the fields under request code 800221.
		 */
		protected Map<String, Object> requestPayment(String... value) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP",value[0]);
			map.put("ORD_ID", value[1]);
			map.put("TRATYP", value[2]);
			map.put("BANKNO", value[3]);
			map.put("AMOUNT", value[4]);
			map.put("PAYPWD", value[5]);
			map.put("CARD_PWD", value[6]);
			map.put("PAYTYPE", value[7]);
			return NetCommunicate.fetchDocumentMap(
					RequestBuilder.buildRequest(PayOrderShowActivity.this,"800221"),
					map);
		}

		protected void handleResponse(Map<String, Object> result) {
			// Cancelled without an isFinishing check.
			loadingDialog.cancel();
			if (result != null) {
				// Success opens the result page but leaves this screen open.
				if ("000000".equals(result.get("RSPCOD"))) {
					openResultPage(result.get("RSPCOD").toString(),
							result.get("RSPMSG").toString());
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					// Any other code keeps this screen open and only shows RSPMSG as a toast.
					Toast.makeText(PayOrderShowActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			}
			super.onPostExecute(result);
		}
	}
}
