/*
 * The about page routes its back, notice, share, feedback and version items through one `onClick`.
 * On create it asks service "800190" for version data, sending the app name and the local version
 * code, while a progress dialog is shown. A successful reply fills the version label, reveals the
 * update hint when the server code differs from the local one, and stores `APPEXPLAIN` and
 * `APKURL`. The version click depends on that stored state: it opens `VersionInfoActivity` only
 * once `apkUrl` has been set by a successful reply, and shows a toast before then or after a
 * failed reply.
 */
package com.galriren.ry.pay.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.AboutMessageActivity;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.VersionInfoActivity;
import com.galriren.ry.pay.more.help.FeedBackActivity;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	private String appExplain;
	private String apkUrl;
	private TextView versionInfoView;
	private TextView versionCodeView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_we);
		findViewById(R.id.back).setOnClickListener(this);
		((TextView)findViewById(R.id.title)).setText("关于我们");
		findViewById(R.id.tongzhi).setOnClickListener(this);
		findViewById(R.id.fenxiang).setOnClickListener(this);
		findViewById(R.id.fankui).setOnClickListener(this);
		findViewById(R.id.version).setOnClickListener(this);
		versionCodeView = (TextView) findViewById(R.id.version_code);
		versionInfoView = (TextView) findViewById(R.id.version_info);
		loadVersionInfo();
	}

	private void loadVersionInfo() {
		String appName = getResources().getString(R.string.app_name);
		// `execute` takes only Strings, so the int version code is turned into text by
		// concatenation.
		new VersionCheckTask().execute(appName, "" + getVersionCode());
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.back) {
			finish();
		}else if (id == R.id.tongzhi) {
			Intent intent = new Intent(this, AboutMessageActivity.class);
			startActivity(intent);
		}else if (id == R.id.fenxiang) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_SUBJECT, "分享");// 主题
			String shareInfo = "嗨，我正在使用" + getResources().getString(R.string.app_name) + "客户端，你也来一起玩哈！";
			intent.putExtra(Intent.EXTRA_TEXT, shareInfo);
			// 执行分享
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, getTitle()));
		}else if (id == R.id.fankui) {
			Intent intent = new Intent(this, FeedBackActivity.class);
			startActivity(intent);
		}else if (id == R.id.version) {
			// `apkUrl` stays null until a successful reply. After one it is non-null, even if
			// empty, because `nullToEmpty` is applied to it.
			if(apkUrl == null) {
				Toast.makeText(this, "没有更新链接地址，无法下载更新", Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, VersionInfoActivity.class);
				intent.putExtra("APPEXPLAIN", appExplain);
				intent.putExtra("APKURL", apkUrl);
				startActivity(intent);
			}
		}

	}

	class VersionCheckTask extends AsyncTask<String, Integer, Map<String, Object>> {
		ProgressDialog progressDialog;

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return requestVersionInfo(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleVersionResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is created on the main thread before the request starts.
			// `handleVersionResult` cancels it first thing, so it closes on every outcome.
			progressDialog = new ProgressDialog(AboutActivity.this);
			progressDialog.setMessage("请稍后");
			progressDialog.show();
		}

		protected Map<String, Object> requestVersionInfo(String... args) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("APPNAME", args[0]);
			params.put("OLDVERCODE", args[1]);
			Map<String, Object> result = NetCommunicate.fetchDocumentMap(
					RequestBuilder.buildRequest(AboutActivity.this, "800190"), params);
			return result;
		}

		protected void handleVersionResult(Map<String, Object> result) {
			progressDialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					versionCodeView.setText(StringUtil.nullToEmpty(result.get("OLDVERNAME")));
					// For example, a server `VERCODE` of 12 against a local code of 11 reveals the
					// update hint. The hint is never hidden again here.
					if (Integer.parseInt(StringUtil.nullToEmpty(result.get("VERCODE"))) != getVersionCode()) {
						versionInfoView.setVisibility(View.VISIBLE);
					}
					appExplain = StringUtil.nullToEmpty(result.get("APPEXPLAIN"));
					apkUrl = StringUtil.nullToEmpty(result.get("APKURL"));
				} else {
					Toast.makeText(AboutActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(AboutActivity.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			// Both branches above only show a toast. Nothing is stored, so `apkUrl` keeps its
			// previous value.
			super.onPostExecute(result);
		}

	}
}
