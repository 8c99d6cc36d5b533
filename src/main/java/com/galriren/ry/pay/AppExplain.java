/*
 * Shows a title taken from the Intent and a description fetched from request 800807. onCreate
 * starts ExplainTask in loadData and then calls showContent at once, while content is still null,
 * so the content view starts empty. When the task succeeds, handleResponse stores APPFUNDES in
 * content and calls showContent again to fill it in. A ProgressDialog covers the wait, and
 * response codes are routed as on the other screens.
 */
package com.galriren.ry.pay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class AppExplain extends BaseActivity {
	private String title;
	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_explain);
		loadData();
		showContent();
	}
	
	private void loadData(){
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		// The "arg" extra is sent to the server as APPFUNID.
		String appFunId = intent.getStringExtra("arg");
		String usrMp = ((AppContext)getApplication()).getUserMp();
		ExplainTask task = new ExplainTask();
		// Argument order matches requestExplain: index 0 is APPFUNID and index 1 is USRMP.
		task.execute(appFunId, usrMp);
	}
	
	/**
	 * Called twice: once from onCreate and once after a successful response. Setting the back
	 * listener again simply replaces the earlier one.
	 */
	private void showContent(){
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleView = (TextView)findViewById(R.id.title);
		TextView contentView = (TextView)findViewById(R.id.content);
		titleView.setText(title);
		// On the first call content is null, and TextView shows null as empty text.
		contentView.setText(content);
	}

	class ExplainTask extends AsyncTask<String, Object, Map<String, Object>> {
		ProgressDialog progressDialog;
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return requestExplain(params);
		}
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleResponse(result);
		}
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(AppExplain.this);
			progressDialog.setMessage("请稍后...");
			progressDialog.show();
			super.onPreExecute();
		}
		/**
		 * Runs on the background thread; the result is a map keyed by the response fields, or
		 * null.
		 */
		protected Map<String, Object> requestExplain(String... params) {
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("APPFUNID", params[0]);
			requestMap.put("USRMP", params[1]);
			String url = RequestBuilder.build(AppExplain.this, "800807");
			Map<String, Object> result = NetCommunicate.fetchDocumentMap(url, requestMap);
			return result;
		}
		protected void handleResponse(Map<String, Object> result) {
			// The dialog is cancelled before branching, so it closes on every outcome.
			progressDialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					content = StringUtil.asString(result.get("APPFUNDES"));
					// Redraws the title and the newly loaded content.
					showContent();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					AppExplain.this.showSessionExpiredDialog();
				} else {
					Toast.makeText(AppExplain.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				// A null result is reported as a poor network signal.
				Toast.makeText(AppExplain.this, "网络信号差", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
