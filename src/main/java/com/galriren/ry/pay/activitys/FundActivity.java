/*
 * Shows a savings-product summary that the launching intent passes in, and runs transfers into and
 * out of that product through a chain of background requests. A transfer-out click goes straight
 * to LiquidityCheckTask. A transfer-in click first runs AuthCheckTask, which starts
 * LiquidityCheckTask only when the user status is "2", the bank flag is not "0" and pendingAction
 * is still ACTION_IN. When USRLIQFLG is "02", LiquidityCheckTask opens the amount-and-password
 * dialog, and the dialog's type picks TransferInTask or TransferOutTask. The fields direction and
 * pendingAction are set in onClick and tell later steps which way the money moves.
 */
package com.galriren.ry.pay.activitys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.AuthenticationActivity;
import com.galriren.ry.pay.BankInfoSearchActivity;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.PwdVerifyActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.ShowMsgActivity;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.AmountValidator;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.umeng.LicaiEvents;
import com.galriren.ry.umeng.UAScreen;

import java.util.HashMap;
import java.util.Map;

public class FundActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * The display values come from intent extras once, in onCreate. userId is read again on every
	 * click, and amount is overwritten each time the dialog's confirm button passes the empty
	 * checks.
	 */
	private String productName, feeRate, balance,interest,annualYield,yesterdayProfit,userId,amount,direction;
	private String payPassword;//交易密码
	/**
	 * These values go into pendingAction, but only ACTION_IN is tested, in handleAuthStatus. A
	 * detail or transfer-out click made while an auth reply is pending therefore stops that reply
	 * from starting the liquidity check.
	 */
	private int ACTION_IN = 1,ACTION_OUT = 2,ACTION_DETAIL = 3;
	private int pendingAction = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fund_activity);
		//Application与Activity互传数据 ,获取用户ID
		AppContext appContext = (AppContext) getApplicationContext();
		userId = appContext.getUserMp();
		// Extras must be loaded before initViews, which copies them into the TextViews.
		loadIntentExtras();
		initViews();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// 友盟统计
		UAScreen.endPage("FundActivity");
	}
	@Override
	protected void onResume() {
		super.onResume();
		// 友盟统计
		UAScreen.startPage("FundActivity");
	}

	private void loadIntentExtras(){
		Intent intent = getIntent();
		productName = intent.getStringExtra("option");
		feeRate = intent.getStringExtra("DFEERAT");
		balance = intent.getStringExtra("USRBAL");
		interest = intent.getStringExtra("INTEREST");
		annualYield = intent.getStringExtra("ANNUALIYEAR");
		yesterdayProfit = intent.getStringExtra("YESTERPROFIT");
	}

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LiCaiRecord reads the user id from AppContext itself, so no extras are passed.
                Intent intent = new Intent(FundActivity.this,LiCaiRecord.class);
                startActivity(intent);
            }
        });
		((TextView)findViewById(R.id.option)).setText(productName);
		((TextView)findViewById(R.id.usrbal)).setText(balance);
		((TextView)findViewById(R.id.interest)).setText(interest);
		((TextView)findViewById(R.id.dfeerat)).setText(feeRate);
		((TextView)findViewById(R.id.anualiyear)).setText(annualYield);
		((TextView)findViewById(R.id.yesterprofit)).setText(yesterdayProfit);
		findViewById(R.id.shou_yi_detail).setOnClickListener(this);
		findViewById(R.id.zhuan_chu).setOnClickListener(this);
		findViewById(R.id.zhuan_ru).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		//每次点击都要重新获取用户ID
		AppContext appContext = (AppContext) getApplicationContext();
		userId = appContext.getUserMp();
		// The three ids are tested with separate ifs rather than else-if, but a view id can match
		// only one branch.
		int id = v.getId();
		if (id == R.id.shou_yi_detail) {
			pendingAction = ACTION_DETAIL;
			Intent intent = new Intent(FundActivity.this,ShouYiDetail.class);
			intent.putExtra("INTEREST", interest);
			startActivity(intent);

		}
		if (id == R.id.zhuan_chu) {
			pendingAction = ACTION_OUT;
			// direction is assigned after execute and the task still sees it, because
			// onPostExecute runs on the main thread only after this click handler has returned.
			new LiquidityCheckTask().execute(userId);
			direction = "-1"; //转出标记
			LicaiEvents.reportCheckOutStart();
		}
		if (id == R.id.zhuan_ru) {
			pendingAction = ACTION_IN;
			// Transfer-in goes through the auth check first, while transfer-out goes straight to
			// the liquidity check.
			new AuthCheckTask().execute(userId);
			direction = "+1"; //转入标记
			LicaiEvents.reportCheckInStart();
		}
	}
	/**
	 * Type 1 sends TransferInTask and type 2 sends TransferOutTask. If a check fails, the dialog
	 * stays open so the user can correct the input; a valid amount sends the request and then
	 * cancels the dialog.
	 */
	private void showConfirmDialog(final int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View view = LayoutInflater.from(FundActivity.this).inflate(R.layout.lock_account, null);
		final EditText amountInput = (EditText) view.findViewById(R.id.la_et_txamt);
		final EditText pwdInput = (EditText) view.findViewById(R.id.la_et_pwd);
		builder.setView(view);
		final Dialog dialog = builder.create();
		// The dialog is not cancelable, so the back key cannot dismiss it; only the confirm and
		// cancel views close it.
		dialog.setCancelable(false);
		view.findViewById(R.id.la_tv_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				amount = amountInput.getText().toString();
				payPassword = pwdInput.getText().toString();
				// The checks run in order (amount present, password present, amount format), so
				// each press shows at most one toast.
				if (amount == null || "".equals(amount)){
					Toast.makeText(FundActivity.this,"请输入金额", Toast.LENGTH_SHORT).show();
				}else if (payPassword == null || "".equals(payPassword)){
					Toast.makeText(FundActivity.this,"请输入密码", Toast.LENGTH_SHORT).show();
				}else {
					if (!AmountValidator.isValid(amount)){
						Toast.makeText(FundActivity.this,"请输入正确的金额,至少1元",Toast.LENGTH_SHORT).show();
					}else{
					   if(type == 1){
						   // The second argument fills ACTACCNO, which is sent empty from this
						   // dialog.
						   new TransferInTask().execute(userId,"",payPassword,amount);
					   }else if(type == 2){
						   try{
							   new TransferOutTask().execute(userId,payPassword,amount);
						   }catch(Exception e){
							   Toast.makeText(FundActivity.this, "金额错误", Toast.LENGTH_SHORT).show();
							   e.printStackTrace();
						   }
					   }
						dialog.cancel();
					}
				}
			}
		});
		view.findViewById(R.id.la_tv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
	/**
	 * Passes the server's code and message to ShowMsgActivity as the "code" and "msg" extras. It
	 * is called only for "000000" replies to the transfer requests.
	 */
	private void showMessagePage(String code,String msg){
		Intent intent = new Intent(FundActivity.this,ShowMsgActivity.class);
		intent.putExtra("code",code);
		intent.putExtra("msg",msg);
		startActivity(intent);
	}
	// 查询用户认证状态
	class AuthCheckTask extends AsyncTask<String, Void, Map<String, Object>>{
		/**
		 * This dialog is built when the task is constructed in onClick on the main thread; the
		 * other tasks build theirs in onPreExecute.
		 */
		ProgressDialog progressDialog = new ProgressDialog(FundActivity.this);

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return requestAuthStatus(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleAuthStatus(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("请稍后...");
			progressDialog.show();
			super.onPreExecute();
		}
		/**
		 * Runs on the worker thread and sends params[0] as USRMP under request code "800003".
		 */
		protected Map<String, Object> requestAuthStatus(String... params) {
			Map<String, Object> keyValuePair = new HashMap<String, Object>();
			keyValuePair.put("USRMP", params[0]);
			String document = RequestBuilder.build(FundActivity.this, "800003");
			return NetCommunicate.fetchDocumentMap(document, keyValuePair);
		}
		/**
		 * Example: USR_STATUS "2", a non-empty TERMTYPE, BANK_FLAG "1" and pendingAction ACTION_IN
		 * start LiquidityCheckTask. With the same reply after a transfer-out click, nothing
		 * happens, because that click has already started its own liquidity check.
		 */
		protected void handleAuthStatus(Map<String, Object> result){
			progressDialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// If USR_STATUS is missing or TERMTYPE is missing or empty, the user is sent
					// to AuthenticationActivity and the status is never read.
					if (result.get("USR_STATUS") != null && result.get("TERMTYPE") != null && !"".equals(result.get("TERMTYPE"))) {
						String authStatus = result.get("USR_STATUS").toString();
						// BANK_FLAG goes through StringUtil.toStringSafe, whereas USR_STATUS is
						// only read after the null check above.
						String bankFlag = StringUtil.toStringSafe(result.get("BANK_FLAG"));
						if ("2".equals(authStatus)) {
							// A bank flag of "0" opens BankInfoSearchActivity with "change" set to
							// true, and no transfer goes ahead.
							if ("0".equals(bankFlag)) {
								Intent intent = new Intent(FundActivity.this, BankInfoSearchActivity.class);
								intent.putExtra("change",true);
								startActivity(intent);
								Toast.makeText(FundActivity.this, "用户银行卡信息异常，请先修改银行卡", Toast.LENGTH_LONG).show();
							} else {
								if (pendingAction == ACTION_IN) {
									new LiquidityCheckTask().execute(userId);
								}
							}
						} else if ("0".equals(authStatus)) {
							Toast.makeText(FundActivity.this, "用户未认证", Toast.LENGTH_SHORT).show();
						} else if ("1".equals(authStatus)) {
							Toast.makeText(FundActivity.this, "用户认证审核中", Toast.LENGTH_SHORT).show();
						} else if ("3".equals(authStatus)) {
							Toast.makeText(FundActivity.this, "用户认证未通过", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(FundActivity.this, "用户认证状态异常", Toast.LENGTH_SHORT).show();
						}
					} else {
						Intent intent = new Intent(FundActivity.this, AuthenticationActivity.class);
						startActivity(intent);
						Toast.makeText(FundActivity.this, "请先进行实名认证、刷卡头绑定的操作", Toast.LENGTH_SHORT).show();
					}
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(FundActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(FundActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	class TransferOutTask extends AsyncTask<String, Void, Map<String, Object>>{
		ProgressDialog progressDialog;

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return requestTransferOut(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleTransferOut(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(FundActivity.this);
			progressDialog.setMessage("请稍后...");
			progressDialog.show();
			super.onPreExecute();
		}
		/**
		 * The parameter order is user id, password, amount, matching the execute call in
		 * showConfirmDialog; the request code is "800267".
		 */
		protected Map<String, Object> requestTransferOut(String... params) {
			Map<String, Object> keyValuePair = new HashMap<String, Object>();
			keyValuePair.put("USRMP", params[0]);
			keyValuePair.put("PAYPWD", params[1]);      //理财密码
			keyValuePair.put("TXAMT", params[2]);			//理财金额
			String document = RequestBuilder.build(FundActivity.this, "800267");
			return NetCommunicate.fetchDocumentMap(document, keyValuePair);
		}
		/**
		 * The codes are tested in a different order than in handleTransferIn, but they are
		 * exclusive, so the outcome is the same.
		 */
		protected void handleTransferOut(Map<String, Object> result){
			progressDialog.cancel();
			if (result != null) {
				if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else if ("000000".equals(result.get("RSPCOD"))) {
					LicaiEvents.reportCheckOutSuccess();
					showMessagePage(result.get("RSPCOD").toString(),result.get("RSPMSG").toString());
				} else {
					Toast.makeText(FundActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(FundActivity.this, "网络信号差", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	class TransferInTask extends AsyncTask<String, Void, Map<String, Object>>{
		ProgressDialog progressDialog;

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return requestTransferIn(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleTransferIn(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(FundActivity.this);
			progressDialog.setMessage("请稍后...");
			progressDialog.show();
			super.onPreExecute();
		}
		/**
		 * The parameter order is user id, account number, password, amount, matching
		 * showConfirmDialog; the request code is "800266".
		 */
		protected Map<String, Object> requestTransferIn(String... params) {
			Map<String, Object> keyValuePair = new HashMap<String, Object>();
			keyValuePair.put("USRMP", params[0]);
			keyValuePair.put("ACTACCNO", params[1]);
			keyValuePair.put("PAYPWD", params[2]);      //交易密码
			keyValuePair.put("TXAMT", params[3]);			//转入金额
			String document = RequestBuilder.build(FundActivity.this, "800266");
			return NetCommunicate.fetchDocumentMap(document, keyValuePair);
		}
		protected void handleTransferIn(Map<String, Object> result){
			progressDialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					LicaiEvents.reportCheckInSuccess();
					showMessagePage(result.get("RSPCOD").toString(),result.get("RSPMSG").toString());
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(FundActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(FundActivity.this, "网络信号差", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * 查询交易密码设置状态
	 */
	class LiquidityCheckTask extends AsyncTask<String, Void, Map<String, Object>> {
		ProgressDialog progressDialog;

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return requestLiquidity(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleLiquidity(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(FundActivity.this);
			progressDialog.setMessage("请稍后...");
			// Only this progress dialog turns off dismissal by touching outside it.
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			super.onPreExecute();
		}

		/**
		 * Sends params[0] as USRMP under request code "800270".
		 */
		protected Map<String, Object> requestLiquidity(String... params) {
			Map<String, Object> keyValuePair = new HashMap<String, Object>();
			keyValuePair.put("USRMP", params[0]);
			String document = RequestBuilder.build(FundActivity.this, "800270");
			return NetCommunicate.fetchDocumentMap(document, keyValuePair);
		}

		/**
		 * Example: direction "+1" with USRLIQFLG "02" opens showConfirmDialog(1). "01" opens
		 * PwdVerifyActivity with verifyType 4, and any other value, including a missing flag,
		 * opens it with verifyType 3.
		 */
		protected void handleLiquidity(Map<String, Object> result) {
			progressDialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					String liquidityStatus = StringUtil.toStringSafe(result.get("USRLIQFLG"));
					if ("02".equals(liquidityStatus)) {
						if ("+1".equals(direction)) {
							showConfirmDialog(1);//转入操作
						} else if ("-1".equals(direction)) {
							showConfirmDialog(2);//转出操作
						}
					} else if ("01".equals(liquidityStatus)) {
						Toast.makeText(FundActivity.this, "请重新设置交易密码", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(FundActivity.this, PwdVerifyActivity.class);
						intent.putExtra("verifyType", 4);
						intent.putExtra("userName", userId);
						startActivity(intent);
					} else {
						Toast.makeText(FundActivity.this, "请先设置交易密码", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(FundActivity.this, PwdVerifyActivity.class);
						intent.putExtra("verifyType", 3);
						intent.putExtra("userName", userId);
						startActivity(intent);
					}
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(FundActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(FundActivity.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
