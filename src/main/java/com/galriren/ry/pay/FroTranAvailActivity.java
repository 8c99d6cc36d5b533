/*
 * Uploads a photo of an ID card and a photo of a bank card, together with the payment password,
 * for the logged-in phone number. Each photo button opens the camera with a distinct request code.
 * The camera writes into one shared file, and onActivityResult reads that file back. The encoded
 * image is kept in certPhotoData or bankPhotoData according to the request code, a preview is
 * shown on the button, and the upload button is enabled. submitForm starts UploadTask, which shows
 * a non-cancelable progress dialog and posts the four values. On reply it opens ShowMsg2Activity,
 * shows the session-expired dialog, or toasts the error.
 */
package com.galriren.ry.pay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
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

import com.galriren.ry.pay.loader.PhotoDirectory;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.ImageUtils;
import com.galriren.ry.pay.util.RequestBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FroTranAvailActivity extends BaseActivity implements View.OnClickListener {

	private TextView usernameView;
	private EditText payPwdInput;
	private Button bankFrontButton;
	private Button cardFrontButton;
	private String payPwd;
	private String userName;
	private String certPhotoData;
	private String bankPhotoData;
	private Button uploadButton;
	private ProgressDialog progressDialog;
	/**
	 * Both request codes write to this same file name, so every capture overwrites the last. An
	 * earlier photo survives only as the encoded string already stored in its field.
	 */
	private String photoFileName = "pic.jpg";// 照片文件名
	/**
	 * The request code is the only thing that tells the two photos apart when the camera returns;
	 * loadPhoto uses it to pick the field to fill.
	 */
	private final int cardRequestCode = 101;// 二代身份证正面登记请求码
	private final int bankRequestCode = 103;// 银行信用卡正面登记请求码
	/**
	 * A message with what == 1 cancels the progress dialog and shows a timeout toast; any other
	 * message gets only the default handling.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				progressDialog.cancel();
				Toast.makeText(getApplicationContext(), "网络环境较差，传输超时！", Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.froz_tran_avail);
		super.onCreate(savedInstanceState);
		// The phone number comes from the application object, which LoginActivity fills on a
		// successful login.
		userName = ((AppContext) getApplicationContext()).getUserMp();
		initViews();
	}

	private void initViews() {
		usernameView = (TextView) findViewById(R.id.fro_tran_avail_username);
		usernameView.setText(userName);
		payPwdInput = (EditText) findViewById(R.id.fro_tran_avail_zhifu);
		cardFrontButton = (Button) findViewById(R.id.btn_card_front);
		cardFrontButton.setOnClickListener(this);
		bankFrontButton = (Button) findViewById(R.id.btn_bank_front_fro);
		bankFrontButton.setOnClickListener(this);
		uploadButton = (Button) findViewById(R.id.btn_fro_tran_avail_upload);
		uploadButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_card_front) {
			launchCamera(cardRequestCode);
		}

		if (v.getId() == R.id.btn_bank_front_fro) {
			launchCamera(bankRequestCode);
		}

		if (v.getId() == R.id.btn_fro_tran_avail_upload) {
			submitForm();
		}
	}

	private void launchCamera(int requestCode) {
		File dir = PhotoDirectory.getDirectory(this);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full image to this file, which loadPhoto then
		// reads back under the same name.
		Uri uri = Uri.fromFile(new File(dir, photoFileName));
		intent.putExtra("orientation", 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, requestCode);
	}

	private Drawable loadPhoto(int requestCode) {
		BitmapDrawable drawable = null;
		File dir = PhotoDirectory.getDirectory(this);
		File photoFile = new File(dir.getAbsoluteFile(), photoFileName);
		// A null from encodeFile is handled as a failure: a toast is shown, the stored data for
		// that slot is left unchanged, and null is returned. The null then clears the button's top
		// drawable.
		String imageData = ImageUtils.encodeFile(photoFile);

		if (imageData == null) {
			String msg = getResources().getString(R.string.photo_handle_exception);
			Toast.makeText(AppContext.instance, msg, Toast.LENGTH_LONG).show();
		} else {
			Bitmap bitmap = ImageUtils.decodeBitmap(photoFile, imageData);
			drawable = new BitmapDrawable(bitmap);

			// Request code 101 fills certPhotoData and 103 fills bankPhotoData; any other code
			// builds the preview but stores nothing.
			if (requestCode == cardRequestCode) {
				certPhotoData = imageData;
			} else if (requestCode == bankRequestCode) {
				bankPhotoData = imageData;
			}
		}

		return drawable;
	}

	private void submitForm() {
		payPwd = payPwdInput.getText().toString();
		// The blank check trims, so "   " is rejected. The password sent is still the untrimmed
		// text.
		if ("".equals(payPwd.trim())) {
			Toast.makeText(FroTranAvailActivity.this, "支付密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// Photos never taken are replaced by empty strings here, so the request then carries ""
		// for them.
		certPhotoData = certPhotoData == null ? "" : certPhotoData;
		bankPhotoData = bankPhotoData == null ? "" : bankPhotoData;
		if (certPhotoData == null) {
			Toast.makeText(FroTranAvailActivity.this, "请上传手持身份证半身照", Toast.LENGTH_SHORT).show();
		} else if (bankPhotoData == null) {
			Toast.makeText(FroTranAvailActivity.this, "请上传手持信用卡半身照", Toast.LENGTH_SHORT).show();
		} else {
			// The argument order must match params[0..3] in buildUploadRequest: phone number,
			// ID-card photo, bank-card photo, password.
			new UploadTask().execute(userName, certPhotoData, bankPhotoData, payPwd);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture changes nothing. One successful capture of either photo is enough to
		// enable the upload button.
		if (resultCode == RESULT_OK) {
			if (requestCode == cardRequestCode) {
				Drawable drawable = loadPhoto(cardRequestCode);
				cardFrontButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				uploadButton.setEnabled(true);
				uploadButton.setBackgroundResource(R.drawable.btn_next_step);
			} else if (requestCode == bankRequestCode) {
				Drawable drawable = loadPhoto(bankRequestCode);
				bankFrontButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				uploadButton.setEnabled(true);
				uploadButton.setBackgroundResource(R.drawable.btn_next_step);
			}
		}
	}

	private void showResult(String code, String msg) {
		Intent intent = new Intent(this, ShowMsg2Activity.class);
		intent.putExtra("code", code);
		intent.putExtra("msg", msg);
		startActivity(intent);
		finish();
	}

	class UploadTask extends AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return buildUploadRequest(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleResponse(result);
		}

		@Override
		protected void onPreExecute() {
			// Kept in a field, not a local, so that handleResponse and myHandler can close this
			// same dialog.
			progressDialog = new ProgressDialog(FroTranAvailActivity.this);
			progressDialog.setMessage("请稍后...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		protected Map<String, Object> buildUploadRequest(String... params) {
			HashMap<String, Object> json = new HashMap<String, Object>();
			json.put("USRMP", params[0]);
			json.put("CERT_PHOTO", params[1]);
			json.put("BANK_PHOTO", params[2]);
			json.put("PAYPWD", params[3]);
			String urlString = RequestBuilder.buildUrl(FroTranAvailActivity.this, "511001");
			Map<String, Object> resultJson = NetCommunicate.fetchDocumentMap(urlString, json);
			return resultJson;
		}

		protected void handleResponse(Map<String, Object> result) {
			progressDialog.cancel();
			// The field is cleared after cancelling, so each upload starts with a fresh dialog
			// from onPreExecute.
			progressDialog = null;
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// On success the code and message go to ShowMsg2Activity, and this screen
					// finishes, so back does not return to the filled-in form.
					showResult(result.get("RSPCOD").toString(), result.get("RSPMSG").toString());
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(FroTranAvailActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				// Unlike FindPayPwdActivity, a null result here gets a network-error toast.
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
