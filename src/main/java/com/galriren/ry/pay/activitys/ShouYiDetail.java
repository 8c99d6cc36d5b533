/*
 * Shows the user's income records together with a total that the caller passes in under the
 * "INTEREST" extra. On create it fetches the records in the background for the mobile number in
 * AppContext. The response handler turns the GRP value into a list and only then builds the
 * screen. Because the back button is wired in showInterestDetail, it responds only after a
 * successful response.
 */
package com.galriren.ry.pay.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.adapter.IncomeAdapter;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShouYiDetail extends BaseActivity {
	
	private ListView listView;
	/**
	 * Set only by handleInterestResponse, immediately before showInterestDetail reads it.
	 */
	private List<Map<String, Object>> interests;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shou_yi_detail);
		loadInterest();
	}
	
	/**
	 * Only called after interests has been set from a list, a wrapped map or an empty list, so the
	 * adapter always gets a list here.
	 */
	private void showInterestDetail() {
		String sum = getIntent().getStringExtra("INTEREST");
		// A missing or empty total is shown as "0.00" rather than left blank.
		if(sum == null || "".equals(sum)) {
			((TextView)findViewById(R.id.sum)).setText("0.00");
		} else {
			((TextView)findViewById(R.id.sum)).setText(sum);
		}
		
		listView = (ListView) findViewById(R.id.lv);
		IncomeAdapter adapter = new IncomeAdapter(this, interests);
		listView.setAdapter(adapter);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void loadInterest() {
		AppContext app = (AppContext) getApplicationContext();
		String mp = app.getUserMp();
		new LoadInterestTask().execute(mp);
	}
	
	class LoadInterestTask extends AsyncTask<String, Void, Map<String, Object>> {
		protected Map<String, Object> doInBackground(String... params) {
			return requestInterest(params);
		}

		protected void onPostExecute(Map<String, Object> result) {
			handleInterestResponse(result);
		}

		protected Map<String, Object> requestInterest(String[] params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			return NetCommunicate.fetchDocumentMap(RequestBuilder.build(ShouYiDetail.this, "900162"), map);

		}

		protected void handleInterestResponse(Map<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// GRP may be a list of records, a single record map, or absent, and each shape
					// is turned into a list before display. Any other type leaves the screen
					// without a list.
					Object obj = result.get("GRP");
					if (obj instanceof List) {
						ShouYiDetail.this.interests = (List<Map<String, Object>>) obj;
						showInterestDetail();
					} else if (obj instanceof Map) {
						Map<String, Object> map = (Map<String, Object>) obj;
						ShouYiDetail.this.interests = new ArrayList<Map<String, Object>>();
						ShouYiDetail.this.interests.add(map);
						showInterestDetail();
					} else if (obj == null) {
						ShouYiDetail.this.interests = new ArrayList<Map<String, Object>>();
						showInterestDetail();
					}
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					// Any other response code shows the server's RSPMSG and leaves the list
					// unbuilt.
					Toast.makeText(ShouYiDetail.this, result.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// A null result is reported as a poor network, and the screen stays without a list
				// or a back handler.
				Toast.makeText(ShouYiDetail.this, "网络信号差,请稍后再试.", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
