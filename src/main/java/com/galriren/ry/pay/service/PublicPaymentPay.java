/*
 * Shows a bill that PublicPaymentSearch found and submits its payment. initViews copies the bill
 * fields from intent extras and displays them. The pay button runs submitPayment, which checks the
 * password and required fields before calling requestPayment. requestPayment packs twelve
 * positional values into a post map, shows a progress dialog and enqueues the request on the
 * RequestHandler. On the success code the callback opens ShowMsgActivity and closes this screen.
 * On the expiry code it shows the session-expired dialog, and on any other code it toasts the
 * server message. Each callback path ends by cancelling the progress dialog.
 */
package com.galriren.ry.pay.service;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.ShowMsgActivity;
import com.galriren.pay.net.AppContext;
import com.galriren.ry.pay.tools.RequestHandler;
import com.galriren.ry.pay.tools.RequestTask;
import com.galriren.ry.pay.tools.ResponseCallback;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class PublicPaymentPay extends BaseActivity implements View.OnClickListener {
	private ProgressDialog progressDialog;
	private String userId;
	EditText payPwdInput;
    private RequestHandler requestQueue;

	/**
	 * Bill values are set once in initViews from the intent extras; an absent extra leaves its
	 * field null.
	 */
	private String balance;
	private String contractNo;
	private String userCode;
	private String accountName;
	private String txnAmt;
	private String payProjectId;
	private String provinceId;
	private String cityId;
	private String payUnitId;
	private String account;
	private String feeType;
	private String fee;

	/**
	 * Re-read from the input on every pay click, so only the latest entry is sent.
	 */
	private String payPwd;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_payment_water_pay);
		requestQueue = new RequestHandler(3);
		initViews();
	}

	private void initViews() {
        progressDialog = new ProgressDialog(this);
		userId = ((AppContext) getApplication()).getUserMp();
		balance = getIntent().getStringExtra("balance");
		// The keys contractno, usercode, txnamt and feetype are lowercase while the others are
		// camelCase; each must match the name PublicPaymentSearch puts, or the field stays null.
		contractNo = getIntent().getStringExtra("contractno");
		userCode = getIntent().getStringExtra("usercode");
		accountName = getIntent().getStringExtra("accountName");
		txnAmt = getIntent().getStringExtra("txnamt");
		payProjectId = getIntent().getStringExtra("payProjectId");
		provinceId = getIntent().getStringExtra("provinceId");
		cityId = getIntent().getStringExtra("cityId");
		payUnitId = getIntent().getStringExtra("payUnitId");
		account = getIntent().getStringExtra("account");
		feeType = getIntent().getStringExtra("feetype");
		fee = getIntent().getStringExtra("fee");
		// The text views below prepend an empty string, so a null field is displayed as the text
		// null instead of throwing.
		payPwdInput = (EditText) this.findViewById(R.id.et_pay_pwd);
		((TextView)findViewById(R.id.pay_account)).setText(""+account);
		((TextView)findViewById(R.id.pay_username)).setText(""+accountName);
		((TextView)findViewById(R.id.pay_actl_amt)).setText(balance+" 元");
		((TextView)findViewById(R.id.pay_tran_amt)).setText(txnAmt+" 元");
		((TextView)findViewById(R.id.pay_fee)).setText(fee+"元");

		((Button)findViewById(R.id.public_payment_btn_pay)).setOnClickListener(this);
		((TextView)findViewById(R.id.public_pay_btn_back)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if(vId == R.id.public_pay_btn_back) {
			finish();
		}
		if(vId == R.id.public_payment_btn_pay) {
			submitPayment();
		}
	}
	private void submitPayment() {
		payPwd = payPwdInput.getText().toString();
		// Checks run in order: an empty password first, then six required bill fields. provinceId,
		// cityId, payUnitId, contractNo and feeType are not checked, and a password of spaces
		// passes.
		if ("".equals(payPwd)) {
			Toast.makeText(this, "请输入支付密码", Toast.LENGTH_SHORT).show();
		} else if (!isFilled(balance) || !isFilled(accountName) || !isFilled(account)
				|| !isFilled(payProjectId)
				|| !isFilled(txnAmt) || !isFilled(fee)) {
			Toast.makeText(this, "获取当前页面信息异常", Toast.LENGTH_SHORT).show();
		} else {

			// Argument order is the contract with requestPayment's params indices; balance, at
			// index 6, becomes ACTPRICE.
			requestPayment(userId, payProjectId, provinceId, cityId,
					payUnitId, account,
					balance, txnAmt, contractNo, feeType,
					fee, payPwd);
		}
		
	}
	/**
	 * Null and the empty string count as not filled; whitespace counts as filled.
	 */
	private Boolean isFilled(String s) {
		if (s==null||"".equals(s))
			return Boolean.valueOf(false);
		return Boolean.valueOf(true);
	}

	/**
	 * Each params index maps to one post key, so a call with fewer than twelve values throws
	 * ArrayIndexOutOfBoundsException while the map is built.
	 */
	private void requestPayment(String... params) {
		Map<String, Object> postMap = new HashMap<String, Object>();
		postMap.put("USRMP", params[0]);
		postMap.put("PAYPROJECTID", params[1]);
		postMap.put("PROVINCEID", params[2]);
		postMap.put("CITYID", params[3]);
		postMap.put("PAYUNITID", params[4]);
		postMap.put("ACCOUNT", params[5]);
		postMap.put("ACTPRICE", params[6]);
		postMap.put("TXNAMT", params[7]);
		postMap.put("CONTRACTNO", params[8]);
		postMap.put("FEETYPE", params[9]);
		postMap.put("FEE", params[10]);
		postMap.put("PAYPWD", params[11]);
		String url = RequestBuilder.buildUrl(this, "800258");
		RequestTask requestTask = new RequestTask(url, postMap,
				new ResponseCallback() {

					@Override
					public void onSuccess(Map<String, Object> result, int code) {
						// Comparing from the constant side means a missing RSPCOD falls through to
						// the final branch instead of throwing.
						if ("000000".equals(result.get("RSPCOD"))) {
							showResult(StringUtil.valueOf(result.get("RSPCOD")),StringUtil.valueOf(result.get("RSPMSG")));
							// Finishing after starting the result screen removes this screen from
							// the back stack, so back does not return to the paid bill.
							finish();
						} else if ("099990".equals(result.get("RSPCOD"))) {
							showSessionExpiredDialog();
						} else {
							String rspmsg = StringUtil.valueOf(result.get("RSPMSG"));
							Toast.makeText(PublicPaymentPay.this, rspmsg, Toast.LENGTH_SHORT).show();
						}
						progressDialog.cancel();
					}

					@Override
					public void onFailure(int rspCode) {
						Toast.makeText(PublicPaymentPay.this, "网络环境异常",
								Toast.LENGTH_SHORT).show();
						progressDialog.cancel();
					}
				});
		// The dialog is shown before enqueueing so it is already visible when a callback cancels
		// it.
		progressDialog.setMessage("正在跳转，请稍后...");
		progressDialog.show();
		requestQueue.enqueue(requestTask);
	}

	public void showResult(String code, String msg) {
		Intent it = new Intent(this,ShowMsgActivity.class);
		it.putExtra("code", StringUtil.valueOf(code));
		it.putExtra("msg", StringUtil.valueOf(msg));
		startActivity(it);
	}
}
