/*
 * Collects one camera photo for each picture slot the server lists for a loan and submits them
 * together. On start, LoadPicListTask fetches the slot list for the saved phone number and
 * CRED_ID. handlePicList turns that list into PageInfo entries, and buildPicViews adds a row with
 * a camera button for each one. A button's id equals its slot's pageNo and serves as the camera
 * request code, so onActivityResult can find both the button and the PageInfo that receives the
 * encoded photo. The next button checks that every slot has a photo, then hands the slots plus
 * four trailing strings to SubmitLoanTask.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.ShowMsgActivity;
import com.galriren.ry.pay.beans.PageInfo;
import com.galriren.ry.pay.loader.PhotoDirectory;
import com.galriren.ry.pay.util.ImageUtils;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadLoanPic extends BaseActivity implements View.OnClickListener {
	private List<PageInfo> picList;
	private String title, credId, username2;// 添加activity标题、贷款标识；
	/**
	 * Every capture is written to this one file in PhotoDirectory. loadPhotoDrawable encodes it as
	 * soon as the camera returns, so the next capture can overwrite it.
	 */
	private String picFileName = "pic.jpg";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_loan_pic);
		
		loadInitialData();
	}

	private void loadInitialData() {
		Intent intent = getIntent();
		title = intent.getStringExtra("TITLE");
		credId = intent.getStringExtra("CRED_ID");
		// 获得保存的手机
		SharedPreferences config = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String username = config.getString("username", "");
		// Kept in a field for buildPicViews to display, and stored in AppContext, from which
		// onClick later reads it back as both USRMP and PHONE.
		username2 = username;
		// 将登陆手机存到共享变量
		((AppContext) getApplicationContext()).setUserMp(username2);
		new LoadPicListTask().execute(new String[]{username2,credId});
	}
	
	private void buildPicViews(){
		String mchtnm = ((AppContext) getApplicationContext()).getMerchantId();
		((TextView) findViewById(R.id.user_name)).setText(mchtnm);
		((TextView) findViewById(R.id.etPhone)).setText(username2);
		findViewById(R.id.back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.next).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText(title);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
		// Each slot gets a row whose button id and pageNo are both i + 1, so ids run from 1 to the
		// slot count. For three slots the buttons are 1, 2 and 3, and a photo for the second comes
		// back with request code 2.
		for (int i = 0; i < picList.size(); i++) {
			PageInfo pageInfo = picList.get(i);
			RelativeLayout.LayoutParams pt0 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams pt1 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams pt2 = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			Button bt = new Button(this);
			bt.setBackgroundResource(R.drawable.pic);
			// The id is set before the layout rules below because RIGHT_OF and BELOW refer to it.
			bt.setId(i + 1);
			pageInfo.setPageNo(i + 1);
			bt.setOnClickListener(this);

			pt1.addRule(RelativeLayout.CENTER_VERTICAL);
			TextView tv = new TextView(this);
			tv.setText(pageInfo.getPageToken());

			pt0.addRule(RelativeLayout.CENTER_VERTICAL);
			// The label sits to the right of the button, and the divider spans the row below it.
			pt0.addRule(RelativeLayout.RIGHT_OF, bt.getId());

			View v = new View(this);
			v.setBackgroundResource(R.drawable.content_line);
			pt2.addRule(RelativeLayout.BELOW, bt.getId());
			

			RelativeLayout rl = new RelativeLayout(this);

			rl.addView(bt, pt1);
			rl.addView(tv, pt0);
			rl.addView(v, pt2);
			rl.setPadding(20, 20, 20, 20);
			ll.addView(rl);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Any id other than next belongs to one of the generated slot buttons; the back button has
		// its own listener.
		if (id == R.id.next) {
			String realname = ((TextView) findViewById(R.id.user_name))
					.getText().toString();
			String phone = ((AppContext) getApplicationContext()).getUserMp();
			SubmitLoanTask task = new SubmitLoanTask();
			// SubmitLoanTask depends on this layout: the PageInfo slots first, then phone, credId,
			// realname and phone again in the last four places. With two slots the array has six
			// entries, with the slots at 0 and 1 and the strings at 2 to 5.
			Object[] objs = new Object[picList.size() + 4];
			for (int i = 0; i < picList.size(); i++) {
				objs[i] = picList.get(i);
				PageInfo info = picList.get(i);
				// A null or empty sortField means the slot has no encoded photo yet, so the submit
				// stops before any request is made.
				if (info.getSortField() == null || "".equals(info.getSortField())) {
					Toast.makeText(UploadLoanPic.this, "请先拍照", 0).show();
					return;
				}
			}
			objs[picList.size()] = phone;
			objs[picList.size() + 1] = credId;
			// realname is read from the user_name view, which buildPicViews filled with the
			// merchant id from AppContext.
			objs[picList.size() + 2] = realname;
			objs[picList.size() + 3] = phone;
			task.execute(objs);
		} else {
			takePhoto(id);

		}

	}
	
	private void takePhoto(int requestCode) {
		
		File photoDir = PhotoDirectory.getDirectory(this);
		Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri bigUri = Uri.fromFile(new File(photoDir,picFileName));
		it.putExtra("orientation", 0);
		it.putExtra(MediaStore.EXTRA_OUTPUT, bigUri);
		// The request code is the slot button's id, which onActivityResult uses to find that
		// button again.
		startActivityForResult(it, requestCode);
	}
	/**
	 * 拍完照片，调用该方法
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture leaves the button and its slot unchanged.
		if(resultCode == Activity.RESULT_OK){
			Button btn = (Button)findViewById(requestCode);
			Drawable drawable = loadPhotoDrawable(requestCode);
			// If encoding failed the drawable is null, and the button gets no top image.
			btn.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		}
	}

	private Drawable loadPhotoDrawable(int requestCode) {
		BitmapDrawable drawable = null;
		File photoDir = PhotoDirectory.getDirectory(this);
		File file = new File(photoDir.getAbsoluteFile(),picFileName);
		for (int i = 0; i < picList.size(); i++) {
			PageInfo pageInfo = picList.get(i);
			// Only the slot whose pageNo matches the request code is updated, and the loop stops
			// after it.
			if(pageInfo.getPageNo()!=requestCode){
				continue;
			}
			// The encoded string is what gets submitted as PICURL; the preview bitmap is decoded
			// from the same file.
			String pageContentString = ImageUtils.encodeFile(file);
			if(pageContentString==null){
				String msg = getResources().getString(R.string.photo_handle_exception);
				Toast.makeText(AppContext.instance, msg, Toast.LENGTH_LONG).show();
			}else{					
				pageInfo.setSortField(pageContentString);
				Bitmap bitmap = ImageUtils.decodeBitmap(file,pageContentString);
				drawable = new BitmapDrawable(bitmap);
			}
			break;
		}
		return drawable;
	}


	class SubmitLoanTask extends AsyncTask<Object, Integer, Object> {
		ProgressDialog progressDialog;

		@Override
		protected Object doInBackground(Object... params) {
			return submitData(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((Map<String, Object>)result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(UploadLoanPic.this);
			progressDialog.setMessage("请稍后...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			super.onPreExecute();
		}

		protected Map<String, Object> submitData(Object... params) {
			Map<String, Object> data = new HashMap<String, Object>();
			// The bound params.length - 2 also covers the phone and credId entries, but the
			// instanceof check keeps only PageInfo items. Slot i is sent as PICURL(i+1) with its
			// photo and PICID(i+1) with the id held in pageSize.
			for (int i = 0; i < params.length - 4 + 2; i++) {

				if (params[i] instanceof PageInfo) {
					PageInfo page = (PageInfo) params[i];
					data.put("PICURL" + (i + 1), page.getSortField());
					data.put("PICID" + (i + 1), page.getPageSize());
			
				}
			}
			// The four strings are read by their offset from the end, matching the order onClick
			// put them in.
			data.put("USRMP", params[(params.length - 4)].toString());
			data.put("CRED_ID", params[(params.length - 3)].toString());
			data.put("REALNAME", params[(params.length - 2)].toString());
			data.put("PHONE", params[(params.length - 1)].toString());
			return NetCommunicate.fetchDocumentMap(RequestBuilder.build(UploadLoanPic.this, "800260"),data);
		}

		protected void handleResult(Map<String, Object> result) {
			progressDialog.cancel();
			if (result != null) {
				// Success opens ShowMsgActivity with the response code and message and closes this
				// screen. "099990" calls showSessionExpiredDialog, and any other code shows
				// RSPMSG.
				if ("000000".equals(result.get("RSPCOD"))) {
					openResultPage(result.get("RSPCOD")
							.toString(), result.get("RSPMSG")
							.toString());
					UploadLoanPic.this.finish();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				}else {
					Toast.makeText(UploadLoanPic.this,
							result.get("RSPMSG").toString(), 0)
							.show();
				}
			} else {
				Toast.makeText(UploadLoanPic.this, "网络信号差，请稍后再试", 0)
						.show();
			}
			super.onPostExecute(result);
		}
	}

	@SuppressWarnings("unchecked")
	class LoadPicListTask extends AsyncTask<Object, Integer, Object> {
		ProgressDialog progressDialog;

		@Override
		protected Object doInBackground(Object... params) {
			return fetchPicList((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handlePicList((Map<String, Object>)result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(UploadLoanPic.this);
			progressDialog.setMessage("请稍后...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			super.onPreExecute();
		}

		protected Map<String, Object> fetchPicList(String... params) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("USRMP", params[0]);
			data.put("CRED_ID", params[1]);
			Map<String, Object> result = NetCommunicate.fetchDocumentMap(
					RequestBuilder.build(UploadLoanPic.this, "800265"), data);
			return result;
		}

		@SuppressWarnings("unchecked")
		protected void handlePicList(Map<String, Object> result) {
			// The dialog from onPreExecute is dismissed on every outcome, including a null result.
			progressDialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					picList = new ArrayList<PageInfo>();
					Object obj = result.get("GRP");
					// GRP may be a list of slots or a single slot map. PICNAME becomes the row
					// label and PICID is stored in pageSize, from which submitData sends it as
					// PICID. If GRP is neither, picList stays empty and no rows are built.
					if (obj instanceof List) {
						List<Map<String, Object>> grp = (List<Map<String, Object>>) obj;
						for (int i = 0; i < grp.size(); i++) {
							Map<String, Object> map = grp.get(i);
							PageInfo pageInfo = new PageInfo();
							pageInfo.setPageToken(StringUtil.toText(map.get("PICNAME")));
							pageInfo.setPageSize(StringUtil.toText(map.get("PICID")));
							picList.add(pageInfo);
						}
					} else if (obj instanceof Map) {
						Map<String, Object> map = (Map<String, Object>) obj;
						PageInfo pageInfo = new PageInfo();
						pageInfo.setPageToken(StringUtil.toText(map.get("PICNAME")));
						pageInfo.setPageSize(StringUtil.toText(map.get("PICID")));
						picList.add(pageInfo);
					}
					// Views are built only after a successful load, so picList exists before any
					// slot button can be tapped.
					buildPicViews();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				}else {
					Toast.makeText(UploadLoanPic.this,
							result.get("RSPMSG").toString(), 0)
							.show();
				}
			} else {
				Toast.makeText(UploadLoanPic.this, "网络信号差，请稍后再试.", 0).show();
			}
			super.onPostExecute(result);
		}

	}
	
	private void openResultPage(String code,String msg){
		Intent intent=new Intent(this,ShowMsgActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("msg", msg);
		startActivity(intent);
	}
}
