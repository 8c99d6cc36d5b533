/*
 * Handles a follow-up photo upload for an order. It reads a message, an order number and a NUMBER
 * flag from the intent and shows the message. The user takes a photo, which onActivityResult
 * displays on the button and stores as Base64. The next button sends the user's mobile from
 * AppContext, the order number, a signature image and the photo through RiskPhotoUploadTask. The
 * signature is read from external storage only when NUMBER is "2". A success code opens
 * ShowMsgActivity with the returned code and message.
 */
package com.galriren.ry.pay.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.ShowMsgActivity;
import com.galriren.ry.pay.loader.PhotoDirectory;
import com.galriren.ry.pay.util.ImageUtils;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UploadRiskPhoto extends BaseActivity{
	private Button nextButton;
	private Button uploadButton;
	private TextView messageView;
	private String photoFileName = "pic.jpg";
	private String message;
	private String prdOrdNo;
	private String number;
	/**
	 * Starts as "" rather than null, because the next button tests for "" to tell whether a photo
	 * has been taken.
	 */
	private String photoBase64 = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.upload_risk_photo);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UploadRiskPhoto.this.finish();
			}
		});
		// initViews is called from inside readIntentExtras, so the message is already read when
		// messageView is filled.
		readIntentExtras();
	}
	private void readIntentExtras() {
		message = getIntent().getStringExtra("MESSAGE");
		prdOrdNo = getIntent().getStringExtra("PRDORDNO");
		number = getIntent().getStringExtra("NUMBER");
		initViews();
	}
	private void initViews() {
		uploadButton = (Button) findViewById(R.id.upload_photo);
		nextButton = (Button) findViewById(R.id.next);
		nextButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppContext appCon = ((AppContext)getApplicationContext());
				String usrmp = appCon.getUserMp();
				String sign;
				// the signature photo is only sent when NUMBER is "2"
				if("2".equals(number)){
					sign = readSignature();
				}else{
					sign="";
				}
				// The signature is read before this check, so its failure toast can appear even
				// when no photo has been taken yet.
				if("".equals(photoBase64)){
					Toast.makeText(UploadRiskPhoto.this, "请拍照", 0).show();
				}else{
					Log.i("UploadRiskPhoto....",photoBase64);
				// Argument order must match doUpload's indices 0 to 3. Plain execute uses the
				// default AsyncTask executor.
				new RiskPhotoUploadTask().execute(usrmp,prdOrdNo,sign,photoBase64);
				}
			}
		});
		messageView = (TextView) findViewById(R.id.message);
		messageView.setText(message);
		uploadButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openCamera(1);
				
			}
		});
	}
	private void openCamera(int id) {
		File path = PhotoDirectory.getPhotoDir(this);
		Intent t = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri u = Uri.fromFile(new File(path, photoFileName));
		t.putExtra("orientation", 0);
		t.putExtra(MediaStore.EXTRA_OUTPUT, u);
		startActivityForResult(t, id);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				// The photo appears as the button's top drawable. A failed encode passes null,
				// which removes that drawable.
				uploadButton.setCompoundDrawablesWithIntrinsicBounds(null,
						buildPhotoDrawable(1), null, null);
				break;

			default:
				break;
			}
		}
	}
	private Drawable buildPhotoDrawable(int id) {
		File folder = PhotoDirectory.getPhotoDir(this);
		File photoFile = new File(folder.getAbsoluteFile(), photoFileName);
		Drawable drawable = null;
		String encodeImage = ImageUtils.encodeFile(photoFile);
		if (encodeImage == null) {
			String string = getResources().getString(R.string.photo_handle_exception);
			Toast.makeText(AppContext.instance, string, Toast.LENGTH_LONG).show();
			return null;
		}
		Bitmap bitmap = ImageUtils.decodeBitmap(photoFile, encodeImage);
		drawable = new BitmapDrawable(bitmap);
	
		// Only request id 1 stores the encoded photo, and a failed encode has already returned, so
		// an earlier photo is kept.
		if (id == 1)
			photoBase64 = encodeImage;
		
		return drawable;
	}
	
	/**
	 * A null encode and any exception both show the same toast and return "", so the upload still
	 * goes ahead with an empty SIGN_PIC.
	 */
	private String readSignature() {
		String sign = "";
		try {

			File path = new File(Environment.getExternalStorageDirectory(),
					"signature");
			// For PRDORDNO "A1" this reads signature/A1.JPEG under the external storage root.
			File signatureFile = new File(path, prdOrdNo + ".JPEG");
			String signatureBase = ImageUtils.encodeFile(signatureFile);
			if (signatureBase != null)
				sign = signatureBase;
			else{
				Toast.makeText(UploadRiskPhoto.this, "获取签名照片失败", 0).show();
				sign = "";
			}

		} catch (Exception e) {
			Toast.makeText(UploadRiskPhoto.this, "获取签名照片失败", 0).show();
			sign = "";
		}
		return sign;
	}
	/**
	 * ShowMsgActivity receives the server's code and message as the "code" and "msg" extras. This
	 * activity stays open underneath it.
	 */
	private void openMessageScreen(String code, String msg) {
		Intent t = new Intent(UploadRiskPhoto.this,
				ShowMsgActivity.class);
		t.putExtra("code", code);
		t.putExtra("msg", msg);
		startActivity(t);
	}
	class RiskPhotoUploadTask extends AsyncTask<String, Void, Map<String, Object>> {
		/**
		 * Each task has its own dialog, created in onPreExecute and cancelled when the result
		 * arrives.
		 */
		private ProgressDialog progressDialog;
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return doUpload(params);

		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleUploadResult(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(UploadRiskPhoto.this);
			progressDialog.setMessage("请稍后...");	
			// Touching outside the dialog cannot dismiss it, so it stays up until
			// handleUploadResult cancels it.
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			super.onPreExecute();
		}

		protected Map<String, Object> doUpload(String[] params) {
			HashMap<String, Object> temp = new HashMap<String, Object>();
			temp.put("USRMP", params[0]);
			temp.put("PRDORDNO", params[1]);
			temp.put("SIGN_PIC", params[2]);	
			temp.put("PIC_STR", params[3]);//拍照照片
			// Request code "800666". The signature goes in SIGN_PIC and the camera photo in
			// PIC_STR.
			String tmrStr = RequestBuilder.buildRequest(UploadRiskPhoto.this, "800666");
			return NetCommunicate.fetchDocumentMap(tmrStr, temp);
		}

		protected void handleUploadResult(Map<String, Object> result) {
			progressDialog.cancel();
			// A null result shows a poor-network toast instead of checking the response code.
			if(result!=null){
			// "000000" opens the message screen and "099990" calls showSessionExpiredDialog. Any
			// other code shows RSPMSG.
			if ("000000".equals(result.get("RSPCOD"))) {
				openMessageScreen(result.get("RSPCOD").toString(), result.get("RSPMSG")
						.toString());
			}else if("099990".equals(result.get("RSPCOD"))){
				showSessionExpiredDialog();
			}
			else {
				Toast.makeText(UploadRiskPhoto.this, result.get("RSPMSG")
								.toString(), Toast.LENGTH_SHORT).show();
			
			}
			}else{
				Toast.makeText(UploadRiskPhoto.this, "网络信号差，请稍后再试", 0).show();
			}
			super.onPostExecute(result);
		}
	}
}
