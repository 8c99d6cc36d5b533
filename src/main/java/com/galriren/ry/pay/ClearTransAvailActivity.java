/*
 * Moves an amount from the clearing-account balance (passed in through the "audit" extra) into the
 * cash account. The confirm button checks the entered amount and pay password, then starts
 * TransferTask. TransferTask shows a progress dialog that cannot be dismissed, posts the user id,
 * password and amount in the background, and handles the reply on the main thread. That reply
 * either opens ShowMsg2Activity with the code and message, shows the session-expired dialog, or
 * toasts the server message or a network error. The fields userId, payPassword and transferAmount
 * are set before submitTransfer packs them into the task's argument array.
 */
package com.galriren.ry.pay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.AmountValidator;
import com.galriren.ry.pay.util.RequestBuilder;

import java.util.HashMap;

public class ClearTransAvailActivity extends BaseActivity {
	 String userId;
     String payPassword;
	 String balance;
	 String transferAmount;
	 TextView typeView;
	 TextView accountView;
	 TextView titleView;
	 private EditText passwordEdit;
	 private EditText  amountEdit;
	
	 private Button confirmButton;
	 ProgressDialog progressDialog;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setContentView(R.layout.trans_confirm);
			super.onCreate(savedInstanceState);
			userId = ((AppContext)getApplicationContext()).getUserMp();
			// balance stays a string and is later read with Double.parseDouble in the click check,
			// so it must be numeric text for the balance comparison to run.
			balance = getIntent().getStringExtra("audit");
			initViews();
		}
		public void initViews(){
			typeView = (TextView)findViewById(R.id.tv_money);
			accountView = (TextView) this.findViewById(R.id.tv_money_account_trans);
			titleView =(TextView) this.findViewById(R.id.trans_title);
			typeView.setText("清算账户");
			accountView.setText(balance+"元");
			titleView.setText("现金账户充值");
			passwordEdit = (EditText) this.findViewById(R.id.pwdass);
			amountEdit   = (EditText) this.findViewById(R.id.trans_money_to_use_clear);
			confirmButton = (Button) this.findViewById(R.id.btn_trans_confirm);
			
			confirmButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					payPassword = passwordEdit.getText().toString();
					transferAmount = amountEdit.getText().toString();
					// The checks run in order and stop at the first failure, so only one toast
					// appears: empty amount, amount rejected by AmountValidator, empty password,
					// then amount above balance.
					if (transferAmount.trim().equals("") || transferAmount == null) {
						Toast.makeText(getApplicationContext(), "转换金额不能为空",
								Toast.LENGTH_SHORT).show();
					}
					else if(!AmountValidator.isValidAmount(transferAmount)){
						Toast.makeText(ClearTransAvailActivity.this,
								"请输入正确的转换金额,至少1元", Toast.LENGTH_SHORT).show();
					}
					else if(payPassword.trim().equals("") || payPassword==null){
						Toast.makeText(getApplicationContext(), "支付密码不能为空",
								Toast.LENGTH_SHORT).show();
					}
					else if(Double.parseDouble(balance) < Double.parseDouble(transferAmount)){
						Toast.makeText(getApplicationContext(), "对不起，你的余额不足",
								Toast.LENGTH_SHORT).show();
					}
					else {
						submitTransfer();
					}
					
					
				}
			});
		}
		/**
		 * 提交转换数据
		 */
		private void submitTransfer(){
			// The array order matters, because requestTransfer maps index 0 to USRMP, 1 to PAYPWD
			// and 2 to CLEARBAL.
			new TransferTask().execute(new String[]{userId,payPassword,transferAmount});
		}
		/**
		 * 转换结果的显示
		 * @param code 返回码
		 * @param msg 返回信息
		 */
		private void showResult(String code,String msg){
			
			// Calling finish() after starting the result screen removes this form from the back
			// stack.
			Intent intent = new Intent(ClearTransAvailActivity.this,ShowMsg2Activity.class);
			intent.putExtra("code", code);
			intent.putExtra("msg", msg);
			startActivity(intent);
			finish();
		}
		/**
		 * A raw AsyncTask: the String array given to execute arrives unchanged as the varargs
		 * array, so the String[] cast in doInBackground holds, and onPostExecute receives the
		 * HashMap returned by requestTransfer.
		 */
		class TransferTask extends AsyncTask{

			@Override
			protected Object doInBackground(Object[] params) {
				return requestTransfer((String[])params);
			}
			@Override
			protected void onPostExecute(Object result) {
				handleResponse((HashMap<String, Object>)result);
			}
			@Override
			protected void onPreExecute() {
				// The dialog is kept in the activity field so handleResponse can cancel it, and
				// setCancelable(false) stops the user from closing it while the request runs.
				progressDialog = new ProgressDialog(ClearTransAvailActivity.this);
				progressDialog.setMessage("请稍后...");
				progressDialog.setCancelable(false);
				progressDialog.show();
				super.onPreExecute();
			}
			protected HashMap<String, Object> requestTransfer(String... args){
				HashMap<String,Object> map = new HashMap<String, Object>();
				map.put("USRMP", args[0]);
				map.put("PAYPWD", args[1]);
				map.put("CLEARBAL", args[2]);
				String url = RequestBuilder.buildUrl(ClearTransAvailActivity.this,"800998");
				return NetCommunicate.fetchMap(url, map, null);
			}
			protected void handleResponse(HashMap<String, Object> data){
				// Cancelling first closes the dialog on every outcome, including a null response.
				progressDialog.cancel();
				if (data != null) {
					// "000000" counts as success and sends RSPCOD and RSPMSG on to the result
					// screen as strings. "099990" opens the session-expired dialog, and any other
					// code toasts the server's RSPMSG.
					if ("000000".equals(data.get("RSPCOD"))) {
						showResult(data.get("RSPCOD").toString(),data.get("RSPMSG").toString());
					} else if ("099990".equals(data.get("RSPCOD"))) {
						showSessionExpiredDialog();
					} else {
						Toast.makeText(ClearTransAvailActivity.this, data.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "网络异常",
							Toast.LENGTH_LONG).show();
				}
				super.onPostExecute(data);
			}
		}
}
