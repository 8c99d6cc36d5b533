/*
 * Shows a withdrawal summary handed over in the launching Intent and submits it together with the
 * pay password and an optional ID-card photo. onCreate reads the extras and the user token, then
 * binds the views. The ID-card button starts the camera, which writes to a fixed file;
 * onActivityResult reads that file back through loadPhotoDrawable, which stores the encoded photo
 * in photoData and shows it on the button. Confirm starts WithdrawTask, which reads photoData at
 * the moment it runs and sends request 800015. It then routes on RSPCOD: success opens the result
 * screen, 099990 shows the session dialog, and any other code shows RSPMSG.
 */
package com.galriren.ry.pay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.galriren.ry.pay.util.StringUtil;

import java.io.File;
import java.util.HashMap;

public class AccountWithdrawActivityConfirm extends BaseActivity implements View.OnClickListener {

	private String poundage;
	private String userToken;
	private String userName;
	private String accountNo;
	private String amount;
	private String serviceFee;
	
	private TextView bankNoView;
	private TextView amountView;
	private TextView poundageView;
	private EditText passwordInput;
	private Button confirmButton;
	private Button idCardButton;
	
	
	/**
	 * Sent as IDPIC in place of the photo when no capture has succeeded yet.
	 */
	private String placeholder = "";
	/**
	 * Encoded photo from ImageUtils.encodeFile; it is null until a camera return with RESULT_OK
	 * encodes the file successfully.
	 */
	private String photoData;
	/**
	 * Compared in onActivityResult and in loadPhotoDrawable, so both must use this same value.
	 */
	private final int photoRequestCode = 103;   //调用照相后的请求码
	private final int albumRequestCode = 104;   //调用相册后的请求码
	/**
	 * The camera intent and loadPhotoDrawable build the same path from this name, so each new
	 * capture overwrites the previous one.
	 */
	private String photoFileName = "pic.jpg";   //照相保存的文件名
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_withdraw_confirm);
		
		// Must run before initViews, which formats these values; a missing extra is concatenated
		// as the text "null元".
		loadIntentExtras();
		
		initViews();
	}
	
	private void loadIntentExtras(){
		Intent intent = getIntent();
		
		userName = intent.getStringExtra("BANKPAYUSERNM");
		accountNo = intent.getStringExtra("BANKPAYACNO");
		amount = intent.getStringExtra("TXAMT");
		serviceFee = intent.getStringExtra("SMR");
		poundage = intent.getStringExtra("POUNDAGE");
		
		
		// Assumes the application object is an AppContext; the token is sent as USRMP.
		userToken = ((AppContext) getApplicationContext()).getUserMp();
		
	}
	
	
	private void initViews(){
		bankNoView = (TextView) findViewById(R.id.awc_tv_bank_no);
		bankNoView.setText(StringUtil.maskMiddle(accountNo, 4, 4));
		
		amountView = (TextView) findViewById(R.id.awc_tv_txamt);
		amountView.setText(amount + "元");
		
		poundageView = (TextView) findViewById(R.id.awc_tv_poundage);
		poundageView.setText(poundage + "元");
		
		passwordInput = (EditText) findViewById(R.id.awc_et_pwd);
		
		idCardButton = (Button) findViewById(R.id.awc_btn_id_card);
		
		
		confirmButton = (Button) findViewById(R.id.awc_btn_confirm);
		
		idCardButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		
		findViewById(R.id.awc_btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	
	

	/**
	 * The ID-card button takes the photo that goes with the withdrawal; confirm sends the
	 * withdrawal (800015) with the pay password, the photo or the empty placeholder.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.awc_btn_id_card) {
			// EXTRA_OUTPUT makes the camera write the full image to the file, so the result
			// Intent's data is never read afterwards.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(PhotoDirectory.getDirectory(this), photoFileName)));
			startActivityForResult(intent, photoRequestCode);
		} else if (v.getId() == R.id.awc_btn_confirm) {
			// The password is read here on the UI thread and handed to the task, because
			// doInBackground must not touch views.
			String password = passwordInput.getText().toString();
			// Only the empty string is rejected; any other input goes straight to the server.
			if ("".equals(password)) {
				Toast.makeText(this, "请输入支付密码", Toast.LENGTH_SHORT).show();
			} else {
				new WithdrawTask().execute(password);
			}
		}
	}

	class WithdrawTask extends AsyncTask<String, Void, HashMap<String, Object>> {

		@Override
		protected HashMap<String, Object> doInBackground(String... password) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The order type is fixed at "3" and GETBANKCODE is sent empty, whatever the input.
			params.put("PRDORDTYPE", "3");
			params.put("USRMP", userToken);
			params.put("PAYPWD", password[0]);
			params.put("BANKPAYUSERNM", userName);
			params.put("GETBANKCODE", "");
			params.put("BANKPAYACNO", accountNo);
			params.put("TXAMT", amount);
			params.put("SMR", serviceFee);
			params.put("IDPIC", photoData == null ? placeholder : photoData);
			// Runs off the UI thread; the result is handled in onPostExecute.
			return NetCommunicate.fetchMap(RequestBuilder.build(AccountWithdrawActivityConfirm.this, "800015"),
					params, null);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			// Calling equals on the literal gives false when RSPCOD is absent, so a missing code
			// falls through to the later branches.
			if ("000000".equals(result.get("RSPCOD"))) {
				Intent intent = new Intent(AccountWithdrawActivityConfirm.this, ShowMsg2Activity.class);
				intent.putExtra("code", result.get("RSPCOD").toString());
				intent.putExtra("msg", result.get("RSPMSG").toString());
				startActivity(intent);
				finish();
			} else if ("099990".equals(result.get("RSPCOD"))) {
				// 099990 is the server's session-timeout code; the dialog is supplied by
				// BaseActivity.
				showSessionExpiredDialog();
			} else {
				Toast.makeText(AccountWithdrawActivityConfirm.this, result.get("RSPMSG").toString(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Encodes the saved photo file and, on success, decodes a Bitmap from it for display. If
	 * encoding returns null, it shows a toast and returns null. photoData is set only when
	 * requestCode is photoRequestCode.
	 */
	private Drawable loadPhotoDrawable(int requestCode){
		File photoDir = PhotoDirectory.getDirectory(this);
		File photo = new File(photoDir.getAbsoluteFile(), photoFileName);
		String photoUrl = ImageUtils.encodeFile(photo);
		Drawable drawable = null;
		if (photoUrl == null) {
			String failMsg = getResources().getString(R.string.photo_handle_exception);
			Toast.makeText(AppContext.instance, failMsg, Toast.LENGTH_LONG).show();
		} else {
			Bitmap bitmap = ImageUtils.decodeBitmap(photo, photoUrl);
			if (requestCode == photoRequestCode) {
				photoData = photoUrl;
			}
			// The drawable is only used to preview the photo on the ID-card button; the upload
			// uses photoData.
			drawable = new BitmapDrawable(bitmap);
		}
		return drawable;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case photoRequestCode:
			// A cancelled capture leaves both photoData and the button unchanged.
			if (resultCode == RESULT_OK) {
				Drawable drawable = loadPhotoDrawable(photoRequestCode);
				// The photo goes in the top slot; a null drawable from a failed encode clears that
				// slot.
				idCardButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			}
			break;
		}
	}

}
