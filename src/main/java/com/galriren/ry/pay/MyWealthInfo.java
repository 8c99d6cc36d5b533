/*
 * Shows the user's four account balances and starts the money-moving flows that depend on them.
 * Each time the screen resumes, BalanceQueryTask runs and fills the shared balance strings that
 * the click guards and the started activities read. Each button either opens a screen directly or
 * starts an AsyncTask that sends the session value as USRMP with a request code. In onPostExecute
 * the task branches on RSPCOD: "000000" continues, "099990" shows the session-expired dialog, any
 * other code toasts RSPMSG, and a null map toasts a network error. Withdrawal chains two tasks,
 * BankCardCheckTask and then WithdrawAccountTask.
 */
package com.galriren.ry.pay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.bank.AccountRechargeActivity;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyWealthInfo extends BaseActivity implements View.OnClickListener{
	TextView frozenMoneyView;//冻结金额
	TextView useableMoneyView;//可用余额
	TextView auditMoneyView;//清算金额
	TextView totalMoneyView;
	TextView frozenTransferButton;//刷卡账户转入可用余额
	TextView auditTransferButton;//可用余额转入清算
	TextView cardToFrozenButton;//刷卡账户转入冻结
	TextView factTransferButton;//可用余额转入可提现
	TextView backTitleView;
	private String sessionId;
	
	LoadingDialog loadingDialog;
	
	/**
	 * These stay null until the first successful BalanceQueryTask and are set through
	 * StringUtil.toText. The guards compare them to the exact string "0.00", so a null or "0"
	 * value does not count as empty.
	 */
	String cash;				//账户总金额
	String frozenCash;			//冻结账户可用余额
	String availableCash;		//账户可提现金额
	String clearCash;			//账户清算金额
	/**
	 * Set to "1" (available to clearing) or "2" (withdraw) just before BankCardCheckTask starts.
	 * handleBankCheckResult reads it to choose the next step.
	 */
	String operationType;
	
	/**
	 * Filled by handleWithdrawAccountResult from the GRP record and passed as extras to
	 * AccountWithdrawActivity.
	 */
	private String bankCardNo;
	private String accountName;
	private List accountList = new ArrayList();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.account_detail_activity);
		super.onCreate(savedInstanceState);
		// This value is sent as USRMP in every request this screen makes.
		sessionId = ((AppContext)getApplicationContext()).getUserMp();
		bindViews();
	}
	
	/**
	 * Sends every clickable view to onClick on this activity; the total-balance text is clickable
	 * too and opens AccountFlow.
	 */
	public void bindViews(){
		frozenMoneyView = (TextView)findViewById(R.id.tv_froozen_money);
		useableMoneyView = (TextView)findViewById(R.id.tv_useable_money);
		auditMoneyView = (TextView)findViewById(R.id.tv_audit_money);
		totalMoneyView = (TextView)findViewById(R.id.tv_totalmoney);
		backTitleView = (TextView)findViewById(R.id.back_title);
		backTitleView.setOnClickListener(this);
		
		totalMoneyView.setOnClickListener(this);
		
		frozenTransferButton = (TextView)findViewById(R.id.fro_trans_useable_btn);
		frozenTransferButton.setOnClickListener(this);
		auditTransferButton = (TextView)findViewById(R.id.useable_trans_audit_btn);
		auditTransferButton.setOnClickListener(this);
		cardToFrozenButton = (TextView)findViewById(R.id.card_to_fro_btn);
		cardToFrozenButton.setOnClickListener(this);
		factTransferButton = (TextView)findViewById(R.id.useable_trans_fact_btn);
		factTransferButton.setOnClickListener(this);
		
		findViewById(R.id.ada_t0).setOnClickListener(this);
		
	}
	/**
	 * Shows each balance string exactly as received, with a yuan sign in front; it is called only
	 * after a successful balance query.
	 */
	private void showBalances(){
		totalMoneyView.setText("￥"+cash);
		frozenMoneyView.setText("￥"+frozenCash);
		useableMoneyView.setText("￥"+availableCash);
		auditMoneyView.setText("￥"+clearCash);
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.fro_trans_useable_btn){
			showChargeDialog();
		}
		if(v.getId() == R.id.useable_trans_audit_btn){
			operationType = "1";
			// Only the exact text "0.00" is blocked. If the balance has not loaded yet (null), the
			// check passes and the bank-card check still runs.
			if("0.00".equals(availableCash)){
		    	Toast.makeText(this, "现金账户余额不足,无法执行此操作", Toast.LENGTH_SHORT).show();
		    }else{
				// The bank card check must pass before either flow continues; its handler picks
				// the flow from the operationType set just above.
				new BankCardCheckTask().execute(new String[]{sessionId});
		    }
		}
		if(v.getId() == R.id.card_to_fro_btn){
			// Recharge first needs identity verification and a bound card, which AuthCheckTask
			// checks before opening the recharge screen.
			new AuthCheckTask().execute(new String[]{sessionId});			
		}
		if(v.getId() == R.id.useable_trans_fact_btn){
			operationType = "2";
			if("0.00".equals(availableCash)){
				Toast.makeText(this, "现金账户余额不足,无法执行此操作", Toast.LENGTH_SHORT).show();
			}else{
				new BankCardCheckTask().execute(new String[]{sessionId});			
			}
		}
		if(v.getId() == R.id.tv_totalmoney){
			Intent intent = new Intent(this, AccountFlow.class);
			startActivity(intent);
		}
		if(v.getId() == R.id.back_title){
			finish();
		}
		if(v.getId() == R.id.ada_t0){
			startActivity(new  Intent(this, PaymentOnAccountRateActivity.class));
		}
	}
	/**
	 * Second step of the withdraw flow, reached from handleBankCheckResult when operationType is
	 * "2".
	 */
	private void queryWithdrawAccount(){
		new WithdrawAccountTask().execute(new String[]{sessionId});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Running the query here, not in onCreate, refreshes the balances every time the user
		// comes back from a transfer, recharge or withdraw screen.
		new BalanceQueryTask().execute(new String[]{sessionId});
	}
	public void showChargeDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("充值方式");  
		// Positions follow the charge_account array. Item 0 moves card-account money through
		// FrozenTransferTask, and item 1 opens the clearing-to-available screen with the current
		// clearing balance as "audit".
		builder.setItems(R.array.charge_account, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if("0.00".equals(frozenCash)){
						Toast.makeText(MyWealthInfo.this, "刷卡账户余额为0，请先充值", Toast.LENGTH_SHORT).show();
					}else{
						new FrozenTransferTask().execute(new String[]{sessionId});					
					}
					break;
				case 1:
					if("0.00".equals(clearCash)){
						Toast.makeText(MyWealthInfo.this, "清算账户余额不足,无法执行此操作", Toast.LENGTH_SHORT).show();
					}else{
						Intent intent = new Intent(MyWealthInfo.this, ClearTransAvailActivity.class);
						intent.putExtra("audit", clearCash);
						startActivity(intent);
					}
					break;
				default:
					break;
				}
			}
		});
		builder.create().show();
	}
	
	/**
	 * Fetches the balances with request code "800013"; the tag array names the response fields
	 * fetchMap is asked to extract.
	 */
	class BalanceQueryTask extends AsyncTask{
		private LoadingDialog loadingDialog;
		@Override
		protected Object doInBackground(Object[] params) {
			String[] param = (String[]) params;
			return sendBalanceRequest(param);
		}

		@Override
		protected void onPostExecute(Object result) {
			HashMap<String,Object> resMap = (HashMap<String, Object>) result;
			handleBalanceResult(resMap);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(MyWealthInfo.this);
			super.onPreExecute();
		}
		protected HashMap<String,Object> sendBalanceRequest(String ...param){
			HashMap<String,Object> REQMAP = new HashMap<String,Object>();
	        REQMAP.put("USRMP", param[0]);
	        String[] tag = new String[]{"TIFLG","CASH","FROZCASH","AVAILACASH","CLEARCASH"};
	        HashMap<String,Object> responseDoc = NetCommunicate.fetchMap(RequestBuilder.build(MyWealthInfo.this,"800013"), REQMAP,tag);
			return responseDoc;
		}
	    protected void handleBalanceResult(HashMap<String,Object> result){
	    	if(result!=null){
		    	// On success all four balance fields are replaced together and then redrawn.
		    	if("000000".equals(result.get("RSPCOD"))){
					cash = StringUtil.toText(result.get("CASH"));
					frozenCash = StringUtil.toText(result.get("FROZCASH"));
					availableCash = StringUtil.toText(result.get("AVAILACASH"));
					clearCash = StringUtil.toText(result.get("CLEARCASH"));
					showBalances();
		    	}else if("099990".equals(result.get("RSPCOD"))){
		    		showSessionExpiredDialog();//session 过期
		    	}else{
		    		Toast.makeText(MyWealthInfo.this, result.get("RSPMSG").toString(),Toast.LENGTH_LONG).show();
				}
	    	}else{
				Toast.makeText(MyWealthInfo.this, "网络异常",Toast.LENGTH_LONG).show();
	    	}
	    	super.onPostExecute(result);
	    }
	}
	
	/**
	 * Asks the server, with code "511000" and no requested fields, whether the card-account
	 * transfer may go ahead; success only opens FroTranAvailActivity.
	 */
	class FrozenTransferTask extends AsyncTask{
		private LoadingDialog loadingDialog;
		@Override
		protected Object doInBackground(Object[] params) {
			String[] param = (String[]) params;
			return sendFrozenTransferRequest(param);
		}

		@Override
		protected void onPostExecute(Object result) {
			HashMap<String,Object> resMap = (HashMap<String, Object>) result;
			handleFrozenTransferResult(resMap);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(MyWealthInfo.this);
			loadingDialog.show();
			super.onPreExecute();
		}
		protected HashMap<String,Object> sendFrozenTransferRequest(String ...param){
			HashMap<String,Object> REQMAP = new HashMap<String,Object>();
	        REQMAP.put("USRMP", param[0]);
	        String[] tag = new String[]{};
	        HashMap<String,Object> responseDoc = NetCommunicate.fetchMap(RequestBuilder.build(MyWealthInfo.this, "511000"), REQMAP, tag);
			return responseDoc;
		}
	    protected void handleFrozenTransferResult(HashMap<String,Object> result){
	    	// The dialog shown in onPreExecute is cancelled first, so it closes on every outcome.
	    	loadingDialog.cancel();
	    	if(result!=null){
		    	if("000000".equals(result.get("RSPCOD"))){
					Intent intent = new Intent(MyWealthInfo.this, FroTranAvailActivity.class);
					startActivity(intent);
		    	}else if("099990".equals(result.get("RSPCOD"))){
		    		showSessionExpiredDialog();//session 过期
		    	}else{
		    		Toast.makeText(MyWealthInfo.this, result.get("RSPMSG").toString(),Toast.LENGTH_LONG).show();
				}
	    	}else{
				Toast.makeText(MyWealthInfo.this, "网络信号差",Toast.LENGTH_LONG).show();
	    	}
	    	super.onPostExecute(result);
	    }
	}
	
	class BankCardCheckTask extends AsyncTask{
		/**
		 * Built when the task object is created, which happens in onClick on the main thread,
		 * before execute runs.
		 */
		ProgressDialog progressDialog = new ProgressDialog(MyWealthInfo.this);
		@Override
		protected Object doInBackground(Object[] params) {
			String[] param = (String[]) params;
			return sendBankCheckRequest(param);
		}

		@Override
		protected void onPostExecute(Object result) {
			Map<String,Object> resMap = (Map<String, Object>) result;
			handleBankCheckResult(resMap);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("加载中,请稍后...");  
			progressDialog.show();
			super.onPreExecute();
		}
		protected Map<String,Object> sendBankCheckRequest(String ...param){
			HashMap<String,Object> REQMAP = new HashMap<String,Object>();
	        REQMAP.put("USRMP", param[0]);
	        // BANK_FLAG is the field read below; the value "0" stops both flows with a card-info
	        // warning.
	        String[] tag = new String[]{"USR_STATUS","TER_ACTION","CUST_REG_STATUS","CERT_FAILCAUSE","BANK_FLAG"};
	        Map<String,Object> responseDoc = NetCommunicate.fetchMap(RequestBuilder.build(MyWealthInfo.this, "800003"), REQMAP, tag);
			return responseDoc;
		}
	    protected void handleBankCheckResult(Map<String,Object> result){
	    	if(result!=null){
		    	if("000000".equals(result.get("RSPCOD"))){
		    		if("0".equals(StringUtil.toText(result.get("BANK_FLAG")))){
		    			Toast.makeText(MyWealthInfo.this, "银行卡信息有误，请及时修改", Toast.LENGTH_SHORT).show();
					}else{
						// The two ifs test different values, so at most one runs. "1" opens the
						// transfer-to-clearing screen with the available balance, and "2" chains
						// into WithdrawAccountTask.
						if(operationType.equals("1")){
					    	Intent intent = new Intent(MyWealthInfo.this, AvailTransClearActivity.class);
					    	intent.putExtra("useable", availableCash);
					    	startActivity(intent);
						}if(operationType.equals("2")){
							queryWithdrawAccount();
						}
					}
		    	}else if("099990".equals(result.get("RSPCOD"))){
		    		showSessionExpiredDialog();//session 过期
		    	}else{
		    		Toast.makeText(MyWealthInfo.this, result.get("RSPMSG").toString(),Toast.LENGTH_SHORT).show();
				}
	    	}else{
				// With no response the whole screen closes; the dialog is cancelled before finish,
				// and the cancel after this block also runs on this path.
				Toast.makeText(MyWealthInfo.this, "网络信号差，请确认网络连接",Toast.LENGTH_SHORT).show();
				progressDialog.cancel();
				MyWealthInfo.this.finish();
	    	}
	    	progressDialog.cancel();
	    	super.onPostExecute(result);
	    }
	}
	/**
	 * Uses the same request code "800003" as BankCardCheckTask, but through fetchDocumentMap,
	 * which takes no tag list; no progress dialog is shown.
	 */
	private class AuthCheckTask extends AsyncTask{
		@Override
		protected Object doInBackground(Object[] params) {
			String[] param = (String[]) params;
			return sendAuthRequest(param);
		}

		@Override
		protected void onPostExecute(Object result) {
			Map<String,Object> resMap = (Map<String, Object>) result;
			handleAuthResult(resMap);
		}

		protected Map<String,Object> sendAuthRequest(String ...param){
			HashMap<String,Object> REQMAP = new HashMap<String,Object>();
	        REQMAP.put("USRMP", param[0]);
	        Map<String,Object> responseDoc = NetCommunicate.fetchDocumentMap(RequestBuilder.build(MyWealthInfo.this, "800003"), REQMAP);
			return responseDoc;
		}
	    protected void handleAuthResult(Map<String,Object> result){
	    	if(result!=null){
		    	if("000000".equals(result.get("RSPCOD"))){
		    		// USR_STATUS and TER_ACTION must both be present. Otherwise the user is sent
		    		// to AuthenticationActivity for identity verification and card-reader binding.
		    		if(result.get("USR_STATUS")!=null&&result.get("TER_ACTION")!=null){
			    		String status = result.get("USR_STATUS").toString();
			    		String flag =  StringUtil.toText(result.get("BANK_FLAG"));
			    		
			    		// Only status "2" goes on. "0", "1" and "3" each get their own toast, and
			    		// any other value gets a generic one.
			    		if("2".equals(status)){
			    			//绑卡
			    			if("0".equals(flag)){
			    				// BANK_FLAG "0" sends the user to edit the card (change=true)
			    				// instead of recharging; the toast appears after the new screen
			    				// starts.
			    				Intent intent = new Intent(MyWealthInfo.this, BankInfoSearchActivity.class);
			    				intent.putExtra("change", true);
			    				startActivity(intent);
			    				Toast.makeText(MyWealthInfo.this, "用户银行卡信息异常，请先修改银行卡", Toast.LENGTH_LONG).show();
			    			}
			    			else{
			    				Intent intent = new Intent(MyWealthInfo.this, AccountRechargeActivity.class);
			    				// The TERMTYPE value from the response is passed on as the POSTYPE
			    				// extra.
			    				intent.putExtra("POSTYPE", StringUtil.toText(result.get("TERMTYPE")));
			    				startActivity(intent);
			    			}
			    		}else{
			    			if("0".equals(status)){    				
			    				Toast.makeText(MyWealthInfo.this, "用户未认证",Toast.LENGTH_SHORT).show();
			    			}else if("1".equals(status)){
			    				Toast.makeText(MyWealthInfo.this, "用户认证审核中",Toast.LENGTH_SHORT).show();
			    			}else if("3".equals(status)){
			    				Toast.makeText(MyWealthInfo.this, "用户认证未通过",Toast.LENGTH_SHORT).show();
			    			}else{
			    				Toast.makeText(MyWealthInfo.this, "用户认证状态异常",Toast.LENGTH_SHORT).show();
			    			}
			    		}
		    		}else{
						Intent intent = new Intent(MyWealthInfo.this, AuthenticationActivity.class);
						startActivity(intent);
			    		Toast.makeText(MyWealthInfo.this, "请先进行实名认证、刷卡头绑定的操作", Toast.LENGTH_SHORT).show();
		    		}
		    	}else if("099990".equals(result.get("RSPCOD"))){
		    		showSessionExpiredDialog();//session 过期
		    	}else{
		    		Toast.makeText(MyWealthInfo.this, result.get("RSPMSG").toString(),Toast.LENGTH_SHORT).show();
				}
	    	}else{
				Toast.makeText(MyWealthInfo.this, "网络异常，请稍后重试",Toast.LENGTH_SHORT).show();
	    	}
	    }
	}
	
	/**
	 * Looks up the withdraw bank account with code "800025" and, if a card number is found, opens
	 * AccountWithdrawActivity.
	 */
	class WithdrawAccountTask extends AsyncTask{
		
		@Override
		protected Object doInBackground(Object[] params) {
			String[] param = (String[]) params;
			return sendWithdrawAccountRequest(param);
		}

		@Override
		protected void onPostExecute(Object result) {
			Map<String,Object> resMap = (Map<String, Object>) result;
			handleWithdrawAccountResult(resMap);
		}

		@Override
		protected void onPreExecute() {
			// This sets the activity-level loadingDialog, not a field of this task; the handler
			// cancels that same object.
			loadingDialog = new LoadingDialog(MyWealthInfo.this);
			super.onPreExecute();
		}
		protected Map<String,Object> sendWithdrawAccountRequest(String ...param){
			HashMap<String,Object> REQMAP = new HashMap<String,Object>();
	        REQMAP.put("USRMP", param[0]);
	        Map<String,Object> responseDoc = NetCommunicate.fetchDocumentMap(RequestBuilder.build(MyWealthInfo.this, "800025"), REQMAP);
			return responseDoc;
		}
	    protected void handleWithdrawAccountResult(Map<String,Object> result){
	    	loadingDialog.cancel();
	    	if(result!=null){
		    	if("000000".equals(result.get("RSPCOD"))){
		    		accountList.clear();
		    		//GRP可能是多条数据(取第一条)或单条数据,从中取BANKCARDNO和ACCOUNT_NAME
			    	Object obj = result.get("GRP");
			    	if(obj instanceof List){
			    		List  list= (ArrayList)obj;
			    		Map map = new HashMap();
			    		map = (Map) list.get(0);
				    	// Joining with "" turns a numeric card number into a String. A missing key
				    	// gives null, and both null and an empty string lead to the no-bound-card
				    	// toast.
				    	bankCardNo = map.get("BANKCARDNO") == null ? null : "" + map.get("BANKCARDNO");
				    	// ACCOUNT_NAME replaces the field only when present; otherwise the name
				    	// from an earlier query is kept.
				    	if(map.get("ACCOUNT_NAME") != null){
							accountName = map.get("ACCOUNT_NAME").toString();
				    	}
				    	if(bankCardNo == null || "".equals(bankCardNo)){
			    			   Toast.makeText(MyWealthInfo.this, "该用户还未绑定银行卡", Toast.LENGTH_SHORT).show();
				    	}
				    	else{
				    		Intent intent = new Intent(MyWealthInfo.this,
				    				AccountWithdrawActivity.class);
				    		intent.putExtra("BANKCARDNO", bankCardNo);
				    		intent.putExtra("ACCOUNTNAME", accountName);
				    		// FLAG is fixed at "1", and TOUSE carries the available balance from
				    		// the last balance query.
				    		intent.putExtra("FLAG", "1");
				    		intent.putExtra("TOUSE", availableCash);
				    		startActivity(intent);
				    	}
			    	}else{
			    		// A GRP that is neither a List nor a Map is treated as an empty record,
			    		// which leads to the no-bound-card toast.
			    		Map map = obj instanceof Map ? (Map) obj : new HashMap();
				    	bankCardNo = map.get("BANKCARDNO") == null ? null : "" + map.get("BANKCARDNO");
				    	if(map.get("ACCOUNT_NAME") != null){
							accountName = map.get("ACCOUNT_NAME").toString();
				    	}
				    	if(bankCardNo == null || "".equals(bankCardNo)){
			    			   Toast.makeText(MyWealthInfo.this, "该用户还未绑定银行卡", Toast.LENGTH_SHORT).show();
				    	}else{
				    		Intent intent = new Intent(MyWealthInfo.this,
				    				AccountWithdrawActivity.class);
				    		intent.putExtra("BANKCARDNO", bankCardNo);
				    		intent.putExtra("ACCOUNTNAME", accountName);
				    		intent.putExtra("FLAG", "1");
				    		intent.putExtra("TOUSE", availableCash);
				    		startActivity(intent);
				    	}
			    	}
		    	}else if("099990".equals(result.get("RSPCOD"))){
		    		showSessionExpiredDialog();//session 过期
		    	}else{
		    		Toast.makeText(MyWealthInfo.this, result.get("RSPMSG").toString(),Toast.LENGTH_SHORT).show();
				}
	    	}else{
				Toast.makeText(MyWealthInfo.this, "网络异常,请重新再试一次。",Toast.LENGTH_SHORT).show();
				// A missing response closes this screen entirely.
				MyWealthInfo.this.finish();
	    	}
	    	super.onPostExecute(result);
	    }
	}
}
