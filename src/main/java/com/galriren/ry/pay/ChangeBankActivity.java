/*
 * Lets the signed-in user replace the bank card bound to their account. Bank details arrive as
 * intent extras, while the user supplies a pay password and two camera photos. Each photo is
 * captured by the camera app into one shared file, read back in onActivityResult, Base64-encoded
 * into certPhoto or bankPhoto, and shown on its button. submitChange checks these fields, asks for
 * confirmation, then starts SubmitChangeTask and arms a delayed timeout on handler. The task's
 * result either opens the message screen and closes this one, shows the session-expired dialog, or
 * shows a toast.
 */
package com.galriren.ry.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.beans.FeatureSwitch;
import com.galriren.ry.pay.loader.PhotoDirectory;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.ImageUtils;
import com.galriren.ry.pay.util.RequestBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ChangeBankActivity extends BaseActivity implements View.OnClickListener {

	private TextView backView,realNameView;
	private Button nextStepButton,idCardFrontButton,idCardSideButton;
	/**
	 * Both captures write to this one file name in the photo directory, so each picture must be
	 * read in onActivityResult before the next capture overwrites it.
	 */
	private String photoFileName = "pic.jpg";
	/**
	 * Request codes for startActivityForResult; loadPhotoDrawable also uses them to decide which
	 * field receives the encoded photo.
	 */
	private final int frontRequestCode = 103;
	private final int sideRequestCode = 104;

	/**
	 * Filled from intent extras, the application context, the form and the camera; submitChange
	 * passes them to SubmitChangeTask in a fixed positional order.
	 */
	private String realName, bankCardNo, bankCode, provinceId, cityId,
			branchName, reservedPhone, userMobile, payPassword, certPhoto,
			bankPhoto;

	/**
	 * Created anew by each SubmitChangeTask in onPreExecute; the timeout runnable and handler read
	 * it to tell whether a request is still running.
	 */
	private ProgressDialog progressDialog;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_bank);
		initViews();
		loadBankInfo();
	}

	private void initViews() {
		backView = (TextView)findViewById(R.id.cb_btn_back);
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The mobile number from the application context identifies the user and is sent as USRMP.
		userMobile = ((AppContext) getApplication()).getUserMp();
		TextView tvUserName = (TextView) findViewById(R.id.tv_usermp);
		tvUserName.setText(userMobile);

		realNameView = (TextView) findViewById(R.id.tv_real_name);

		nextStepButton = (Button) findViewById(R.id.btn_next_step);
		nextStepButton.setOnClickListener(this);

		idCardFrontButton = (Button) findViewById(R.id.btn__add_id_card_front);
		idCardFrontButton.setOnClickListener(this);

		idCardSideButton = (Button) findViewById(R.id.btn_add_id_card_side);
		idCardSideButton.setOnClickListener(this);

		// Needs realNameView, which is assigned above, because loadBankInfo writes the real name
		// into it.
		loadBankInfo();
		
		// When the switch is on, the pay-password and ID-photo sections are hidden, and
		// submitChange sends empty strings for those fields instead of validating them.
		if (FeatureSwitch.FEATURE_ENABLED) {
			findViewById(R.id.vbankpwdbox).setVisibility(View.GONE);
			findViewById(R.id.vidcardbox).setVisibility(View.GONE);
		}
	}

	/**
	 * A missing extra leaves its field null, and that null is put into the request map as is.
	 */
	private void loadBankInfo() {
		Intent intent = getIntent();
		realName = intent.getStringExtra("REALNAME");
		realNameView.setText(realName);

		bankCardNo = intent.getStringExtra("BANKCARDNO");
		bankCode = intent.getStringExtra("BANK_CODE");

		provinceId = intent.getStringExtra("provinceId");
		cityId = intent.getStringExtra("cityId");

		branchName = intent.getStringExtra("BRANCHNAME");
		reservedPhone = intent.getStringExtra("RESERVED_PHONE");
	}
	
	@Override
	public void onClick(View v) {

		// The checks are separate ifs, but a view has one id, so at most one branch runs.
		int id = v.getId();

		if (id == R.id.btn_next_step) {
			submitChange();
		}

		if (id == R.id.btn__add_id_card_front) {
			takePhoto(frontRequestCode);
		}

		if (id == R.id.btn_add_id_card_side) {
			takePhoto(sideRequestCode);
		}
	}

	/**
	 * Asks the camera app to write the picture to the shared file through EXTRA_OUTPUT;
	 * onActivityResult reads it back from that file.
	 */
	private void takePhoto(int requestCode) {
		File photoDirectory = PhotoDirectory.getPhotoDir(this);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri imageUri = Uri
				.fromFile(new File(photoDirectory, photoFileName));
		intent.putExtra("orientation", 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Reads the shared photo file, stores its Base64 text in the field chosen by requestCode and
	 * returns a drawable of the decoded bitmap. If encoding yields null, it shows an error toast,
	 * leaves both photo fields unchanged and returns null, which clears the button's top drawable.
	 */
	private Drawable loadPhotoDrawable(int requestCode) {
		Drawable d = null;
		File photoDirectory = PhotoDirectory.getPhotoDir(ChangeBankActivity.this);
		File imageFile = new File(photoDirectory.getAbsoluteFile(),
				photoFileName);
		String base64Str = ImageUtils.encodeFile(imageFile);
		if (base64Str == null) {
			String message = getResources().getString(
					R.string.photo_handle_exception);
			Toast.makeText(AppContext.instance, message, Toast.LENGTH_LONG)
					.show();
		} else {
			Bitmap bitmap = ImageUtils.decodeBitmap(imageFile, base64Str);
			if (requestCode == frontRequestCode) {
				certPhoto = base64Str;
			} else if (requestCode == sideRequestCode) {
				bankPhoto = base64Str;
			}
			d = new BitmapDrawable(bitmap);
		}
		return d;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled captures and unknown request codes fall through with no change, so an earlier
		// photo stays shown.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == frontRequestCode) {

			Drawable d = loadPhotoDrawable(frontRequestCode);
			idCardFrontButton.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
		} else if (resultCode == Activity.RESULT_OK
				&& requestCode == sideRequestCode) {

			Drawable d = loadPhotoDrawable(sideRequestCode);
			idCardSideButton.setCompoundDrawablesWithIntrinsicBounds(null, d, null,
					null);
		}
	}

	/**
	 * Validation runs only when the feature switch is off. It checks the password, then the front
	 * photo, then the bank photo; the first missing item shows a toast and stops. Nothing is sent
	 * until the user confirms the dialog.
	 */
	private void submitChange() {

		if (FeatureSwitch.FEATURE_ENABLED) {
			payPassword = "";
			certPhoto = "";
			bankPhoto = "";
		} else {
			
			EditText etPayPwd = (EditText) findViewById(R.id.et_paywd);
			payPassword = etPayPwd.getText().toString();
			
			if ("".equals(payPassword)) {
				Toast.makeText(this, "请输入支付密码", Toast.LENGTH_SHORT).show();
				return;
			}

			if (certPhoto == null || "".equals(certPhoto)) {
				Toast.makeText(this, "请添加身份证正面", Toast.LENGTH_SHORT).show();
				return;
			}

			if (bankPhoto == null || "".equals(bankPhoto)) {
				Toast.makeText(this, "请添加银行卡正面", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(ChangeBankActivity.this).setTitle("提示一下！");

		dialog.setMessage("确定更换绑定的银行卡吗？");

		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final SubmitChangeTask submitTask = new SubmitChangeTask();			
				// The argument order must match the indexes read in requestChange, from 0 for the
				// mobile number through 10 for the real name.
				submitTask.execute(userMobile, bankCardNo, payPassword,
						provinceId, cityId, branchName, reservedPhone,
						bankCode, certPhoto, bankPhoto, realName);
				// Timeout: cancel the request and report a network error if it is still running
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// Runs 100000 ms (100 s) after confirmation whether or not the task has
						// finished. Cancelling a finished task has no effect. A cancelled
						// AsyncTask skips onPostExecute, so the message sent here, only while the
						// progress dialog still shows, is what dismisses it.
						submitTask.cancel(true);
						Message msg = new Message();
						if (progressDialog != null && progressDialog.isShowing()) {
							msg.what = 1;
							handler.sendMessage(msg);
						}
					}
				}, 100000);
			}
		});

		// Declining closes the whole screen, not just the dialog.
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		dialog.create().show();
	}

	/**
	 * Acts only on what == 1 from the timeout runnable: it dismisses the progress dialog and
	 * reports a network error. It is created with the activity on the main thread, so its messages
	 * run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (progressDialog != null) {
					progressDialog.cancel();
					Toast.makeText(ChangeBankActivity.this, "网络异常，稍后重试", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Opens the message screen with the server code and text as extras.
	 */
	private void showMessage(String code, String msg) {
		Intent intent = new Intent(this, ShowMsgActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("msg", msg);
		startActivity(intent);
	}

	/**
	 * Sends the change request off the main thread; params must arrive in the order submitChange
	 * passes them.
	 */
	class SubmitChangeTask extends AsyncTask<String, Object, Map<String, Object>> {

		@SuppressWarnings("unchecked")
		@Override
		protected Map<String, Object> doInBackground(String... params) {

			return requestChange(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			super.onPostExecute(result);
			handleResult(result);
		}

		@Override
		protected void onPreExecute() {
			// A fresh non-cancelable dialog replaces the field for each run, so it stays up until
			// handleResult or the timeout handler cancels it.
			progressDialog = new ProgressDialog(ChangeBankActivity.this);
			progressDialog.setMessage("请稍后...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		/**
		 * Maps the eleven positional params to request keys and sends them with the request built
		 * for transaction 800023; handleResult treats a null result as a network failure.
		 */
		@SuppressWarnings("unchecked")
		protected Map<String, Object> requestChange(String... params) {
			Map<String, Object> result = null;
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("USRMP", params[0]);
			requestMap.put("BANKCARDNO", params[1]);
			requestMap.put("PAYPWD", params[2]); // 支付密码
			requestMap.put("PROVINCE", params[3]);
			requestMap.put("CITY", params[4]);
			requestMap.put("BRANCHNAME", params[5]);
			requestMap.put("RESERVED_PHONE", params[6]);
			requestMap.put("BANKCODE", params[7]);
			requestMap.put("CERT_PHOTO", params[8]);
			requestMap.put("BANK_PHOTO", params[9]);
			requestMap.put("ACCOUNT_NAME", params[10]);
			String requestXml = RequestBuilder.buildRequest(
					ChangeBankActivity.this, "800023");
			result = NetCommunicate.fetchDocumentMap(requestXml, requestMap);
			return result;

		}

		/**
		 * Closes the progress dialog, then branches on RSPCOD: "000000" shows the server message
		 * and finishes, "099990" shows the session-expired dialog, and any other code shows RSPMSG
		 * in a toast. A null map shows a network-error toast.
		 */
		protected void handleResult(Map<String, Object> result) {

			if (progressDialog != null) {
				progressDialog.cancel();
			}
			
			if (result != null) {

				if ("000000".equals(result.get("RSPCOD"))) {

					showMessage(result.get("RSPCOD").toString(),
							result.get("RSPMSG").toString());
					finish();

				} else if ("099990".equals(result.get("RSPCOD"))) {

					showSessionExpiredDialog();

				} else {

					Toast.makeText(ChangeBankActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(ChangeBankActivity.this, "网络异常", Toast.LENGTH_SHORT)
						.show();
			}
		}

	}
}
