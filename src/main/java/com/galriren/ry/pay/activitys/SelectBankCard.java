/*
 * Lets the user pick a bank card for a transfer order received under the "order" extra, then
 * forwards that order to Account2BankTransferConfirm. On create it fetches the user's cards in the
 * background, using the mobile number held in AppContext, and lists them. The chosen card's fields
 * are copied into a BankInfoBean and attached to the order before it is passed on. When the server
 * returns a single card instead of a list, the picker is skipped and the confirm screen opens
 * straight away.
 */
package com.galriren.ry.pay.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.adapter.BankListAdapter;
import com.galriren.ry.pay.beans.BankInfoBean;
import com.galriren.ry.pay.beans.RefundResultBean;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectBankCard extends BaseActivity {

	private ListView bankListView;
	/**
	 * Starts empty so the adapter always has a list, even before or without a successful load.
	 * When the server returns a list, this field is replaced rather than filled.
	 */
	private List<Map<String, Object>> bankCards = new ArrayList<Map<String, Object>>();
	private TextView backView;
	/**
	 * Both the tap path and the single-card path set this order's bank info before sending it on.
	 */
	private RefundResultBean order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_bank_card);

		order = (RefundResultBean) getIntent().getSerializableExtra("order");

		backView = (TextView) findViewById(R.id.sbc_tv_back);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bankListView = (ListView) findViewById(R.id.sbc_lv_bank_card);
		bankListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the card at the tapped position from bankCards, the same list the adapter
				// was given in showBankCards.
				@SuppressWarnings("unchecked")
				Map<String, Object> bankCard = (Map<String, Object>) bankCards
						.get(position);
				BankInfoBean bankInfo = new BankInfoBean();
				bankInfo.setBankCode(StringUtil.valueOf(bankCard.get("BANKCODE")));
				bankInfo.setBankName(StringUtil.valueOf(bankCard.get("BANKNAME")));
				bankInfo.setBankCardNo(StringUtil.valueOf(bankCard.get("BANKCARDNO")));
				bankInfo.setAccountName(StringUtil.valueOf(bankCard.get("ACCOUNT_NAME")));
				order.setInfo(bankInfo);
				Intent preConfirm = new Intent(SelectBankCard.this,
						Account2BankTransferConfirm.class);
				preConfirm.putExtra("order", order);
				// Unlike the single-card path, this screen stays open, so going back from the
				// confirm screen returns to the list.
				startActivity(preConfirm);
			}
		});
		loadBankCards();
	}

	private void loadBankCards() {
		AppContext app = (AppContext) getApplication();
		String mp = app.getUserMp();
		new LoadBankCardsTask().execute(mp);
	}
	/**
	 * 重新显示界面
	 */
	private void showBankCards() {
		BankListAdapter bkAdapter = new BankListAdapter(bankCards, this);
		bankListView.setAdapter(bkAdapter);
	}

	class LoadBankCardsTask extends AsyncTask<String, Void, Map<String, Object>> {

		ProgressDialog progressDialog;

		protected Map<String, Object> doInBackground(String... params) {
			return requestBankCards(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleBankCardsResponse(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(SelectBankCard.this);
			progressDialog.setMessage("请稍后...");
			progressDialog.show();
			super.onPreExecute();
		}

		protected Map<String, Object> requestBankCards(String[] params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			// Runs on the background thread. The user's mobile number is the only request field,
			// and the code passed to RequestBuilder.build selects the service.
			return NetCommunicate.fetchDocumentMap(
					RequestBuilder.build(SelectBankCard.this, "800025"), map);

		}

		protected void handleBankCardsResponse(Map<String, Object> result) {
			// The dialog is dismissed first so that every outcome, including a null result, clears
			// it.
			progressDialog.cancel();
			if (result != null) {
				// RSPCOD "000000" marks success and "099990" an expired session. Any other code
				// shows the server's RSPMSG.
				if ("000000".equals(result.get("RSPCOD"))) {
					Object obj = result.get("GRP");
					// A Map under GRP means there is exactly one card, so it is chosen
					// automatically and this screen finishes. showBankCards below still runs on
					// the old list.
					if (obj instanceof Map) {
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) obj;
						BankInfoBean bankInfo = new BankInfoBean();
						bankInfo.setBankCode(StringUtil.valueOf(map.get("BANKCODE")));
						bankInfo.setBankName(StringUtil.valueOf(map.get("BANKNAME")));
						bankInfo.setBankCardNo(StringUtil.valueOf(map.get("BANKCARDNO")));
						bankInfo.setAccountName(StringUtil.valueOf(map.get("ACCOUNT_NAME")));
						order.setInfo(bankInfo);
						Intent preConfirm = new Intent(SelectBankCard.this,
								Account2BankTransferConfirm.class);
						preConfirm.putExtra("order", order);
						startActivity(preConfirm);
						finish();
					} else if (obj instanceof List) {

						@SuppressWarnings("unchecked")
						List<Map<String, Object>> banks = (List<Map<String, Object>>) obj;
						bankCards = banks;
					}
					// Also reached when GRP is neither a Map nor a List, which shows the list
					// unchanged (empty on first load).
					showBankCards();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(SelectBankCard.this, result.get("RSPMSG").toString(),
							Toast.LENGTH_SHORT).show();
				}

			} else {
				// A null result from fetchDocumentMap is treated as a network failure.
				Toast.makeText(SelectBankCard.this, "网络信号差",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
