/*
 * Starts a transfer to another user. The user types a mobile number or picks one from the
 * contacts. The next-step button removes spaces, checks that the number is 11 characters long, and
 * runs TransferQueryTask with the current user's mobile and the target number. On success, the
 * recipient name from the response and the number go into a ThreeFieldBean, which is passed to
 * UserTransferActivity2. Other buttons go back or open RecordActivity.
 */
package com.galriren.ry.pay.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.beans.ThreeFieldBean;
import com.galriren.ry.pay.contacts.ContactPhoneReader;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.util.HashMap;
import java.util.Map;

public class UserTransferActivity extends BaseActivity implements OnClickListener{
	private EditText mobileInput;
	/**
	 * Set in onClick before the task starts and read again in handleQueryResult, so the bean
	 * carries the number that passed validation.
	 */
	private String mobileNumber;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.user_transfer_activity);
		findViewById(R.id.ut_btn_next_step).setOnClickListener(this);
		findViewById(R.id.ut_tv_contacts).setOnClickListener(this);
		findViewById(R.id.uta_tv_back).setOnClickListener(this);
		findViewById(R.id.uta_tv_record).setOnClickListener(this);
		mobileInput = (EditText) findViewById(R.id.uta_et_mp);
	
	}	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ut_btn_next_step:
			// Spaces are removed anywhere in the input, so "123 4567 8901" becomes "12345678901"
			// and passes the length check.
			mobileNumber = mobileInput.getText().toString().trim().replace(" ", "");
			String usrmp = ((AppContext)getApplication()).getUserMp();
			if(mobileNumber==null ||"".equals(mobileNumber)){
				Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
			}else{
				// Only the length is checked, so any 11 characters are accepted.
				if(mobileNumber.length()!=11){
					Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_SHORT).show();
				}else{
					new TransferQueryTask().execute(usrmp,mobileNumber);
				}
			}
			break;
		case R.id.ut_tv_contacts:
			Intent intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			// onActivityResult does not check the request code, so any OK result is treated as a
			// picked contact.
			startActivityForResult(intent, 1);
			break;
		case R.id.uta_tv_back:
			finish();
			break;
		case R.id.uta_tv_record:
			startActivity(new Intent(this,RecordActivity.class));
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Uri contactData = data.getData();
			// The cursor points at the picked contact's row, and ContactPhoneReader extracts its
			// number, which then has its spaces removed before it fills the input.
			Cursor c = managedQuery(contactData, null, null, null, null);
			c.moveToFirst();
			String num = ContactPhoneReader.getContactPhone(c, this);
			num = num.trim().replace(" ", "");
			mobileInput.setText(num);
		}
		super.onActivityResult(requestCode, resultCode, data);

	}
	// returns the last mobile-type number of the picked contact, or "" if none
	private String getContactPhone(Cursor cursor) {
		
		// HAS_PHONE_NUMBER is read as an int. A value of 0 skips the phone query and returns "".
		int phoneCount = cursor
				.getInt(cursor
						.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
		String phoneNumber="";
		if (phoneCount > 0) {
			String contactId = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));
			// Selects the Phone rows whose CONTACT_ID equals this contact's _ID, passing the ID as
			// a bound argument.
			Cursor phones = getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = ?", new String[]{contactId},
							null);
			if (phones.moveToFirst()) {
				while (phones.isAfterLast() == false) {
					int index = phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
					int typeindex = phones
							.getInt(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					String number = phones.getString(index);
					// Phone.TYPE 2 is TYPE_MOBILE. Types 1 (home) and 3 (work) are ignored, and
					// each mobile row overwrites phoneNumber.
					switch (typeindex) {
					case 1:
						break;
					case 2: 
						phoneNumber=number;
						break;
					case 3: 
						
						break;
					default:
						break;
					}
					phones.moveToNext();
				}
				if (!phones.isClosed()) {
					phones.close();
				}
			}
		}
		
		return phoneNumber;
	}
	class TransferQueryTask extends AsyncTask<String, Void, Map<String, Object>> {
		/**
		 * Each task has its own dialog, created in onPreExecute and cancelled in
		 * handleQueryResult.
		 */
		ProgressDialog progressDialog;
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return doQuery(params);

		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleQueryResult(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(UserTransferActivity.this);
			progressDialog.setMessage("请稍后...");	
			progressDialog.show();
			super.onPreExecute();
		}
		protected Map<String, Object> doQuery(String[] params) {
			HashMap<String, Object> temp = new HashMap<String, Object>();
			temp.put("USRMP", params[0]);
			temp.put("USRMPT", params[1]);
			// Request code "800800". USRMP is the current user and USRMPT is the number entered.
			String tmr = RequestBuilder.buildRequest(UserTransferActivity.this, "800800");
			return NetCommunicate.fetchDocumentMap(tmr, temp);
		}

		@SuppressWarnings("unchecked")
		protected void handleQueryResult(Map<String, Object> result) {
			progressDialog.cancel();
			if(result!=null){
			if ("000000".equals(result.get("RSPCOD"))) {
				// On "000000" the response holds a GRP map, and the recipient name is taken from
				// its USERNAMET entry through StringUtil.toText.
				Map<String, Object> info = (Map<String, Object>)result.get("GRP");
				ThreeFieldBean ts = new ThreeFieldBean();
				String userName = StringUtil.toText(info.get("USERNAMET"));
				ts.setFirstValue(userName);
				ts.setSecondValue(mobileNumber);
				
				Intent int_jumpToNext= new Intent(UserTransferActivity.this,UserTransferActivity2.class);
				// The bean holds the name as its first value and the mobile as its second, under
				// the extra key "userBean".
				int_jumpToNext.putExtra("userBean", ts);
				startActivity(int_jumpToNext);
			}else if("099990".equals(result.get("RSPCOD"))){
				showSessionExpiredDialog();
			}
			else {
				Toast.makeText(UserTransferActivity.this, result.get("RSPMSG")
								.toString(), Toast.LENGTH_SHORT).show();
			
			}
			}else{
				// A null result shows a poor-network toast, and the user stays on this screen.
				Toast.makeText(UserTransferActivity.this, "网络信号差", 0).show();
			}
			super.onPostExecute(result);
		}
	}
}
