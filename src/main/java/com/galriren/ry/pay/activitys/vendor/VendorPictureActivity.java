/*
 * Takes three merchant photos, keeps each as an encoded string and posts them together with the
 * form data forwarded from the authorization screen. Each image view starts the camera with its
 * own request code (1, 2 or 3), and onActivityResult routes that code back to handleCapture with
 * the matching view. All three captures write to the same file, so each one is encoded on return
 * before the next capture replaces it. submit requires all three encoded values, merges the
 * forwarded KEY_VENDOR_LICENSE map and sends everything through SubmitPicturesTask.
 */
package com.galriren.ry.pay.activitys.vendor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.loader.PhotoDirectory;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.ImageUtils;
import com.galriren.ry.pay.util.RequestBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 商户证照上传。
 */
public class VendorPictureActivity extends BaseActivity implements View.OnClickListener
{
	private ImageView licenseImageA;
	private ImageView licenseImageB;
	private ImageView licenseImageC;
	private View confirmButton;
	/**
	 * Shared by all three captures; launchCamera and handleCapture both build the file from
	 * PhotoDirectory and this name, so the two must stay in step.
	 */
	private String photoFileName = "licensepic.png";
	/**
	 * The request codes double as slot keys: onActivityResult and handleCapture both compare
	 * against them to pick the view and the field.
	 */
	private int licenseRequest = 1;
	private int frontRequest = 2;
	private int sceneRequest = 3;
	
	/**
	 * Each holds the string returned by ImageUtils.encodeFile for its slot, not a file location,
	 * and is null until that slot's capture has been encoded, which submit checks.
	 */
	private String licensePath = null;
	private String frontPath = null;
	private String scenePath = null;
	
	/**
	 * The form map forwarded by the authorization screen. It is null when the activity was started
	 * without it, and then only the photo fields and USRMP are sent.
	 */
	private Map<String, String> extraParams = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vendor_pictures);
    }
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		licenseImageA = (ImageView)findViewById(R.id.vvendor_license_img);
		licenseImageB = (ImageView)findViewById(R.id.vvendor_license_imgb);
		licenseImageC = (ImageView)findViewById(R.id.vvendor_license_imgc);
		confirmButton = findViewById(R.id.vconfirmnext);
		
		licenseImageA.setOnClickListener(this);
		licenseImageB.setOnClickListener(this);
		licenseImageC.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		
		Intent callerIntent = getIntent();
		if (callerIntent != null && callerIntent.hasExtra("KEY_VENDOR_LICENSE")) 
		{
			extraParams = (Map<String, String>)callerIntent.getSerializableExtra("KEY_VENDOR_LICENSE");
		}
	}

	@Override
	public void onClick(View v) {
		if (v == licenseImageA) {
			launchCamera(licenseRequest);		
		} else if (v == licenseImageB) {
			launchCamera(frontRequest);
		} else if (v == licenseImageC) {
			launchCamera(sceneRequest);
		} else if (v == confirmButton) {			
			submit();
		}
	}

	/**
	 * 启动相机
	 */
	private void launchCamera(int requestCode) {
		File rootDir = PhotoDirectory.getDirectory(this);
		Intent newIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(rootDir, photoFileName);
		Uri pictureUri = Uri.fromFile(file);
		newIntent.putExtra("orientation", 0);
		// The camera app is asked to write its output to this file URI, which handleCapture later
		// reads back.
		newIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
		VendorPictureActivity.this.startActivityForResult(newIntent,
				requestCode);
	}
	
	/**
	 * 处理摄像头图片
	 */
	private void handleCapture(ImageView target, int requestCode) {
		File rootDir = PhotoDirectory.getDirectory(this);
		// Reads back the file the camera was told to write. A null from encodeFile shows the
		// photo_handle_exception text and leaves that slot's earlier value unchanged.
		File file = new File(rootDir.getAbsoluteFile(), photoFileName);
		String encoded = ImageUtils.encodeFile(file);
		if (encoded == null) {
			String text = this.getResources().getString(
					R.string.photo_handle_exception);
			Toast.makeText(AppContext.instance, text,
					Toast.LENGTH_LONG).show();
		} else {
			Bitmap bitmap = ImageUtils.decodeBitmap(file, encoded);
			// The encoded value is stored even when the bitmap fails to decode; only the preview
			// depends on the bitmap.
			if (requestCode == licenseRequest) {
				licensePath = encoded;
			} else if (requestCode == frontRequest) {
				frontPath = encoded;
			} else if (requestCode == sceneRequest) {
				scenePath = encoded;
			}
			if (target != null && bitmap != null && !bitmap.isRecycled()) {
				target.setImageBitmap(bitmap);
			}
		}

	}
	
	/**
	 * 提交图片数据
	 */
	private void submit() 
	{
		// Checks run in slot order and stop at the first photo that has no encoded value.
		if (licensePath == null) {
			Toast.makeText(this, "公司营业执照照片处理异常", Toast.LENGTH_SHORT).show();
		} else if (frontPath == null) {
			Toast.makeText(this, "公司门头合照照片处理异常", Toast.LENGTH_SHORT).show();
		} else if (scenePath == null) {
			Toast.makeText(this, "经营场所内设照片处理异常", Toast.LENGTH_SHORT).show();
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			// Forwarded entries are copied first, so the photo fields and USRMP put afterwards
			// replace any keys with the same name.
			if (extraParams != null) {
				for (Map.Entry<String, String> iter : extraParams.entrySet()) {
					params.put(iter.getKey(), iter.getValue());
				}
			}
			params.put("ARCHFLPH01", licensePath);
			params.put("ARCHFLPH02", frontPath);
			params.put("ARCHFLPH03", scenePath);
			params.put("USRMP", AppContext.instance.getUserMp());
			SubmitPicturesTask task = new SubmitPicturesTask();
			task.setParams(params);
			task.execute();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == licenseRequest) {
			handleCapture(licenseImageA, requestCode);
		} else if (requestCode == frontRequest) {
			handleCapture(licenseImageB, requestCode);
		} else if (requestCode == sceneRequest) {
			handleCapture(licenseImageC, requestCode);
		}
	}
	
	/**
	 * 异步提交图片
	 */
	class SubmitPicturesTask extends AsyncTask<String, Void, HashMap<String, Object>> {
		
		Map<String, Object> params = null;
		
		ProgressDialog progressDialog;
		
		public void setParams(Map<String, Object> params) 
		{
			this.params = params;
		}
		
		protected HashMap<String, Object> requestUpload(String... files) {	
			HashMap<String, Object> flatResult = new HashMap<String, Object>();
			if (params != null) {
				flatResult.putAll(params);
			}
			// Same transaction code as the authorization screen's direct path; the requests differ
			// only in the contents of the map.
			String url = RequestBuilder.buildUrl(VendorPictureActivity.this, "800227");
			HashMap<String, Object> result = NetCommunicate.fetchMap(url, flatResult, null);
			return result;
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... filePaths) {
			return requestUpload(filePaths);
		}
		
		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			showResult(result);
		}
		
		@Override
		protected void onPreExecute() {		
			super.onPreExecute();
			progressDialog = new ProgressDialog(VendorPictureActivity.this);
			progressDialog.setMessage("请稍后...");
			progressDialog.show();
		}

		protected void showResult(HashMap<String, Object> result) 
		{
			super.onPostExecute(result);
			// Nothing runs if the activity is already finishing. An RSPCOD of "000000" toasts
			// RSPMSG and closes the screen; otherwise RSPMSG or a generic error is toasted and the
			// photos stay for another try.
			if(!isFinishing()) {	
				progressDialog.dismiss();
				if (result != null && "000000".equals(result.get("RSPCOD"))) {
					Context context = VendorPictureActivity.this.getBaseContext();
					String message = result.get("RSPMSG").toString();
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Context context = VendorPictureActivity.this.getBaseContext();
					String message = null;
					if(result==null){
						message = "服务异常";
					}else{
						message = result.containsKey("RSPMSG")?result.get("RSPMSG").toString():"服务异常";
					}
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}
