/*
 * Confirms binding of a card reader to the logged-in user: it shows the user's mobile number, a
 * reader model label derived from the POSTYPE extra and the TRMMODNO extra. A tap sends these
 * three values in a bind request with code 800226 through BindQueryTask. The task sends the
 * request off the main thread and then, back on the main thread, closes its progress dialog and
 * either shows the session-expired dialog or opens ShowMsgActivity with RSPCOD and RSPMSG. On
 * success it records the terminal number, otherwise it clears cached preferences.
 */
package com.galriren.ry.pay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.cache.PreferenceCache;
import com.galriren.ry.pay.util.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

public class BoundMobilePos extends BaseActivity {
	private TextView tv_user_mp;// 用户手机号
	private TextView tv_card_type; // 绑定刷卡表型号
	private TextView tv_trmmodno; //绑定刷卡表的SN 表ID号
	private Button btn_bound;//绑定按钮
	private String userMobile,terminalNo,posType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bound_mobile_pos);
		initViews();
	}

	/**
	 * 初始化 页面控件
	 */
	private void initViews() {
		terminalNo = getIntent().getStringExtra("TRMMODNO");
		posType = getIntent().getStringExtra("POSTYPE");
		userMobile = ((AppContext)getApplicationContext()).getUserMp();
		tv_user_mp = (TextView) findViewById(R.id.tv_user_mp);
		tv_user_mp.setText(userMobile);
		tv_card_type = (TextView) findViewById(R.id.tv_card_type);

		// Known type codes get a model label, for example "L01", which BluetoothActivity sends,
		// while unknown codes are shown as they are.
		if("03".equals(posType)){
			tv_card_type.setText("BBPOS音频刷卡器");
		}else if("05".equals(posType)){
			tv_card_type.setText("艾创音频刷卡器");
		}else if("06".equals(posType)){
			tv_card_type.setText("新大陆音频刷卡器");
		}else if("L01".equals(posType)){
			tv_card_type.setText("艾创蓝牙刷卡器");
		}else if("L02".equals(posType)){
			tv_card_type.setText("新大陆蓝牙刷卡器");
		}else if("L04".equals(posType)){
			tv_card_type.setText("BBPOS蓝牙刷卡器");
		}else{
			tv_card_type.setText(posType);
		}

		tv_trmmodno = (TextView) findViewById(R.id.tv_trmmodno);
		tv_trmmodno.setVisibility(View.VISIBLE);
		tv_trmmodno.setText(terminalNo);
		btn_bound = (Button) findViewById(R.id.btn_bound);
		btn_bound.setEnabled(true);

		btn_bound.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				startBinding();
			}
		});
		findViewById(R.id.vback).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 开始绑定
	 */
	private void startBinding() {
		// The array order matters: requestBind maps index 0, 1 and 2 to USRMP, TRMMODNO and
		// TERMTYPE.
		new BindQueryTask().execute(new String[]{userMobile,terminalNo,posType});
	}
	
	/**
	 * 显示绑定结果
	 * 
	 * @param flag   返回码
	 * @param msg   绑定返回信息
	 */
	private void showResult(String flag, String msg) {
		Intent intent = new Intent(BoundMobilePos.this, ShowMsgActivity.class);
		intent.putExtra("code", flag);
		intent.putExtra("msg", msg);
		startActivity(intent);
		finish();
	}

	/**
	 * 
	 * 绑定查询 任务
	 */
	class BindQueryTask extends AsyncTask {

		ProgressDialog progressDialog = new ProgressDialog(BoundMobilePos.this);
		/**
		 * Set in requestBind so that handleResponse can store the same terminal number after a
		 * successful bind.
		 */
		String terminalNo = null;
		@Override
		protected Object doInBackground(Object... params) {
			return requestBind((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResponse((Map<String, Object>) result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("请稍后...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			super.onPreExecute();
		}

		/**
		 * Runs on the background thread, builds the URL for request code 800226 with
		 * RequestBuilder and returns the fetched map; a null map is later treated as a network
		 * failure.
		 */
		protected Map<String, Object> requestBind(String[] args) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("USRMP", args[0]);
			params.put("TRMMODNO", args[1]);
			params.put("TERMTYPE", args[2]);
			terminalNo = args[1];
			String url = RequestBuilder.buildUrl(BoundMobilePos.this,
					"800226");
			Map<String, Object> map = NetCommunicate.fetchDocumentMap(url,
					params);
			return map;
		}

		protected void handleResponse(Map<String, Object> result) {
			progressDialog.cancel();
			// Both RSPCOD and RSPMSG must be present in a non-null response, because each is read
			// with toString.
			if (result != null) {
				// 如果需要跳转登入页
				if ("099990".equals(result.get("RSPCOD")
						.toString())) {
					showSessionExpiredDialog();
				} else {
					// showResult starts ShowMsgActivity and finishes this screen, but the rest of
					// this method still runs and updates the stored state.
					showResult(
							result.get("RSPCOD").toString(),
							result.get("RSPMSG").toString());
					if ("000000".equals(result.get("RSPCOD"))) {
						// 绑定成功，记录终端号
						AppContext.instance.setCallbackUrl(terminalNo);
						
					} else {
						//清除之前绑定pos缓存 
						PreferenceCache.clearAll(AppContext.instance);
					}
				}
			} else {
				Toast.makeText(BoundMobilePos.this, "网络异常,请稍后重试。", Toast.LENGTH_SHORT).show();
			}
			// Passes the same result to the base AsyncTask hook after the dialog has been closed
			// and the response handled.
			super.onPostExecute(result);
		}
	}
}
