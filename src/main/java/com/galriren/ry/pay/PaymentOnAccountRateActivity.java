/*
 * Shows a rate list for the signed-in user. onCreate reads the user's number from AppContext and
 * loadRates starts a RateLoadTask with it. The task posts request 800248 off the main thread and
 * hands the reply to onRateResult on the main thread, which fills rateList and binds it to the
 * ListView through showRates.
 */
package com.galriren.ry.pay;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.galriren.ry.pay.adapter.PaymentOnAccountAdapter;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentOnAccountRateActivity extends BaseActivity {
	private List<Map<String, Object>> rateList;
	private String userCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_on_account_rate);
		
		AppContext app = (AppContext) getApplicationContext();
		userCode = app.getUserMp();
		loadRates();
	}

	private void loadRates() {
		// Reset before each request so that a lone map NODE is added to an empty list, while a
		// list NODE replaces this list outright.
		rateList = new ArrayList<Map<String, Object>>();
		new RateLoadTask().execute(new String[]{userCode});
	}

	private void showRates() {
		PaymentOnAccountAdapter adapter = new PaymentOnAccountAdapter(this, rateList);
		ListView lv = (ListView)findViewById(R.id.poar_lv);
		lv.setAdapter(adapter);
	}

	class RateLoadTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			return requestRates((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onRateResult((Map<String, Object>) result);
		}

		/**
		 * params[0] is the user number passed by loadRates, and the reply map returned here
		 * reaches onRateResult through onPostExecute.
		 */
		protected Map<String, Object> requestRates(String...params) {
			HashMap<String, Object> requestParams = new HashMap<String, Object>();
			requestParams.put("USRMP", params[0]);			
			return NetCommunicate.fetchDocumentMap(RequestBuilder.buildRequest(PaymentOnAccountRateActivity.this, "800248"), requestParams);
		}

		protected void onRateResult(Map<String, Object> result) {
			if ("000000".equals(result.get("RSPCOD"))){
				Object node = result.get("NODE");
				// NODE may be a list of rows or a single row map; anything else returns without
				// calling showRates, so the list view stays unbound.
				if (node instanceof List) {
					rateList = (ArrayList<Map<String, Object>>)node;
				} else if (node instanceof Map) {
					rateList.add((Map<String, Object>)node);
				} else {
					return;
				}
				showRates();
			} else {
				if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(PaymentOnAccountRateActivity.this, StringUtil.toText(result.get("RSPMSG")), Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}
}
