/*
 * Collects a withdrawal amount and remark for the card chosen earlier, asks the server for the fee
 * with request 800039, then forwards everything to a confirmation screen. The FLAG extra selects
 * the mode: "0" goes to AccountWithdrawActivityConfirm, while "1" first checks the amount against
 * the TOUSE balance and goes to AccountWithdrawActivityConfirm2. submitWithdraw validates input on
 * the UI thread before WithdrawTask runs the request, and the amount and accountName fields it
 * sets are read again when the result arrives. After forwarding, the activity finishes.
 */
package com.galriren.ry.pay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.util.BankCardFormatter;
import com.galriren.ry.pay.util.AmountValidator;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.util.HashMap;

public class AccountWithdrawActivity extends BaseActivity implements OnClickListener{
	private EditText remarkInput;
	private Button confirmButton;
	private EditText amountInput;
	private String amount;
	/**
	 * Starts at "0.00" and falls back to it whenever the server returns no fee.
	 */
	private String fee = "0.00";
	private String transferFee = "";
	private String flag;// 提现类型："0" 账户提现，"1" 现金账户提现
	private String balance;// 可用余额
	TextView titleView;//标题
	LinearLayout linearLayout;
	ImageView imageView;
	private TextView cardNoView;
	private TextView nameView;
	private TextView balanceView;
	private String accountName;
	private String bankCardNo;
	private String userId;
	private ProgressDialog progressDialog;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_withdraw);
		
		// The card number and account holder name come from the extras set by the card list
		// screen.
		bankCardNo = getIntent().getExtras().getString("BANKCARDNO");
		accountName = getIntent().getExtras().getString("ACCOUNTNAME");
		userId = ((AppContext) getApplicationContext()).getUserMp();
		flag = getIntent().getStringExtra("FLAG");
		// TOUSE is shown as the available balance and, in mode "1" only, parsed for the balance
		// check.
		balance = getIntent().getStringExtra("TOUSE");
		initViews();
	}	
		
	private void initViews() {
		imageView = (ImageView)findViewById(R.id.img);
		titleView = (TextView)findViewById(R.id.withraw_title);
		linearLayout = (LinearLayout)findViewById(R.id.linear);
		// Any flag other than "0" gets the cash-account title and reveals the extra row and image.
		if(flag.equals("0")){
			titleView.setText("账户提现");
			titleView.setTextSize(20);
		}else{
			titleView.setText("现金账户提现");
			titleView.setTextSize(18);
			linearLayout.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.VISIBLE);
		}
		
		balanceView = (TextView) findViewById(R.id.tv_use_trans_card);
		// The raw balance string gets a yuan suffix, so "12.50" displays as "12.50元".
		balanceView.setText(balance+"元");
		cardNoView = (TextView) findViewById(R.id.tv_account_withdraw_bank_card_no);
		cardNoView.setText(BankCardFormatter.format(bankCardNo));		
		nameView = (TextView) findViewById(R.id.et_account_withdraw_name);
		nameView.setText(accountName);
		
		remarkInput = (EditText) findViewById(R.id.et_account_withdraw_explain);
		findViewById(R.id.btn_back).setOnClickListener(this);
		confirmButton = (Button) findViewById(R.id.btn_account_withdraw_confirm);
		confirmButton.setOnClickListener(AccountWithdrawActivity.this);
		amountInput = (EditText) findViewById(R.id.et_account_withdraw_money);
	}

	@Override
	public void onClick(View v) {
		// Two separate checks rather than else-if; the ids differ, so at most one branch runs.
		if (v.getId() == R.id.btn_back) {
			finish();
		}
		
		if (v.getId() == R.id.btn_account_withdraw_confirm) {
			submitWithdraw();		
		}
	}

	private void submitWithdraw() {
		// The name is read back from the view at submit time and overwrites the value taken from
		// the extras.
		accountName = nameView.getText().toString();
		// Checks run in order: empty name, empty amount, then AmountValidator; the first failure
		// shows a toast and stops, and only when all pass does the task start.
		if(accountName.equals("")){
			Toast.makeText(AccountWithdrawActivity.this, "请输入开户户名", Toast.LENGTH_SHORT).show();
		}else{
		amount = amountInput.getText().toString();
		if(amount.equals("")){
			Toast.makeText(AccountWithdrawActivity.this, "请输入提现金额", Toast.LENGTH_SHORT).show();
		}else{
				if (!AmountValidator.isValid(amount)) {
					Toast.makeText(AccountWithdrawActivity.this,
							"请输入正确的提现金额,至少1元", Toast.LENGTH_SHORT).show();
				} else {
					// Amount first, then user id, matching params[0] and params[1] in
					// requestWithdraw.
					new WithdrawTask().execute(new String[] {amount, userId});
				}
			}
		}
	}
	
	class WithdrawTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return requestWithdraw((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleWithdrawResult((HashMap<String, Object>) result);
		}		
		
		@Override
		protected void onPreExecute() {
			// A non-cancelable dialog keeps the user on this screen until the fee result arrives.
			progressDialog = new ProgressDialog(AccountWithdrawActivity.this);
			progressDialog.setMessage("请稍后...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
				
		protected HashMap<String, Object> requestWithdraw(String... params) {
			HashMap<String, Object> param = new HashMap<String, Object>();
			
			param.put("txAmt", params[0]);
			param.put("USRMP", params[1]);
			
			// These name the fee fields, LOANFEE and TFEE, that the result handler reads below.
			String [] requiredKeys = {"LOANFEE","TFEE"};
			
			return NetCommunicate.fetchMap(RequestBuilder.build(AccountWithdrawActivity.this,"800039"),
					param, requiredKeys);
		}
		
		protected void handleWithdrawResult(HashMap<String, Object> result) {			
			progressDialog.cancel();		
			if (result != null) {
				if("000000".equals(result.get("RSPCOD"))){
					// Concatenating with an empty string turns a missing value into the text
					// "null", which the check below catches.
					fee = "" + result.get("LOANFEE"); 
					
					fee = "" + result.get("LOANFEE"); // 手续费
					transferFee = "" + result.get("TFEE"); // 转账手续费
					
					// For example, a success response without LOANFEE makes fee "null", which
					// resets it to "0.00", shows a toast and stays on this screen.
					if ("null".equals(fee)||"".equals(fee)) {
						fee = "0.00";
						Toast.makeText(AccountWithdrawActivity.this, "请输入正确的提现金额", Toast.LENGTH_LONG).show();
					}else{
						String remark = remarkInput.getText().toString();		
						// Flags "0" and "1" each start their own confirmation screen; any other
						// flag leaves the user on this screen with nothing started.
						if(flag.equals("0")){
							Intent intent = new Intent(AccountWithdrawActivity.this, AccountWithdrawActivityConfirm.class);
							intent.putExtra("BANKPAYUSERNM", accountName);
							intent.putExtra("BANKPAYACNO", bankCardNo);
							intent.putExtra("TXAMT", amount);
							intent.putExtra("SMR", remark);
							intent.putExtra("POUNDAGE", fee);						
							startActivity(intent);
							finish();	
						}				
						if(flag.equals("1")){
							// For example, a balance of "50" and an amount of "80" compare 50 <
							// 80, so a toast appears and nothing is started.
							double mUsetoTrans = Double.parseDouble(balance);
							double mTransferAmt = Double.parseDouble(amount);
							if (mUsetoTrans < mTransferAmt) {
								Toast.makeText(AccountWithdrawActivity.this, "对不起，你的余额不足", Toast.LENGTH_SHORT)
										.show();
							} else {
							Intent intent = new Intent(AccountWithdrawActivity.this, AccountWithdrawActivityConfirm2.class);
							intent.putExtra("BANKPAYUSERNM", accountName);
							intent.putExtra("BANKPAYACNO", bankCardNo);
							intent.putExtra("TXAMT", amount);
							intent.putExtra("SMR", remark);
							intent.putExtra("POUNDAGE", fee);						
							startActivity(intent);
							finish();
							}
						}							
					}
				}else if("099990".equals(result.get("RSPCOD"))){
					showSessionExpiredDialog();
				}else{
					Toast.makeText(AccountWithdrawActivity.this, result.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT
							).show();
				}
			}else{
				Toast.makeText(AccountWithdrawActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
			// Calls the default AsyncTask handler after the result has been processed.
			super.onPostExecute(result);
		}

	}

}
