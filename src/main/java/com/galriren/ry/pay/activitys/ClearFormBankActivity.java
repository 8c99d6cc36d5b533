/*
 * Loads the user's bank card and two account balances when the screen opens, then turns them into
 * a withdrawal order. BankCardLoadTask and ClearBalanceLoadTask each send a request with the user
 * id as USRMP, and their results fill the fields that onClick later reads. ChoosePayActivity
 * receives both balance beans and returns the picked account in onActivityResult. The Next button
 * packs the card, the entered amount and an account type into an OrderBean for
 * Account2BankTransferConfirm.
 */
package com.galriren.ry.pay.activitys;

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
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.beans.BankInfoBean;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.beans.TripleInfoBean;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 即时提款至银行卡
 */
public class ClearFormBankActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Built by showBankCard from the GRP map of a successful card reply and put into the order
	 * unchanged; it stays null until that reply arrives.
	 */
	private BankInfoBean bankCardInfo;
	private TextView holderNameView;
	private TextView bankNumView;
	private TextView bankNameView;

	/**
	 * Its text is the name of the selected account, and onClick compares that text with "清算账户" to
	 * pick the account type, so the label also serves as the selection state.
	 */
	private TextView payMethodView;
	private TextView txAmountView;
	/**
	 * Both beans are filled by ClearBalanceLoadTask and sent to the chooser as extras; they stay
	 * null until the balance reply succeeds.
	 */
	private TripleInfoBean availableCashAccount;
	private TripleInfoBean clearCashAccount;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clean_form_bank);
		initViews();

		String userId = ((AppContext) getApplicationContext()).getUserMp();
		// The two tasks run independently. Only the card task shows a loading dialog, and only the
		// card task closes the screen when its reply is null.
		new BankCardLoadTask().execute(userId);
		new ClearBalanceLoadTask().execute(userId);
	}

	private void initViews() {
		holderNameView = (TextView) findViewById(R.id.cfb_tv_holder_name);
		bankNumView = (TextView) findViewById(R.id.cfb_tv_bank_num);
		bankNameView = (TextView) findViewById(R.id.cfb_tv_bank);
		payMethodView = (TextView) findViewById(R.id.cfb_tv_pay_method);
		txAmountView = (TextView) findViewById(R.id.cfb_tv_txamt);
		findViewById(R.id.cfb_view_choose).setOnClickListener(this);
		findViewById(R.id.cfb_btn_next).setOnClickListener(this);
		findViewById(R.id.cfb_tv_back).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.cfb_view_choose) {
			Intent i = new Intent(ClearFormBankActivity.this, ChoosePayActivity.class);
			// Request code 2 is the one onActivityResult checks; the balance beans let the chooser
			// show both accounts.
			i.putExtra("clearCash", clearCashAccount);
			i.putExtra("availaCash", availableCashAccount);
			i.putExtra("num", 2);
			startActivityForResult(i, 2);

		} else if (id == R.id.cfb_btn_next) {
			String amount = ((EditText) findViewById(R.id.cfb_et_account)).getText().toString();
			// Only an empty string stops the flow here, and the same text becomes both the
			// transaction amount and the pay amount.
			if ("".equals(amount)) {
				Toast.makeText(ClearFormBankActivity.this, "请输入金额", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(ClearFormBankActivity.this, Account2BankTransferConfirm.class);
				OrderBean bean = new OrderBean();
				bean.setBankInfo(bankCardInfo);
				bean.setTxAmount(amount);
				bean.setPayAmount(amount);
				// "0" for the label 清算账户 and "1" otherwise, matching the types set in
				// showClearBalance; after the balances load the label reads 现金账户, so the default
				// is "1".
				if ("清算账户".equals(payMethodView.getText().toString()))
					bean.setAccountType("0");
				else
					bean.setAccountType("1");
				intent.putExtra("orderInfo", bean);
				startActivity(intent);
			}

		} else if (id == R.id.cfb_tv_back) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 2 matches the chooser started in onClick. Only the name and amount are
		// shown here; the account type is derived from the name at submit.
		if (RESULT_OK == resultCode) {
			if (requestCode == 2) {
				TripleInfoBean infoBean = (TripleInfoBean) data.getSerializableExtra("Account");
				if (infoBean == null) {
					return;
				}
				payMethodView.setText(infoBean.getName());
				txAmountView.setText(infoBean.getAmount());
			}
		}
	}

	class BankCardLoadTask extends AsyncTask<String, Integer, Map<String, Object>> {

		LoadingDialog progressDialog;

		@Override
		protected Map<String, Object> doInBackground(String... args) {
			return requestBankCard(args);
		}

		protected void onPostExecute(Map<String, Object> result) {
			showBankCard(result);
		}

		@Override
		protected void onPreExecute() {
			// The dialog is opened here and cancelled first thing in showBankCard, so it closes
			// whether the reply succeeds, fails or is null.
			progressDialog = new LoadingDialog(ClearFormBankActivity.this);
			progressDialog.show();
			super.onPreExecute();
		}

		protected Map<String, Object> requestBankCard(String... args) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("USRMP", args[0]);
			String url = RequestBuilder.buildRequest(ClearFormBankActivity.this, "800025");
			Map<String, Object> result = NetCommunicate.fetchDocumentMap(url, params);
			return result;
		}

		protected void showBankCard(Map<String, Object> result) {
			progressDialog.cancel();
			if (result != null) {
				// "000000" means success and "099990" an expired session; any other code shows the
				// server's RSPMSG text.
				if ("000000".equals(result.get("RSPCOD"))) {
					Object grp = result.get("GRP");
					// If GRP is not a single map, nothing is displayed and no message appears.
					if (grp instanceof Map) {

						@SuppressWarnings("unchecked")
						Map<String, Object> infoItem = (Map<String, Object>) grp;
						bankCardInfo = new BankInfoBean();

						bankCardInfo.setBankName(StringUtil.getString(infoItem.get("BANKNAME")));
						bankCardInfo.setBankNum(StringUtil.getString(infoItem.get("BANKCARDNO")));
						bankCardInfo.setHolderName(StringUtil.getString(infoItem.get("ACCOUNT_NAME")));

						// Only the views get masked text; bankCardInfo keeps the full number and
						// name for the order.
						bankNumView.setText(StringUtil.maskString(bankCardInfo.getBankNum(), 4, 4));
						// A two-character name is masked with arguments 1 and 0, while a name of
						// three or more characters is masked with 1 and 1.
						if (bankCardInfo.getHolderName().length() < 3) {
							holderNameView.setText(StringUtil.maskString(bankCardInfo.getHolderName(), 1, 0));
						} else {
							holderNameView.setText(StringUtil.maskString(bankCardInfo.getHolderName(), 1, 1));
						}
						bankNameView.setText(bankCardInfo.getBankName());

					}
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(ClearFormBankActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}

			} else {
				// Without a reply there is no card to withdraw to, so the screen closes.
				Toast.makeText(ClearFormBankActivity.this, "网络异常,请重新再试一次。", Toast.LENGTH_SHORT).show();
				finish();
			}
			super.onPostExecute(result);

		}
	}

	class ClearBalanceLoadTask extends AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(String... args) {
			return requestClearBalance(args);
		}

		protected void onPostExecute(Map<String, Object> result) {
			showClearBalance(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Map<String, Object> requestClearBalance(String... args) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("USRMP", args[0]);
			String url = RequestBuilder.buildRequest(ClearFormBankActivity.this, "800013");
			Map<String, Object> result = NetCommunicate.fetchDocumentMap(url, params);
			return result;
		}

		protected void showClearBalance(Map<String, Object> result) {
			if (null != result) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// Each success builds new beans; types "1" and "0" match the account types
					// onClick derives from the label.
					availableCashAccount = new TripleInfoBean();
					clearCashAccount = new TripleInfoBean();
					availableCashAccount.setType("1");
					availableCashAccount.setAmount(StringUtil.getString(result.get("AVAILACASH")));
					availableCashAccount.setName("现金账户");

					clearCashAccount.setType("0");
					clearCashAccount.setAmount(StringUtil.getString(result.get("CLEARCASH")));
					clearCashAccount.setName("清算账户");

					// The cash account is preselected until the chooser returns another one.
					payMethodView.setText(availableCashAccount.getName());
					txAmountView.setText(availableCashAccount.getAmount());

				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(ClearFormBankActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				// Unlike the card task, a failed balance request leaves the screen open.
				Toast.makeText(ClearFormBankActivity.this, "网络信号差", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);

		}
	}
}
