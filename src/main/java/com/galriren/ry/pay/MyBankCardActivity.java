/*
 * Lists the bank cards the server returns for the current user, lets the user unbind a card by
 * tapping its row, and opens MyBankCardAddActivity to add one. Each onResume starts a
 * BankCardQueryTask keyed by the user id from AppContext, and its result replaces bankCards and
 * rebuilds the list adapter. A row tap reads that row's BANKCARDNO, asks for confirmation and runs
 * BankCardUnbindTask, which queries the list again after RSPCOD 000000. Both tasks show a
 * LoadingDialog before running and cancel it when the result arrives, and code 099990 opens
 * showSessionExpiredDialog.
 */
package com.galriren.ry.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.galriren.ry.pay.beans.MapListBean;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.widget.MessageDialog2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 银行列表
 * 
 */
public class MyBankCardActivity extends BaseActivity {

	/**
	 * 添加银行卡
	 */
	private Button confirmButton;

	/**
	 * 返回button
	 */
	private Button backButton;
	/**
	 * 查询到的银行卡集合
	 */
	private ArrayList<HashMap<String, Object>> bankCards;
	/**
	 * Rebuilt from scratch by every showBankCards call rather than updated in place.
	 */
	private SimpleAdapter bankCardAdapter;
	private ListView bankCardList;

	/**
	 * Read once in onCreate and sent as USRMP by both the query and the unbind task.
	 */
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_bank_card);

		// Assigned here because onCreate always runs before onResume, which needs the id for the
		// first query.
		userId = ((AppContext) getApplicationContext()).getUserMp();

		initViews();
	}

	/**
	 * 页面重现时需要再查询一次银行卡列表
	 */
	@Override
	protected void onResume() {
		// Runs on every resume, including the first display and the return from the add screen, so
		// a newly added card shows up without any other refresh call.
		new BankCardQueryTask().execute(new String[] { userId });
		super.onResume();
	}

	private void initViews() {
		bankCardList = (ListView) findViewById(R.id.lv_my_bank_card);
		bankCardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes bankCards directly because the adapter is built from that
				// same list, and rows exist only after showBankCards has run with bankCards
				// assigned.
				String bankCardNo = (String) bankCards.get(position).get(
						"BANKCARDNO");
				showUnbindDialog(bankCardNo);
			}
		});
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		confirmButton = (Button) findViewById(R.id.btn_account_recharge_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAddCard();
			}
		});

	}

	/**
	 * Unbinding starts only from the positive button, and setCancelable(false) keeps the back key
	 * from closing the dialog without a choice.
	 */
	private void showUnbindDialog(final String bankCardNo) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您确定解绑此银行卡？").setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// The user id and the card number go in as params[0] and params[1], the order
				// unbindCard reads them in.
				new BankCardUnbindTask().execute(new String[] { userId, bankCardNo });
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void openAddCard() {
		Intent intent = new Intent(this, MyBankCardAddActivity.class);
		startActivity(intent);
	}

	private void showBankCards() {
		// Binds the BANKCARDNO and BANKNAME entries of each row map to the two TextViews; these
		// are the same keys requested in queryBankCards.
		bankCardAdapter = new SimpleAdapter(this, bankCards,
				R.layout.bind_bank_card_item, new String[] { "BANKCARDNO",
						"BANKNAME" }, new int[] {
						R.id.tv_bind_bank_card_item_bank_no,
						R.id.tv_bind_bank_card_item_bank_name });
		// The list becomes visible only once a 000000 result has supplied data.
		bankCardList.setVisibility(View.VISIBLE);
		bankCardList.setAdapter(bankCardAdapter);
	}

	/**
	 * 查询银行卡列表的异步任务
	 * 
	 */
	class BankCardQueryTask extends AsyncTask {

		/**
		 * Created on the UI thread in onPreExecute and cancelled in handleQueryResult.
		 */
		private LoadingDialog loadingDialog;

		@Override
		protected Object doInBackground(Object[] params) {
			// The String[] handed to execute arrives as this params array, so the cast holds and
			// params[0] is the user id.
			return queryBankCards((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleQueryResult((MapListBean) result);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(MyBankCardActivity.this);
			loadingDialog.show();
			super.onPreExecute();
		}

		protected MapListBean queryBankCards(String... params) {

			HashMap<String, Object> request = new HashMap<String, Object>();
			request.put("USRMP", params[0]);

			// Field names asked for on each returned item, matching the adapter's keys.
			String[] counts = new String[] { "BANKCARDNO", "BANKNAME" };

			String URL = RequestBuilder.build(MyBankCardActivity.this,"800025");

			return NetCommunicate.fetchBean(URL, request, counts);
		}

		protected void handleQueryResult(MapListBean result) {
			// Closed before branching so the dialog disappears on every outcome, including a null
			// result.
			loadingDialog.cancel();

			if (result != null) {
				// 不管查询成功还是失败都显示绑定银行卡按钮
				confirmButton.setVisibility(View.VISIBLE);
				// Only code 000000 replaces the list; any other code leaves the previously shown
				// cards in place.
				if ("000000".equals(result.getResponseCode())) {
					bankCards = result.getItems();
					showBankCards();
				} else if ("099990".equals(result.getResponseCode())) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(MyBankCardActivity.this, result.getResponseMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}else {
				Toast.makeText(MyBankCardActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 解绑银行卡
	 * 
	 */
	class BankCardUnbindTask extends AsyncTask {

		private LoadingDialog loadingDialog;

		@Override
		protected Object doInBackground(Object[] params) {
			return unbindCard((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleUnbindResult((HashMap<String, Object>) result);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(MyBankCardActivity.this);
			loadingDialog.show();
			super.onPreExecute();
		}

		protected HashMap<String, Object> unbindCard(String... params) {

			HashMap<String, Object> request = new HashMap<String, Object>();
			request.put("USRMP", params[0]);
			request.put("BANKCARDNO", params[1]);

			String URL = RequestBuilder.build(MyBankCardActivity.this,"800024");

			return NetCommunicate.fetchMap(URL, request, null);
		}

		protected void handleUnbindResult(HashMap<String, Object> result) {
			loadingDialog.cancel();

			if (result != null) {
				// 不管解绑成功还是失败都显示绑定银行卡按钮
				confirmButton.setVisibility(View.VISIBLE);
				if ("000000".equals(result.get("RSPCOD"))) {
					MessageDialog2.show(result.get("RSPMSG").toString(), MyBankCardActivity.this);
					// Re-queries so the list drops the card that was just unbound.
					new BankCardQueryTask().execute(new String[] { userId });
				} else if ("099990".equals(result.get("RSPCOD"))) {
					showSessionExpiredDialog();
				} else {
					Toast.makeText(MyBankCardActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(MyBankCardActivity.this, "网络异常",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
