/*
 * Lets a user enter an account twice, pick one of ten fixed amounts from a dialog and submit a
 * recharge request. Submission checks the inputs first. RechargeTask then shows a loading dialog
 * and posts the user, account, amount and business type to the URL RequestBuilder builds for code
 * 800240. It handles the returned map on the main thread: a success code opens
 * PayOrderShowActivity with four order fields, a session code calls showSessionExpiredDialog, any
 * other code shows the server message, and a null map shows a network error.
 */
package com.galriren.ry.pay.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.HelpActivity;
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.util.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

public class AlipayRechargeActivity extends BaseActivity{
	private TextView  amountView;
    private EditText accountInput;
    private EditText accountConfirmInput;
    /**
     * Index into amountOptions; it starts at 0 to match the text set in initViews and changes only
     * through the amount dialog.
     */
    private int selectedIndex=0;
    /**
     * Serves both as the dialog items and as the submitted amount: submitRecharge strips the ￥
     * sign, so "￥300.00" is sent as "300.00".
     */
    private String[] amountOptions=
    		new String[]{"￥100.00","￥200.00","￥300.00","￥400.00","￥500.00",
    		"￥600.00","￥700.00","￥800.00","￥900.00","￥1000.00"};
    private String userId;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipay_recharge);
		initViews();

	}
	
	private void initViews(){
        // Read once here and sent as USRMP with every request from this screen.
        userId  = ((AppContext) getApplication()).getUserMp();
        accountInput = (EditText) findViewById(R.id.et_alipay_recharge_account_no);
        accountConfirmInput = (EditText)findViewById(R.id.et_alipay_recharge_account_no_confrim);
		amountView = (TextView) findViewById(R.id.tv_alipay_recharge_money);
		amountView.setText(amountOptions[0]);
		amountView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAmountDialog();
			}
		});
		findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHelp();
			}
		});
		findViewById(R.id.btn_alipay_recharge_next_step).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRecharge();
			}
		});

    }
	private void openHelp() {
		Intent intent = new Intent(this, HelpActivity.class);
		intent.putExtra("content",3);
		startActivity(intent);
	}
	private void submitRecharge(){
        String accountText = accountInput.getText().toString().trim();
		// Both fields are trimmed before the checks, so "abc " and "abc" count as equal and blank
		// input counts as empty.
		if(accountText.equals("")){
			Toast.makeText(AlipayRechargeActivity.this, "请输入支付宝账号", Toast.LENGTH_SHORT).show();
		}else{
			String accountConfirmText = accountConfirmInput.getText().toString().trim();
			if(!accountConfirmText.equals(accountText)){
				Toast.makeText(AlipayRechargeActivity.this, "二次输入支付宝账号不一致", Toast.LENGTH_SHORT).show();
			}else{
		        String amountString=amountOptions[selectedIndex].replace("￥", "");
		        // requestRecharge reads this array by position: user id, account, amount, then
		        // business type D2.
		        new RechargeTask().execute(new String[]{userId,accountText,amountString,"D2"});
			}			
		}
		
	}
	private void showAmountDialog(){
		new AlertDialog.Builder(this).setTitle("请选择充值面额")
		.setIcon(R.drawable.ic_launcher)
		.setItems(amountOptions, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				amountView.setText(amountOptions[which]);
				selectedIndex = which;
			}
		})
		.create().show()
		;
		
	}
	/**
	 * All four keys must be present in the response; a missing one makes toString throw.
	 */
	private void startOrderShow(Map<String,Object> response){
		Intent intent= new Intent(this,PayOrderShowActivity.class);
		intent.putExtra("PRDNAME",response.get("PRDNAME").toString());
		intent.putExtra("ORD_ID",response.get("ORD_ID").toString());
		intent.putExtra("ORD_AMT",response.get("ORD_AMT").toString());
		intent.putExtra("ORD_TIME",response.get("ORD_TIME").toString());
		startActivity(intent);
	}

	/**
	 * Raw AsyncTask: doInBackground runs the network request off the main thread, and
	 * onPostExecute hands the map to handleResult on the main thread.
	 */
	class RechargeTask extends AsyncTask {
		private LoadingDialog progressDialog;

		@Override
		protected Object doInBackground(Object[] params) {
			return requestRecharge((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((Map<String, Object>) result);
		}

		@Override
		protected void onPreExecute() {
             // A new dialog is made for each run, and handleResult cancels it first, whatever the
             // outcome.
             progressDialog = new LoadingDialog(AlipayRechargeActivity.this);
			progressDialog.show();
			super.onPreExecute();
		}

		protected Map<String, Object> requestRecharge(String... params) {
			Map<String, Object> post = new HashMap<String, Object>();
			post.put("USRMP", params[0]);
			post.put("GAME_USERID", params[1]);
			post.put("TXAMT", params[2]);
			post.put("BIZTYPE", params[3]);
			String requestUrl = RequestBuilder
					.getRequestUrl(AlipayRechargeActivity.this, "800240");
			// handleResult treats a null map from here as a network failure.
			Map<String,Object> resultMap=NetCommunicate.fetchDocumentMap(requestUrl, post);
			return resultMap;

		}

		protected void handleResult(Map<String, Object> map) {
			progressDialog.cancel();
			if(map!=null){
				if ("000000".equals(map.get("RSPCOD"))) {
					startOrderShow(map);
				}  else if("099990".equals(map.get("RSPCOD"))){
					showSessionExpiredDialog();
				}else{
					// Any response code other than the two above needs a non-null RSPMSG, or
					// toString throws.
					Toast.makeText(AlipayRechargeActivity.this,map.get("RSPMSG").toString(),Toast.LENGTH_SHORT).show();
				}
				
			}else{
				Toast.makeText(AlipayRechargeActivity.this,"网络异常",Toast.LENGTH_SHORT).show();
			}
		

			super.onPostExecute(map);
		}
	}
}
