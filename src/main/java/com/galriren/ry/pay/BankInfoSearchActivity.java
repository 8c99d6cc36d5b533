/*
 * Shows the bank card bound to the current user and, when opened to change that card, checks the
 * payment-password state before opening the card-change screen. onCreate starts LoadBankInfoTask,
 * which sends request "800025". Its result fills the labels and keeps bankCode, provinceId,
 * cityId, bankCardNo and accountName. Pressing save starts SaveBankTask, which sends request
 * "800270" and reads USRLIQFLG. Depending on that flag, the screen either passes the kept values
 * to BankInforActivity or sends the user to FindPayPwdActivity.
 */
package com.galriren.ry.pay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.tools.RequestHandler;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BankInfoSearchActivity extends BaseActivity implements View.OnClickListener{
	private List records;
	private TextView backView;
	private TextView bankNumView;
	private TextView bankNameView;
	private TextView provinceView;
	private TextView cityView;
	private TextView branchView;
	private TextView phoneView;
	private TextView userInfoExplainView;
	private Button saveButton;
	private LoadingDialog loadingDialog;
	private String bankCode;
	private String provinceId;
	private String cityId;
	private String bankCardNo;
	private String userName;
	private RequestHandler toolBox;
	private TextView moreMessageView;
	private String accountName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// userName is read before loadBankInfo runs, because the task sends it as the USRMP
		// argument.
		userName=((AppContext)getApplicationContext()).getUserMp();
		setContentView(R.layout.bank_info_search);
		toolBox = new RequestHandler(3);
		records = new ArrayList();
		// The load starts before initViews, yet its views are ready in time. AsyncTask runs
		// onPreExecute inside execute, but posts onPostExecute to the main thread, so it runs
		// after onCreate has returned.
		loadBankInfo();
		initViews();
		
	}

	private void initViews() {
		// With no "change" extra the default is false, so the save button is hidden.
		boolean change=getIntent().getBooleanExtra("change", false);//不是修改银行卡时隐藏保存按钮
		if(!change)
		{
			saveButton = (Button) findViewById(R.id.btn_bank_info_save);
			saveButton.setVisibility(View.INVISIBLE);
		}
		// The button is looked up again so its listener is set either way; while INVISIBLE it
		// still keeps its layout space.
		saveButton = (Button) findViewById(R.id.btn_bank_info_save);
		saveButton.setOnClickListener(this);
		backView = (TextView) findViewById(R.id.btn_back);
		backView.setOnClickListener(this);
		
		bankNumView = (TextView) findViewById(R.id.tv_bank_num);
		bankNameView = (TextView) findViewById(R.id.tv_bank_name);
		provinceView = (TextView) findViewById(R.id.tv_province);
		 cityView = (TextView) findViewById(R.id.tv_city);
		 branchView = (TextView) findViewById(R.id.tv_bank_branch);
		 phoneView = (TextView) findViewById(R.id.tv_phone2);
		 moreMessageView = (TextView) findViewById(R.id.more_message);
		 userInfoExplainView = (TextView) findViewById(R.id.tv_user_info_explain);
	}

	private void loadBankInfo() {
		LoadBankInfoTask loadBankInfoTask = new LoadBankInfoTask();
		loadBankInfoTask.execute(new String[]{userName});
	}


	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bank_info_save:
			// userName is read again at click time, so the save request uses the current value
			// from AppContext.
			userName=((AppContext)getApplicationContext()).getUserMp();
			new SaveBankTask().execute(new String[]{userName});
			break;
		case R.id.btn_back:
			closeActivity();
			break;
		}
	}

	/**
	 * Builds the change-card request from the values kept by handleBankInfoResult, so it is only
	 * meaningful after a successful load.
	 */
	private void openChangeBank() {

		Intent changeBankIntent = new Intent(this,
				BankInforActivity.class);
		String nameString = StringUtil.asString(getIntent().getStringExtra("REALNAME"));
		// A null or empty REALNAME extra falls back to the ACCOUNT_NAME returned by the load.
		changeBankIntent.putExtra("REALNAME",
				nameString == null || "".equals(nameString) ? accountName : nameString);
		changeBankIntent.putExtra("type", "changeBank");
		// Prefixing with "" turns each label's CharSequence into a String extra.
		changeBankIntent.putExtra("bankName", "" + bankNameView.getText());
		changeBankIntent.putExtra("bankId", bankCode);
		changeBankIntent.putExtra("provinceName", "" + provinceView.getText());
		changeBankIntent.putExtra("provinceId", provinceId);
		changeBankIntent.putExtra("cityName", "" + cityView.getText());
		changeBankIntent.putExtra("cityId", cityId);
		changeBankIntent.putExtra("bankBranch", "" + branchView.getText());
		// bankCardNo is the full value from the response, not the StringUtil.mask text shown in
		// bankNumView.
		changeBankIntent.putExtra("bankNum", bankCardNo);
		changeBankIntent.putExtra("RESERVED_PHONE", "" + phoneView.getText());
		startActivity(changeBankIntent);
	}
	private void closeActivity() {
		finish();
	}
	
	/**
	 * The raw AsyncTask takes Object varargs, so the String[] given to execute arrives as the
	 * params array itself, and the String[] cast in doInBackground holds.
	 */
	class SaveBankTask extends AsyncTask{
		ProgressDialog progressDialog;
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(BankInfoSearchActivity.this);

			progressDialog.setMessage("请稍后...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			super.onPreExecute();
		};

		protected Object doInBackground(Object... params) {
			return requestSave((String[])params);
		}

		protected void onPostExecute(Object result) {
			handleSaveResult((Map) result);
		};
		
		protected Map<String, Object> requestSave(String... params) {
			Map<String, Object> args = new HashMap<String, Object>();
			// 请求参数的填充
			args.put("USRMP", params[0]);
			// 访问接口，返回数据
			Map<String, Object> result = NetCommunicate.fetchDocumentMap(RequestBuilder
					.buildRequest(BankInfoSearchActivity.this,"800270"), args);
		
			return result;
		}
		/**
		 * A null map is treated as a network failure, and the user stays on this screen.
		 */
		protected void handleSaveResult(Map<String, Object> result) {
			progressDialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {// 判断请求是否成功
					String checkCode = StringUtil.asString(result
							.get("USRLIQFLG"));// 交易密码设置验证状态
					// USRLIQFLG "02" opens the change screen and closes this one. "01" asks for a
					// password reset. Any other value, including a missing one, asks for a new
					// password. Both of those cases open FindPayPwdActivity with verifyType 3.
					if("02".equals(checkCode))
					{
						openChangeBank();
						finish();
					}else if("01".equals(checkCode))
					{
						Toast.makeText(BankInfoSearchActivity.this, "请重新设置交易密码", Toast.LENGTH_SHORT)
						.show();
				
				Intent modifyPayPwdActivity = new Intent(BankInfoSearchActivity.this,
						FindPayPwdActivity.class);
				modifyPayPwdActivity.putExtra("verifyType", 3);
				modifyPayPwdActivity.putExtra("userName", userName);
				startActivity(modifyPayPwdActivity);
					}else{
						Toast.makeText(BankInfoSearchActivity.this, "请先设置交易密码", Toast.LENGTH_SHORT)
						.show();
						
						Intent modifyPayPwdActivity = new Intent(BankInfoSearchActivity.this,
								FindPayPwdActivity.class);
						modifyPayPwdActivity.putExtra("verifyType", 3);
						modifyPayPwdActivity.putExtra("userName", userName);
						startActivity(modifyPayPwdActivity);

						
					}

				} else if ("099990".equals(result.get("RSPCOD"))) {// session失效
					// RSPCOD "099990" is handled by BaseActivity's session-expired dialog instead
					// of a toast.
					showSessionExpiredDialog();

				} else {
					// Any other response code shows the server's RSPMSG text.
					Toast.makeText(BankInfoSearchActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(BankInfoSearchActivity.this, "网络信号差，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	class LoadBankInfoTask extends AsyncTask {

		protected void onPreExecute() {
			// The dialog is kept in the activity field so handleBankInfoResult can cancel it.
			loadingDialog = new LoadingDialog(BankInfoSearchActivity.this);
			loadingDialog.show();
			super.onPreExecute();
		};

		protected Object doInBackground(Object... params) {
			return requestBankInfo((String[]) params);
		}

		protected void onPostExecute(Object result) {
			handleBankInfoResult((Map) result);
		};

		protected Map<String, Object> requestBankInfo(String... params) {
			Map<String, Object> args = new HashMap<String, Object>();
			// 请求参数的填充
			args.put("USRMP", params[0]);
			// 访问接口，返回数据
			Map<String, Object> result = NetCommunicate.fetchDocumentMap(RequestBuilder
					.buildRequest(BankInfoSearchActivity.this, "800025"), args);
			return result;
		}

		protected void handleBankInfoResult(Map<String, Object> result) {
			// The dialog is dismissed before any branch, so every outcome clears it.
			loadingDialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {// 判断请求是否成功
					records.clear();
					Object grp=result.get("GRP");
					// AUTHSTAT is shown only when the response contains it; otherwise the label
					// keeps its layout text.
					if(null!=result.get("AUTHSTAT"))
					{
						userInfoExplainView.setText(result.get("AUTHSTAT").toString());
						
					}
					 // GRP arrives either as a list, of which only the first entry is shown, or as
					 // a single map; both branches set the same fields.
					 if(grp instanceof List)
					 {
					ArrayList list=(ArrayList) grp;
						Map m = new HashMap();
						m = (Map) list.get(0);
						bankCardNo=StringUtil.asString(m.get("BANKCARDNO"));
						accountName=StringUtil.asString(m.get("ACCOUNT_NAME"));
						// The label shows StringUtil.mask(bankCardNo, 4, 4), while bankCardNo
						// keeps the full value for openChangeBank.
						bankNumView.setText(StringUtil.mask(bankCardNo, 4, 4));
						bankNameView.setText(""+m.get("BANKNAME"));
						provinceView.setText(m.get("PROVINCE") + "");
						cityView.setText("" + m.get("CITY"));
						branchView.setText("" + m.get("BRANCHNAME"));
						// A missing RESERVED_PHONE leaves the phone label empty instead of showing
						// "null".
						if(null==m.get("RESERVED_PHONE"))
						{
							phoneView.setText("");
						}else{
							phoneView.setText(m.get("RESERVED_PHONE").toString());
						}
						
						// Building the ids by concatenation turns a missing key into the text
						// "null" rather than throwing.
						provinceId = ""+m.get("PROVINCEID");
						cityId = ""+m.get("CITYID");
						bankCode = ""+m.get("BANKCODE");
					}else{
						// Any GRP that is not a List is cast to Map, so a single card object lands
						// here.
						Map grpMap=(Map) grp;
						accountName=StringUtil.asString(grpMap.get("ACCOUNT_NAME"));
						bankCardNo = StringUtil.asString(grpMap.get("BANKCARDNO"));
						String bankName=StringUtil.asString(grpMap.get("BANKNAME"));
						String province=StringUtil.asString(grpMap.get("PROVINCE"));
						String city=StringUtil.asString(grpMap.get("CITY"));
						String branchName=StringUtil.asString(grpMap.get("BRANCHNAME"));
						// The same mask call as the list branch keeps both response shapes
						// displayed alike.
						bankNumView.setText(StringUtil.mask(bankCardNo, 4, 4));
						bankNameView.setText(bankName);
						provinceView.setText(province);
						cityView.setText(city);
						branchView.setText(branchName);
						phoneView.setText(StringUtil.asString(grpMap.get("RESERVED_PHONE")));

						provinceId = grpMap.get("PROVINCEID").toString();
						cityId = grpMap.get("CITYID").toString();
						bankCode = grpMap.get("BANKCODE").toString();
					}
					// CARMSG is shown after either GRP branch, and is blank when
					// StringUtil.asString returns an empty string for a missing key.
					moreMessageView.setText(StringUtil.asString(result.get("CARMSG")));
				} else if ("099990".equals(result.get("RSPCOD"))) {// session失效
					showSessionExpiredDialog();

				} else {
					Toast.makeText(BankInfoSearchActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				// Unlike a failed save, a failed load closes the screen, since there is no card
				// data to show.
				Toast.makeText(BankInfoSearchActivity.this, "网络异常,请重新再试一次。",
						Toast.LENGTH_SHORT).show();
				finish();
			}
			super.onPostExecute(result);
		}
	}
}
