/*
 * Runs the credit-payment screen, where the payee's phone number is typed twice or picked from
 * contacts. A shared watcher on both number fields starts CreditPayeeQueryTask when the field
 * being edited reaches 11 characters and both fields match. The task posts the number to service
 * "800003" and, on code "000000", shows the masked payee name and enables the confirm button. Any
 * other length of the edited field resets the payee label and disables the button. The reason and
 * mode dialogs only relabel their buttons.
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
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.contacts.ContactPhoneReader;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

public class CreditPayActivity extends BaseActivity implements OnClickListener {

	private EditText payeeNumEdit;
	private EditText payeeNumConfirmEdit;
	private EditText moneyEdit;

	private TextView payeeLabel;

	private Button payeeNumButton; // 收款账号
	private Button payReasonButton; // 选择支付原因
	private Button payModeButton; // 选择支付方式
	private Button confirmButton; // 下一步

	private String userMobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_credit_pay);
		// The cast requires the application object to be an AppContext; the mobile number is read
		// once here, when the screen is created.
		this.userMobile = ((AppContext) getApplicationContext()).getUserMp();
		initViews();
	}

	private void initViews() {
		payeeNumButton = (Button) findViewById(R.id.btn_credit_pay_payee_num);
		payeeNumButton.setOnClickListener(this);
		payeeNumEdit = (EditText) findViewById(R.id.et_credit_pay_payee_num);
		// Both fields share one watcher, so an edit in either field re-runs the match check.
		payeeNumEdit.addTextChangedListener(payeeNumWatcher);
		payeeNumConfirmEdit = (EditText) findViewById(R.id.et_credit_pay_payee_num_again);
		payeeNumConfirmEdit.addTextChangedListener(payeeNumWatcher);
		payeeLabel = (TextView) findViewById(R.id.tv_credit_pay_payee);

		moneyEdit = (EditText) findViewById(R.id.et_credit_pay_money);

		payReasonButton = (Button) findViewById(R.id.btn_credit_pay_select_pay_reason);
		payReasonButton.setOnClickListener(this);
		payModeButton = (Button) findViewById(R.id.btn_credit_pay_select_pay_mode);
		payModeButton.setOnClickListener(this);

		confirmButton = (Button) findViewById(R.id.btn_credit_pay_confirm);
		confirmButton.setOnClickListener(this);

		findViewById(R.id.btn_help).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btn_help) {
			openHelp();
		}

		if (id == R.id.btn_credit_pay_payee_num) {
			pickContact();
		}

		if (id == R.id.btn_credit_pay_select_pay_reason) {
			showPayReasonDialog();
		}

		if (id == R.id.btn_credit_pay_select_pay_mode) {
			showPayModeDialog();
		}
	}

	private void openHelp() {
		Intent intent = new Intent(this, HelpActivity.class);
		// HelpActivity reads the "content" extra to choose what to show; this screen passes 4 and
		// the mobile-number screen passes 5.
		intent.putExtra("content", 4);
		startActivity(intent);
	}

	private void showPayReasonDialog() {
		final String[] payReasons = { "贷款", "餐费", "房租", "运费", "代购", "水电费" };
		new AlertDialog.Builder(this).setTitle("请选择支付方式")
				.setItems(payReasons, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// `which` indexes the same array handed to setItems, so the label becomes
						// "支付" followed by the chosen entry.
						payReasonButton.setText("支付" + payReasons[which]);
					}
				}).create().show();
	}

	private void showPayModeDialog() {
		final String[] payModes = { "支付方式A", "支付方式B" };
		new AlertDialog.Builder(this).setTitle("请选择支付方式")
				.setItems(payModes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						payModeButton.setText(payModes[which]);
					}
				}).create().show();
	}

	TextWatcher payeeNumWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// query the payee once an 11-digit number has been entered in both fields
			if (s.length() == 11) {
				String payeeNum = payeeNumEdit.getText().toString().trim();
				String payeeNumConfirm = payeeNumConfirmEdit.getText().toString().trim();
				if (payeeNum.equals(payeeNumConfirm)) {
					new CreditPayeeQueryTask().execute(payeeNumConfirm);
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

	/**
	 * doInBackground runs the network call off the UI thread, and onPostExecute applies the result
	 * on the UI thread.
	 */
	class CreditPayeeQueryTask extends AsyncTask<String, Long, Map<String, Object>> {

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
			// The result may be null; handleResult then leaves the label and button as they are.
			Map<String, Object> result = NetCommunicate.fetchDocumentMap(RequestBuilder.buildUrl(CreditPayActivity.this, "800003"), map);
			return result;
		}

		protected void handleResult(Map<String, Object> result) {
			if (result != null) {
				// Only "000000" enables the confirm button. Any other code shows "--", and the
				// button stays disabled because the length-reset branch of the watcher disabled it
				// earlier.
				if ("000000".equals(result.get("RSPCOD"))) {
					// This assumes a successful response always carries USERNAME; without it,
					// toString() throws.
					String username = result.get("USERNAME").toString();
					payeeLabel.setText("收款人: " + maskName(username));
					confirmButton.setEnabled(true);
					confirmButton.setBackgroundResource(R.drawable.btn_next_step);
				} else {
					payeeLabel.setText("收款人: --");
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Keeps the first character and replaces each later one with '*', for example "ABC" becomes
	 * "A**". An empty name gives an empty string.
	 */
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
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		// Request code 2 is never checked in onActivityResult, which reacts to any result with
		// RESULT_OK.
		startActivityForResult(intent, 2);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// managedQuery lets the activity manage the cursor's lifecycle. moveToFirst positions
			// it on the picked contact's row before the phone lookup.
			Cursor cursor = managedQuery(data.getData(), null, null, null, null);
			cursor.moveToFirst();
			String number = ContactPhoneReader.getContactPhone(cursor, CreditPayActivity.this);
			Toast.makeText(this, number, 1000).show();
			// Each setText fires the watcher. After the first call the fields usually differ, so
			// nothing happens. After the second call they match, so an 11-character number starts
			// the payee lookup.
			payeeNumEdit.setText(number);
			payeeNumConfirmEdit.setText(number);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
