/*
 * Runs one step of a card payment: it takes the payment data passed in by the previous screen, has
 * the user take a photo with the camera, uploads that photo, and on success passes the same data
 * on to PayByCardConfirmActivity. onCreate calls initViews and then readIntentData. Tapping the
 * upload button opens the camera, and onActivityResult then encodes the saved photo into
 * photoBase64. The next button starts PhotoUploadTask only once photoBase64 is set, and the task's
 * result decides whether goToPayConfirm runs. The progressDialog field is shared by the task and
 * the activity, and onDestroy dismisses it.
 */
package com.galriren.ry.pay.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.loader.PhotoDirectory;
import com.galriren.ry.pay.service.PayByCardConfirmActivity;
import com.galriren.ry.pay.util.ImageUtils;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UploadPhotoActivity extends BaseActivity implements OnClickListener{
	private Button uploadButton;
	private TextView photoNameView;
	/**
	 * Each capture writes to this same file name in the photo directory, overwriting the one
	 * before, and buildPhotoDrawable reads it back by this name.
	 */
	private String photoFileName = "pic.jpg";
	/**
	 * dismissProgress sets this back to null, so showProgress builds a new dialog next time and
	 * onDestroy does nothing if the task already closed it.
	 */
	ProgressDialog progressDialog;
	private String tradeType; //交易类型
	private String zmkdeKey;//主密钥密文
	private String orderNo;// 订单编号
	private String orderMoney;//订单金额
	private String terminalNo;//终端号
	private String cardNo;//卡号
	private String randomNum;//随机数
	private String encTrackData;//二磁道
	private String rateType;//手续费算法类型
	private String period;//分期期数
	private String payType;//付款类型
	private String encBatch;//批次号
	private String payPwd;//支付密码
	private String value;//金额标志
	/**
	 * Stays null until a capture is encoded, and the next button refuses to upload while it is
	 * null or empty.
	 */
	private String photoBase64;//照片
	private String icNumber;//ic
	private String dcData;//dc
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.upload_photo);
		initViews();
		// Must run after initViews, because it writes the photo name into photoNameView.
		readIntentData();
	}
	private void readIntentData() {
		Intent i=getIntent();
		// Every key read here is written back under the same name by goToPayConfirm, so the next
		// screen gets the bundle it would have received directly.
		Bundle data=i.getBundleExtra("CardPayData");
		tradeType=data.getString("tratyp");
		zmkdeKey=data.getString("ZMKDEKEY");
		orderNo=data.getString("orderNo");
		orderMoney=data.getString("orderMoney");
		terminalNo=data.getString("trmmodno");
		cardNo=data.getString("cardNo");
		randomNum=data.getString("randomNum");
		encTrackData=data.getString("encTrackData");
		rateType=data.getString("RATE_TYPE");
		dcData=data.getString("DCdata");
		icNumber=data.getString("ICnumber");
		 period=data.getString("PERIOD");
		 payType=data.getString("PAY_TYPE");
		encBatch=data.getString("ENCBATCH");
		payPwd=data.getString("PAYPWD");
		// value and photoName are plain intent extras, not part of the CardPayData bundle.
		value=getIntent().getStringExtra("value");
		String photoName=getIntent().getStringExtra("photoName");
		photoNameView.setText(photoName);
	}
	private void initViews() {
		uploadButton = (Button) findViewById(R.id.up_btn);
		uploadButton.setOnClickListener(this);
		findViewById(R.id.up_btn_next).setOnClickListener(this);
		photoNameView = (TextView) findViewById(R.id.up__tv_photo_name);
		findViewById(R.id.back).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.up_btn:
			 // Request code 1 is the only one onActivityResult acts on.
			 openCamera(1);
			break;
		case R.id.up_btn_next:
			if(photoBase64!=null&&!"".equals(photoBase64)){
				
				// The username comes from the "config" preferences and defaults to "". It is
				// stored on AppContext through setUserMp before it is sent.
				SharedPreferences sp = getSharedPreferences("config",Context.MODE_PRIVATE);
				  String username = sp.getString("username", "");
				String s1=username;
				((AppContext)getApplicationContext()).setUserMp(s1);
				// doUpload reads the array by position: 0 is USRMP, 1 is ORDER_ID and 2 is
				// PIC_STR. The thread-pool executor lets this task run alongside other AsyncTasks
				// rather than waiting in the default serial queue.
				new PhotoUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{s1,orderNo,photoBase64});
			}else{
				Toast.makeText(this, "请上传图片", 0).show();
			}
			break;
		case R.id.back:
			this.finish();
			break;
		default:
			break;
		}
	
	}
	private void goToPayConfirm() {
		
		// The activity finishes after starting the confirmation screen, so pressing back there
		// does not return here.
		Intent t=new Intent(this, PayByCardConfirmActivity.class) ;
		Bundle b=new Bundle();
		b.putString("ZMKDEKEY", zmkdeKey);
		b.putString("tratyp", tradeType);
		b.putString("orderNo",orderNo);
		b.putString("orderMoney",orderMoney);
		b.putString("trmmodno",terminalNo);
		b.putString("cardNo",cardNo);
		b.putString("randomNum", randomNum);
		b.putString("encTrackData",encTrackData); 
		b.putString("RATE_TYPE",rateType);
		b.putString("PERIOD", period);
		b.putString("PAY_TYPE", payType);
		b.putString("ENCBATCH", encBatch);
		b.putString("PAYPWD", payPwd);
		b.putString("DCdata", dcData);
		b.putString("ICnumber", this.icNumber);
		t.putExtra("CardPayData", b);
		t.putExtra("value", value);
		
		this.startActivity(t);
		UploadPhotoActivity.this.finish();
	}
	private void openCamera(int id) {
		
		File path = PhotoDirectory.getPhotoDir(this);
		Intent t = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera app write the full image to this file, which is why
		// onActivityResult reads the file and ignores the returned intent.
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
				// A failed encode returns null here, which clears the button background.
				uploadButton.setBackgroundDrawable(buildPhotoDrawable(1));
				break;

			default:
				break;
			}
		}
	}
	/**
	 * Encodes the captured file to Base64, decodes a Bitmap for the preview, and saves the encoded
	 * string in photoBase64. If encoding fails, it shows a toast, returns null and keeps the
	 * previous photoBase64.
	 */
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
			photoBase64=encodeImage;
			return drawable;
		
	}
	
	class PhotoUploadTask extends AsyncTask<String, Void, Map<String, Object>> {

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
			super.onPreExecute();
			// onPreExecute runs on the UI thread before doInBackground, and showProgress reuses
			// the dialog created here.
			progressDialog = new ProgressDialog(UploadPhotoActivity.this);
			showProgress("请稍后...");	
			
		}

		/**
		 * Runs on the background thread. It builds the request with code "800332" through
		 * RequestBuilder, then has NetCommunicate.fetchDocumentMap send it with the three fields
		 * and return the response as a map.
		 */
		protected Map<String, Object> doUpload(String[] params) {
			HashMap<String, Object> temp = new HashMap<String, Object>();
			temp.put("USRMP", params[0]);
			temp.put("ORDER_ID", params[1]);
			temp.put("PIC_STR", params[2]);		
			String xml = RequestBuilder.buildRequest(UploadPhotoActivity.this, "800332");
			return NetCommunicate.fetchDocumentMap(xml, temp);
		}

		protected void handleUploadResult(Map<String, Object> result) {
			super.onPostExecute(result);
			// Skipped while the activity is finishing, because onDestroy then calls
			// dismissProgress itself.
			if(!isFinishing()){
				dismissProgress();
			}
			// An RSPCOD of "000000" moves on to the confirmation screen, and "099990" calls
			// showSessionExpiredDialog. Any other code shows RSPMSG and leaves the user here to
			// retry.
			if ("000000".equals(result.get("RSPCOD"))) {

				goToPayConfirm();
			}
			else if("099990".equals(result.get("RSPCOD"))){
				showSessionExpiredDialog();
			}
			else {
				Toast.makeText(
						UploadPhotoActivity.this,result.get("RSPMSG")
								.toString(), Toast.LENGTH_SHORT).show();
				return;
			}
		}
	}
	private void showProgress(String s) {
		// Shows nothing once the activity is finishing, and creates a dialog only when the field
		// is null.
		if(!isFinishing()){
			if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			}
			progressDialog.setMessage(s);
			progressDialog.show();
		}

	}
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;

		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgress();
	}
}
