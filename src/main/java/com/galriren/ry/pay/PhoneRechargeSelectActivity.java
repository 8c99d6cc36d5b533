/*
 * Tops up a phone number. Both number fields feed one TextWatcher, which, once they hold the same
 * 11-character number that passes isValidPhone, enables the next button and runs BelongQueryTask
 * (request 800235) to load the number's belong, operator and face values into faceValueLabels and
 * faceValueAmounts. showAmountDialog lets the user pick one and stores selectedIndex. payType, set
 * by the two radio buttons, steers submit: CT01 and CT02 go through recharge(true) to
 * PayByCardActivity, and anything else goes through recharge(false) to RechargeTask (request
 * 800237), which needs the pay password. A contact picker can fill the first number field.
 */
package com.galriren.ry.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.service.PayByCardActivity;
import com.galriren.ry.pay.util.AmountValidator;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user enters a number twice, picks a face value loaded for that number, and gives a pay
 * password when paying from the account. payType decides where submission goes.
 */
public class PhoneRechargeSelectActivity extends BaseActivity implements OnClickListener {
	private Button nextButton;
	private EditText phoneEdit;
	private EditText phoneConfirmEdit;
	private EditText pwdEdit;
	private TextView contactPickButton;
	private TextView belongText;
	private TextView moneyText;
	private TextView amountText;
	private RadioButton payByCardRadio;
	private RadioButton cardType1Radio;
	private LinearLayout payStyleLayout;
	/**
	 * Filled by onBelongResult from OPERATORID and sent as order[6].
	 */
	private String operatorId;
	private String[] faceValueLabels; // 面值名
	private String[] faceValueAmounts; // 面值金额
	/**
	 * Filled by onBelongResult from BELONG and sent as order[5].
	 */
	private String belong;
	/**
	 * Rows from the DATA of the belong reply; row i gives TXAMT to faceValueAmounts[i] and
	 * ACTPRICE to faceValueLabels[i].
	 */
	private List<Map<String, String>> rechargeItems = new ArrayList<Map<String, String>>();
	private String userCode;
	
	private int selectedIndex = -1; // 选择面值时选中的索引
	/**
	 * Holds CT01, CT02 or the account-payment text; submit compares it only with the two codes, so
	 * any other value takes the account route.
	 */
	private String payType = "账户支付";
	private static final String[] contactProjection = {
	    Phone.DISPLAY_NAME, 
	    Phone.NUMBER,
	    Photo.PHOTO_ID,
	    Phone.CONTACT_ID 
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_recharge_select);
		userCode = ((AppContext) getApplication()).getUserMp();
		initViews();
	}

	private void initViews() {
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_help).setOnClickListener(this);
		contactPickButton = (TextView) findViewById(R.id.btn_phone_recharge_write_no);
		contactPickButton.setOnClickListener(this);
		nextButton = (Button) findViewById(R.id.btn_phone_recharge_write_next_step);
		nextButton.setOnClickListener(this);
		phoneEdit = (EditText) findViewById(R.id.et_phone_recharge_write_no);
		phoneEdit.addTextChangedListener(phoneTextWatcher);
		phoneConfirmEdit = (EditText) findViewById(R.id.et_phone_recharge_write_no_confrim);
		phoneConfirmEdit.addTextChangedListener(phoneTextWatcher);
		moneyText = (TextView) findViewById(R.id.tv_phone_recharge_write_money);
		moneyText.setOnClickListener(this);
		cardType1Radio = (RadioButton) findViewById(R.id.card_type1);
		payStyleLayout = (LinearLayout) findViewById(R.id.lv_pay_style);
		pwdEdit = (EditText) findViewById(R.id.et_phone_pwd);
		amountText = (TextView) findViewById(R.id.tv_phone_recharge_select_amt);
		belongText = (TextView)findViewById(R.id.prs_tv_phone_belong);
		payByCardRadio = (RadioButton) findViewById(R.id.pay_by_card);
		// Each click flips the card-type layout between shown and hidden.
		payByCardRadio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (payStyleLayout.getVisibility() == View.VISIBLE) {
					payStyleLayout.setVisibility(View.GONE);
				} else {
					payStyleLayout.setVisibility(View.VISIBLE);
				}
			}

		});
		// When checked, the card code follows cardType1Radio; when unchecked, payType returns to
		// account payment and the card-type choices are hidden.
		payByCardRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (arg1) {
					if (cardType1Radio.isChecked()) {
						payType = "CT01";
					} else {
						payType = "CT02";
					}
				} else { // 账户支付
					payStyleLayout.setVisibility(View.GONE);
					payType = "账户支付";
				}
			}
		});
		
		// Sets CT01 when checked and CT02 when unchecked, and hides the card-type layout in both
		// cases.
		cardType1Radio.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (arg1) {
					payType = "CT01";
					payStyleLayout.setVisibility(View.GONE);
				} else {
					payType = "CT02";
					payStyleLayout.setVisibility(View.GONE);
				}
			}
		});
		// Sets the starting payType from the radios' initial states in the layout; the three tests
		// cover each combination, so exactly one of them assigns.
		if (payByCardRadio.isChecked()
				&& cardType1Radio.isChecked()) {
			payType = "CT01";
		}
		if (!payByCardRadio.isChecked()) {
			payType = "账户支付";
		}
		if (payByCardRadio.isChecked()
				&& !cardType1Radio.isChecked()) {
			payType = "CT02";
		}
	}
	
	@Override
	public void onClick(View arg0) {
		// Each branch tests a different id, so at most one action runs per click.
		int viewId = arg0.getId();
		
		if (viewId == R.id.btn_help) {
			openHelp();
		}
		
		// 访问本地联系人
		if (viewId == R.id.btn_phone_recharge_write_no) {
			pickContact();
		}

		// 提交
		if (viewId == R.id.btn_phone_recharge_write_next_step) {
			submit();
		}
		
		// 选择充值面额
		if (viewId == R.id.tv_phone_recharge_write_money){
			showAmountDialog();
		}
	}
	
	private void openHelp(){
		final Intent it = new Intent(this, HelpActivity.class);
		it.putExtra("content", 2);
		startActivity(it);
	}
	
	/**
	 * CT01 and CT02 both end in recharge(true); only the account route calls recharge(false).
	 */
	private void submit() {
		if ("CT01".equals(payType)) {
			handleCt01();
		} else if ("CT02".equals(payType)) {
			recharge(true);
		} else {
			recharge(false);
		}
	}
	
	/**
	 * Checks run in order: number present, confirmation equal, face value picked, then pay
	 * password for account payment only. The first failure shows a toast and stops. Spaces are
	 * stripped from both fields before comparing.
	 */
	private void recharge(boolean byCard) {
		String phone = phoneEdit.getText().toString().trim().replace(" ", "");
		String pwd = pwdEdit.getText().toString().trim().replace(" ", "");
		if (phone.equals("")) {
			Toast.makeText(this, "请输入充值手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String phone1 = phoneConfirmEdit.getText().toString().trim().replace(" ", "");
		if (!phone1.equals(phone)) {
			Toast.makeText(this, "二次输入手机号码不一致", Toast.LENGTH_SHORT).show();
			return;
		}

		if (selectedIndex == -1) {
			Toast.makeText(this, "请选择充值面额", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// A card payment needs no pay password.
		if (!byCard && (pwd == null || "".equals(pwd))) {
			Toast.makeText(this, "请输入支付密码", Toast.LENGTH_SHORT).show();
			return;
		}

		// With a row whose ACTPRICE is 50 and TXAMT is 49.5, the label "50元" gives amt "50" and
		// the amount gives txamt "49.5".
		String amt = faceValueLabels[selectedIndex].replace("元", "");
		String txamt = faceValueAmounts[selectedIndex].replace("￥", "");

		// The positional order is shared with requestRecharge and payByCard: user, number, face
		// value, price, business type D6, belong, operator, password.
		String[] order = new String[]{userCode, phone, amt, txamt, "D6", belong, operatorId, pwd};
		if (byCard) {
			payByCard(order);
		} else {
			new RechargeTask().execute(order);
		}
	}

	private void handleCt01() {		
		recharge(true);
	}
	
	private void payByCard(String[] order) {
		// The card payment gets the price as TXAMT and the top-up under the names requestRecharge
		// sends them.
		Intent intent = new Intent();
		intent.setClass(PhoneRechargeSelectActivity.this,
				PayByCardActivity.class);
		intent.putExtra("tratyp", "01");
		intent.putExtra("BRUSH_INTENT", "刷卡支付");
		intent.putExtra("TXAMT", order[3]);
		intent.putExtra("REG_PHONE", order[1]);
		intent.putExtra("CARDNUM", order[2]);
		intent.putExtra("BIZTYPE", order[4]);
		intent.putExtra("BELONG", order[5]);
		intent.putExtra("OPERATORID", order[6]);
		// order[7], the password, is not passed on.
		startActivity(intent);
	}
	
	/**
	 * The clicked index is used for both arrays, which onBelongResult fills in step, and it is
	 * kept in selectedIndex for recharge. The face value is shown without 元 and the price with ￥,
	 * and the amount row is revealed.
	 */
	private void showAmountDialog() {
		new AlertDialog.Builder(this).setTitle("请选择充值面额")
		.setItems(faceValueLabels, 
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				moneyText.setText(faceValueLabels[item].replace("元", ""));
				amountText.setText("￥" + faceValueAmounts[item]);
				
				LinearLayout lay = (LinearLayout)findViewById(R.id.lv_txtamt);
				lay.setVisibility(View.VISIBLE);
				selectedIndex = item;
			}
		}).create().show();
	}
	
	/**
	 * Passes RSPCOD and RSPMSG to ShowMsgActivity as text.
	 */
	private void showResult(Map<String, Object> result) {
    	Intent intent = new Intent(this, ShowMsgActivity.class);                    
    	intent.putExtra("code", StringUtil.toText(result.get("RSPCOD")));
    	intent.putExtra("msg", StringUtil.toText(result.get("RSPMSG")));
    	startActivity(intent);
	}
	
	/**
	 * Shared by both number fields, so s is whichever field was just edited, while phone and
	 * phoneCon are re-read from both fields.
	 */
	TextWatcher phoneTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The length of the field just edited.
			int countEnd = s.length();
			String phone = phoneEdit.getText().toString().trim()
					.replace(" ", "");
			String phoneCon = phoneConfirmEdit.getText().toString().trim()
					.replace(" ", "");
			
			// Any other edit, or one that leaves the two numbers apart, discards the loaded face
			// values and the selection, so an amount priced for one number can't be sent for another.
			if (countEnd != 11 || !phone.equals(phoneCon)) {
				rechargeItems.clear();
				faceValueAmounts = new String[0];
				faceValueLabels = new String[0];
				moneyText.setText("请选择充值面额");
				amountText.setText("");
				belongText.setText("");
				selectedIndex = -1;
			}

			// Only an 11-character edit with equal fields and a first-field text that passes
			// isValidPhone enables the next button and starts the belong query. For example,
			// typing the 11th digit into the confirmation field when it then equals the first
			// field triggers the query.
			if (countEnd == 11) {
				if (phone.equals(phoneCon)) {
					if (AmountValidator.isValidPhone(phoneEdit.getText().toString())) {
						nextButton.setEnabled(true);
						nextButton.setBackgroundResource(R.drawable.btn_next_step);					
						moneyText.setEnabled(true);
						new BelongQueryTask().execute(new String[]{userCode, phoneCon});
					} else {
						Toast.makeText(getApplicationContext(), "不是有效的手机号码",
								Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				// Any length other than 11 disables the button; an unequal 11-character pair
				// leaves the button as it was.
				nextButton.setEnabled(false);
				nextButton.setBackgroundResource(R.drawable.bg_rect_corner_gray);
			}
		}

		@Override
		public void afterTextChanged(Editable arg0) {
		}
	};
	
	/**
	 * Shows a loading dialog in onPreExecute, posts request 800237 off the main thread, and
	 * cancels the dialog on the main thread before reading the reply.
	 */
	class RechargeTask extends AsyncTask {
		private LoadingDialog progressDialog;
		@Override
		protected Object doInBackground(Object[] args) {
			return requestRecharge((String[])args);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			onRechargeResult((Map<String, Object>)result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog= new LoadingDialog(PhoneRechargeSelectActivity.this);
			progressDialog.show();
			super.onPreExecute();
		}
		
		/**
		 * params must be the eight-element order array built in recharge, in that order.
		 */
		protected Map<String, Object> requestRecharge(String...params) {
			HashMap<String, Object> requestParams = new HashMap<String, Object>();
			requestParams.put("USRMP", params[0]);
			requestParams.put("REG_PHONE", params[1]);
			requestParams.put("CARDNUM", params[2]);
			requestParams.put("TXAMT", params[3]);
			requestParams.put("BIZTYPE", params[4]);
			requestParams.put("BELONG", params[5]);
			requestParams.put("OPERATORID", params[6]);
			requestParams.put("PAYPWD", params[7]);
			return NetCommunicate.fetchDocumentMap(RequestBuilder.buildRequest(PhoneRechargeSelectActivity.this, "800237"), requestParams);
		}

		protected void onRechargeResult(Map<String, Object> result) {
			progressDialog.cancel();
			
			// A null reply only closes the dialog, with no message to the user.
			if (result != null){
				if ("000000".equals(result.get("RSPCOD"))){
					showResult(result);
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(PhoneRechargeSelectActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Its dialog cannot be cancelled, so the user cannot open the amount dialog while the face
	 * values are loading.
	 */
	class BelongQueryTask extends AsyncTask {
		private LoadingDialog progressDialog;
		@Override
		protected Object doInBackground(Object[] args) {			
			return requestBelong((String[])args);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			onBelongResult((Map<String, Object>)result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(PhoneRechargeSelectActivity.this);
			progressDialog.setCancelable(false); 
			progressDialog.show();
			super.onPreExecute();
		}

		/**
		 * params are the user number and the phone number, in that order.
		 */
		protected Map<String, Object>  requestBelong(String...params) {
			HashMap<String, Object> requestParams = new HashMap<String, Object>();
			requestParams.put("USRMP", params[0]);
			requestParams.put("REG_PHONE", params[1]);
			return NetCommunicate.fetchDocumentMap(RequestBuilder.buildRequest(PhoneRechargeSelectActivity.this, "800235"), requestParams);			
		}

		@SuppressWarnings("unchecked")
		protected void onBelongResult(Map<String, Object> result) {
			progressDialog.cancel();
			
			if (result != null){
				if ("000000".equals(result.get("RSPCOD"))){
					// Keeps belong and operatorId for the next order and shows the belong followed
					// by the card type.
					belong = StringUtil.toText(result.get("BELONG"));
					String cardType = StringUtil.toText(result.get("CARD_TYPE"));
					operatorId = StringUtil.toText(result.get("OPERATORID"));
					belongText.setVisibility(View.VISIBLE);
					belongText.setText(belong + cardType);
					// DATA may be a list of rows, which replaces rechargeItems, or one row map,
					// which is added to it; any other value returns before the arrays are rebuilt,
					// so the face values stay as they were.
					if (result.get("DATA") instanceof List) {
						rechargeItems = (List<Map<String, String>>) result.get("DATA");
					} else if (result.get("DATA") instanceof Map) {						
						Map<String, String> cp = (Map<String, String>) result.get("DATA");
						rechargeItems.add(cp);
					} else {
						return;
					}
	
					// Both arrays are sized to the row count so the same index picks a matching
					// label and amount; for example, a row with TXAMT 49.5 and ACTPRICE 50 gives
					// amount "49.5" and label "50元".
					faceValueAmounts = new String[rechargeItems.size()];
					faceValueLabels = new String[rechargeItems.size()];
					for (int i = 0; i < rechargeItems.size(); i++) {
						Map<String, String> cp = rechargeItems.get(i);
						faceValueAmounts[i] = cp.get("TXAMT");
						faceValueLabels[i] = cp.get("ACTPRICE") + "元";
					}
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					belongText.setVisibility(View.GONE);
					Toast.makeText(PhoneRechargeSelectActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}						
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * The picked contact comes back through onActivityResult.
	 */
	private void pickContact() {		
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, 2);
	}
	
	/**
	 * Only RESULT_OK is handled. The chosen number, stripped of spaces, goes into the first field,
	 * which fires the watcher; the confirmation field still has to be typed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		if (resultCode == Activity.RESULT_OK) {			
			Uri contactData = data.getData();			
			Cursor cursor = getContentResolver().query(contactData, null, null, null, null);			
			cursor.moveToFirst();
			String phone = readPhoneNumber(cursor);
			phone = phone.trim().replace(" ", "");
			phoneEdit.setText(phone);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Reads HAS_PHONE_NUMBER from the picked contact row, then queries the phone rows whose
	 * CONTACT_ID equals that contact's id. It returns an empty string when the contact has no
	 * mobile number.
	 */
	private String readPhoneNumber(Cursor cursor){
		String phoneNo = "";
		
		int columnNum = cursor.getColumnIndex(Phone.HAS_PHONE_NUMBER);
		int phoneNum = 0;
		if (cursor.moveToFirst()) {
			phoneNum = cursor.getInt(columnNum);
		}
		Log.i("PhoneRechargeSelectActivity", "phoneNum.." + phoneNum);
		if (phoneNum > 0) {
			String contactsId = cursor.getString(cursor.getColumnIndex(Phone._ID));
			String selection = Phone.CONTACT_ID + " = " + contactsId;
			Uri uri = Phone.CONTENT_URI;
			Cursor phones = getContentResolver().query(uri, null, selection, null, null);
			if (phones.moveToFirst()) {
				while (!phones.isAfterLast()) {
					int phoneFieldColumnIndex = phones.getColumnIndex(Phone.NUMBER);
					int typeFieldColumnIndex = phones.getColumnIndex(Phone.TYPE);
					int type = phones.getInt(typeFieldColumnIndex);
					String number = phones.getString(phoneFieldColumnIndex);
					// Only mobile numbers are kept, and a later mobile row overwrites an earlier
					// one.
					switch (type) {
					case Phone.TYPE_HOME:
						break;
					case Phone.TYPE_MOBILE:
						phoneNo = number;
						break;
					case Phone.TYPE_FAX_WORK:
						break;
					case Phone.TYPE_WORK_MOBILE:
						break;
					}
					phones.moveToNext();
				}
				if (!phones.isClosed()) {
					phones.close();
				}
			}
		}
		return phoneNo;
	}
}
