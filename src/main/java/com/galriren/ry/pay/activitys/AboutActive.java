/*
 * Shows the user's activities as a vertical list of images. On create it starts a background
 * request to service "800809" with the user's `getUserMp()` value. On success it normalises the
 * `ACTACCIFN` field into a list and adds one clickable view per entry. Tapping an entry opens
 * `ActiveDetail` with that entry's `ACTACCNO`. The `actives` list is shared between the task's
 * result handler and the click handler.
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AboutActive extends BaseActivity implements View.OnClickListener {
	private List<Map<String, Object>> actives;
	private BitmapUtils bitmapUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_active);
		// The task starts before `bitmapUtils` is created. This works because `onPostExecute` runs
		// on the main thread, which can only happen after `onCreate` has returned.
		loadActives();
		((TextView)findViewById(R.id.title)).setText("活动");
		bitmapUtils = new BitmapUtils(this);
		bitmapUtils.configDefaultLoadingImage(R.drawable.white_bg);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.white_bg);
		// `RGB_565` stores two bytes per pixel and no alpha, which halves bitmap memory compared
		// with `ARGB_8888`.
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
	}

	private void loadActives() {
		String userMp = ((AppContext) getApplication()).getUserMp();
		new ActiveLoadTask().execute(userMp);
	}

	private void showActives() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 10, 0, 10);
		// With an empty list no rows are added.
		for (int i = 0; i < actives.size(); i++) {
			TextView iv = new TextView(this);
			// A missing `ACTACCPHOTO` becomes an empty string rather than null before it is passed
			// to `display`.
			String flowPhoto = StringUtil.nullToEmpty(actives.get(i).get(
					"ACTACCPHOTO"));
			// The view id is the list index (0 to size-1), and `onClick` uses it to look the entry
			// back up in `actives`.
			iv.setId(i);
			iv.setOnClickListener(this);
			iv.setPadding(0, 10, 0, 10);
			bitmapUtils.display(iv, flowPhoto);
			linearLayout.addView(iv, lp);

		}
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AboutActive.this.finish();
			}
		});
	}

	@Override
	public void onClick(View view) {
		// The id is the row index assigned in `showActives`, so for the third row `actives.get(2)`
		// is read.
		int id = view.getId();
		Map<String, Object> map = actives.get(id);
		Intent intent = new Intent(this, ActiveDetail.class);
		intent.putExtra("ACTACCNO", StringUtil.nullToEmpty(map.get("ACTACCNO")));
		startActivity(intent);
	}

	class ActiveLoadTask extends AsyncTask<String, Integer, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return requestActives(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleActivesResponse(result);
		}

		/**
		 * Returns whatever `fetchDocumentMap` gives back. The handler treats null as a network
		 * failure.
		 */
		protected Map<String, Object> requestActives(String... args) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("USRMP", args[0]);
			Map<String, Object> result = NetCommunicate.fetchDocumentMap(
					RequestBuilder.buildRequest(AboutActive.this, "800809"), params);
			return result;
		}

		/**
		 * `RSPCOD` "000000" means success and "099990" means the session expired. Any other code
		 * shows the server's `RSPMSG`.
		 */
		protected void handleActivesResponse(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					Object actInfo = result.get("ACTACCIFN");
					// `ACTACCIFN` may arrive as a list, as a single map or as something else. For
					// example, a single map becomes a one-element list and anything else becomes
					// an empty list, so `showActives` always gets a non-null list.
					if (actInfo instanceof List) {
						actives = (List<Map<String, Object>>) actInfo;
					} else if (actInfo instanceof Map) {
						Map<String, Object> active = (Map<String, Object>) actInfo;
						actives = new ArrayList<Map<String, Object>>();
						actives.add(active);
					} else {
						actives = new ArrayList<Map<String, Object>>();
					}
					showActives();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(AboutActive.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(AboutActive.this, "网络信号差，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}
}
