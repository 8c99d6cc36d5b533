/*
 * Loads one agreement from the server when the screen opens and shows its title and text. onCreate
 * starts AgreementTask with a fixed agreement id. fetchAgreement runs off the main thread, and
 * showAgreement then fills the views or reports the failure.
 */
package com.galriren.ry.pay;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册协议界面
 */
public class RegisterAgreementActivity extends BaseActivity {
	private TextView agreementView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agreement_activity);

		agreementView = (TextView) findViewById(R.id.aa_tv_content);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		AgreementTask agreementTask = new AgreementTask();
		// The id is sent under the key AGREEMENT_ID by fetchAgreement.
		agreementTask.execute("A000001");
	}

	class AgreementTask extends
			AsyncTask<String, Void, Map<String, Object>> {
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return fetchAgreement(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			showAgreement(result);
		}

		/**
		 * Builds the request for code 900159 and fetches it with NetCommunicate.fetchDocumentMap;
		 * showAgreement treats a null map as a weak network.
		 */
		protected Map<String, Object> fetchAgreement(String... params) {
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("AGREEMENT_ID", params[0]);
			String fetchCreditAgreementRequest = RequestBuilder.buildRequest(
					RegisterAgreementActivity.this, "900159");
			Map<String, Object> result = NetCommunicate.fetchDocumentMap(
					fetchCreditAgreementRequest, paramsMap);
			return result;
		}

		protected void showAgreement(Map<String, Object> result) {
			if (null != result) {
				if ("000000".equals(result
						.get("RSPCOD"))) {
					TextView titleView = (TextView) findViewById(R.id.title);
					titleView.setText(StringUtil.toText(result.get("AGREEMENT_NAME")));
					String agreementContent =StringUtil.toText(result.get("AGREEMENT_CONTENT"));
					// every section, the first included, goes on its own line behind a bullet
					String[] sections = agreementContent.split("●");
					String formattedContent = "";
					for (int i = 0; i < sections.length; i++) {
						formattedContent = formattedContent + "\n●" + sections[i];
					}
					// Logs whether the raw content already holds line breaks; it has no effect on
					// what is displayed.
					Log.i("RegistrAgreement.....", agreementContent.contains("\n") + "contains result");
					agreementView.setText(formattedContent);
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
                    Toast.makeText(RegisterAgreementActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			}else {
				Toast.makeText(RegisterAgreementActivity.this,
						"网络信号差，请稍后重试", Toast.LENGTH_SHORT)
						.show();
			}

			super.onPostExecute(result);
		}
	}
}
