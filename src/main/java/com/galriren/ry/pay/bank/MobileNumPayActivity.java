/*
 * Runs the transfer-by-mobile-number screen. Payee lookup works as on the credit screen: an
 * 11-character edited field whose value matches the other field starts MobilePayeeQueryTask
 * against "800003". Here, though, the confirm button is enabled as soon as the numbers match,
 * before the lookup returns. On confirm, submitPayment validates the form and starts
 * MobilePayTask, which shows a loading dialog and posts the payment to "800016". The response code
 * then chooses between a message dialog, the session-expired dialog and a toast.
 */
package com.galriren.ry.pay.bank;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.HelpActivity;
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.contacts.ContactPhoneReader;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.widget.MessageDialog2;

import java.util.HashMap;
import java.util.Map;

/**
 * 手机号付款
 */
public class MobileNumPayActivity extends BaseActivity implements OnClickListener {

	private EditText payeeNumEdit;
	private EditText payeeNumConfirmEdit;
	private EditText moneyEdit;
	private EditText payPwdEdit;

	private TextView payeeLabel;

	private Button payeeNumButton; // 收款账号
	private Button payReasonButton; // 选择支付原因
	private Button confirmButton; // 下一步

	private String userMobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_transfer);
		userMobile = ((AppContext) getApplicationContext()).getUserMp();
		initViews();
	}

	private void initViews() {
		payeeNumEdit = (EditText) findViewById(R.id.et_account_transfer_payee_num);
		payeeNumEdit.addTextChangedListener(payeeNumWatcher);
		payeeNumConfirmEdit = (EditText) findViewById(R.id.et_account_transfer_payee_num_again);
		payeeNumConfirmEdit.addTextChangedListener(payeeNumWatcher);
		payeeLabel = (TextView) findViewById(R.id.tv_account_transfer_payee);

		moneyEdit = (EditText) findViewById(R.id.et_account_transfer_money);

		payReasonButton = (Button) findViewById(R.id.btn_account_transfer_select_pay_reason);
		payReasonButton.setOnClickListener(this);

		payPwdEdit = (EditText) findViewById(R.id.et_account_transfer_pay_pwd);

		confirmButton = (Button) findViewById(R.id.btn_account_transfer_confirm);
		confirmButton.setOnClickListener(this);

		payeeNumButton = (Button) findViewById(R.id.btn_account_transfer_payee_num);
		payeeNumButton.setOnClickListener(this);

		findViewById(R.id.btn_help).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btn_help) {
			openHelp();
		}

		if (id == R.id.btn_account_transfer_payee_num) {
			pickContact();
		}

		if (id == R.id.btn_account_transfer_select_pay_reason) {
			showPayReasonDialog();
		}

		// Only this screen routes the confirm button to a submit step.
		if (id == R.id.btn_account_transfer_confirm) {
			submitPayment();
		}
	}

	private void openHelp() {
		Intent intent = new Intent(this, HelpActivity.class);
		intent.putExtra("content", 5);
		startActivity(intent);
	}

	private void showPayReasonDialog() {
		final String[] payReasons = { "贷款", "餐费", "房租", "运费", "代购", "水电费" };
		new AlertDialog.Builder(this).setTitle("请选择支付方式")
				.setItems(payReasons, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						payReasonButton.setText("支付" + payReasons[which]);
					}
				}).create().show();
	}

	/**
	 * Checks run in this order, and the first failure shows a toast and stops: empty payee,
	 * mismatched numbers, a payee label containing "--", empty amount, empty password. The amount
	 * and password are not trimmed, unlike the phone numbers.
	 */
	private void submitPayment() {
		String payeeNum = payeeNumEdit.getText().toString().trim();
		if (payeeNum.equals("")) {
			Toast.makeText(this, "请输入收款人手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		String payeeNumConfirm = payeeNumConfirmEdit.getText().toString().trim();
		if (!payeeNum.equals(payeeNumConfirm)) {
			Toast.makeText(this, "二次输入手机号不一致", Toast.LENGTH_SHORT).show();
			return;
		}
		String payeeStr = payeeLabel.getText().toString().trim();
		// "--" is written only by a lookup whose response code was not "000000", so this check
		// rejects payees the service did not find.
		if (payeeStr.contains("--")) {
			Toast.makeText(this, "不存在此付款用户", Toast.LENGTH_SHORT).show();
			return;
		}
		String money = moneyEdit.getText().toString();
		if (money.equals("")) {
			Toast.makeText(this, "请输入付款金额", Toast.LENGTH_SHORT).show();
			return;
		}

		// The reason is taken from the button text as it stands, so without a dialog choice it is
		// whatever the layout set.
		String field = payReasonButton.getText().toString().trim();

		String payPwd = payPwdEdit.getText().toString();
		if (payPwd.equals("")) {
			Toast.makeText(this, "请输入支付密码", Toast.LENGTH_SHORT).show();
		} else {
			// The argument order must match the indices in requestPayment: type "4", payer mobile,
			// password, payee number, amount, reason.
			new MobilePayTask().execute("4", userMobile, payPwd, payeeNum, money, field);
		}
	}

	TextWatcher payeeNumWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// query the payee once an 11-digit number has been entered in both fields
			if (s.length() == 11) {
				String payeeNum = payeeNumEdit.getText().toString().trim();
				String payeeNumConfirm = payeeNumConfirmEdit.getText().toString().trim();
				if (payeeNum.equals(payeeNumConfirm)) {
					new MobilePayeeQueryTask().execute(payeeNumConfirm);
					// This enables confirm before the lookup result arrives; the "--" check in
					// submitPayment covers a failed lookup afterwards.
					confirmButton.setEnabled(true);
					confirmButton.setBackgroundResource(R.drawable.btn_next_step);
				}
			} else {
				payeeLabel.setText("收款人:");
				confirmButton.setEnabled(false);
				confirmButton.setBackgroundResource(R.drawable.bg_rect_corner_gray);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	class MobilePayTask extends AsyncTask<String, Long, HashMap<String, Object>> {

		/**
		 * Created in onPreExecute and cancelled in handleResult, so it exists before any result is
		 * handled.
		 */
		private LoadingDialog loadingDialog;

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			return requestPayment(params);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> map) {
			handleResult(map);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(MobileNumPayActivity.this);
			loadingDialog.show();
			super.onPreExecute();
		}

		protected HashMap<String, Object> requestPayment(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("PRdORDTYPE", params[0]);
			map.put("USRMP", params[1]);
			map.put("PAYPWD", params[2]);
			map.put("TGETACCNO", params[3]);
			map.put("TXAMT", params[4]);
			map.put("FIELD", params[5]);
			// These field names are passed to fetchMap along with the request map.
			String[] queryParams = { "PAYORDNO", "FLOR_TIME", "TXAMT", "GETCUSTNO", "FILED" };
			HashMap<String, Object> map2 = NetCommunicate.fetchMap(RequestBuilder.buildUrl(MobileNumPayActivity.this, "800016"), map, queryParams);
			return map2;
		}

		protected void handleResult(HashMap<String, Object> result) {
			// The dialog is cancelled first, so it closes for every outcome, including a null
			// result.
			loadingDialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					MessageDialog2.show(result.get("RSPMSG").toString(), MobileNumPayActivity.this);
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					// This assumes RSPMSG is present on every non-null response.
					Toast.makeText(MobileNumPayActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}

	class MobilePayeeQueryTask extends AsyncTask<String, Long, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return queryPayee(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Map<String, Object> queryPayee(String... params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			Map<String, Object> result = NetCommunicate.fetchDocumentMap(RequestBuilder.buildUrl(MobileNumPayActivity.this, "800003"), map);
			return result;
		}

		/**
		 * Unlike the credit screen, this only updates the label, because the button was already
		 * enabled by the watcher.
		 */
		protected void handleResult(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					String username = result.get("USERNAME").toString();
					payeeLabel.setText("收款人: " + maskName(username));
				} else {
					payeeLabel.setText("收款人: --");
				}
			}
			super.onPostExecute(result);
		}
	}

	private String maskName(String name) {
		int length = name.length();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; ++i) {
			if (i > 0) {
				sb.append("*");
			} else {
				sb.append(name.charAt(i));
			}
		}
		return sb.toString();
	}

	private void pickContact() {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, 2);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// The cursor is positioned on the picked contact's row. Setting both fields then fires
			// the watcher twice, and the second call starts the lookup.
			Cursor cursor = managedQuery(data.getData(), null, null, null, null);
			cursor.moveToFirst();
			String number = ContactPhoneReader.getContactPhone(cursor, MobileNumPayActivity.this);
			Toast.makeText(this, number, 1000).show();
			payeeNumEdit.setText(number);
			payeeNumConfirmEdit.setText(number);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
