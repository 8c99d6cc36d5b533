/*
 * Drives a game recharge form through a chain of server queries. Picking a game opens
 * GameNameListActivity; its result starts CardInfoTask, which loads the price options. The first
 * price is selected automatically, and that triggers AreaQueryTask for the matching card id, which
 * loads the areas and preselects the first. Choosing another price from the dialog reruns the area
 * query. The order button submits PayOrderTask, and a successful order opens PayOrderShowActivity.
 * The shared fields gameId, priceLabels, priceCardIds and areaNames link these steps, and gameId
 * holds the chosen price's card id when the order is sent.
 */
package com.galriren.ry.pay.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.R;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameRechargeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Matched in onActivityResult, where a parameter of the same name hides it, hence
	 * this.requestCode there.
	 */
	private final int requestCode = 21;
	private Button orderButton;
	private TextView gameNameText;
	private TextView priceText;
	private TextView areaText;
	private LinearLayout priceLayout;
	private LinearLayout areaLayout;
	private EditText userIdEdit;

	private String userMark;
	private String gameId;
	private String cardId;
	/**
	 * Null until an area query succeeds; the area row stays hidden until then, so the dialog is
	 * reached only with loaded names.
	 */
	private String areaNames [];
	/**
	 * priceLabels and priceCardIds are parallel and are filled together by handleCardInfo; a null
	 * priceLabels means no price is loaded, which showPriceDialog checks.
	 */
	private String priceLabels []; 
	private String priceCardIds [];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_recharge);
		initViews();
	}

	private void initViews() {
		View gameNameSelect = findViewById(R.id.ll_game_recharge_name_select);
		gameNameSelect.setOnClickListener(this);
		gameNameText = (TextView) findViewById(R.id.tv_game_recharge_game_name);
		gameNameSelect.setOnClickListener(this);
		gameNameText = (TextView) findViewById(R.id.tv_game_recharge_game_name);
		priceLayout = (LinearLayout) findViewById(R.id.ll_game_recharge_price_select);
		priceLayout.setOnClickListener(this);
		areaLayout = (LinearLayout) findViewById(R.id.ll_game_recharge_area_select);
		areaLayout.setOnClickListener(this);
		priceText = (TextView) findViewById(R.id.tv_game_recharge_game_price);
		areaText = (TextView) findViewById(R.id.tv_game_recharge_game_area);
		// Read once and sent as USRMP in every request below.
		userMark = ((AppContext) getApplication()).getUserMp();
		orderButton = (Button) findViewById(R.id.btn_game_recharge_game_order);
		orderButton.setOnClickListener(this);
		userIdEdit = (EditText)findViewById(R.id.et_game_recharge_game_user_id);
		
		
	}

	@Override
	public void onClick(View v) {
		// Each view id matches at most one branch.
		int id = v.getId();
		if (id == R.id.ll_game_recharge_name_select) {
			selectGame();
		}
		if (id == R.id.ll_game_recharge_price_select) {
			showPriceDialog();
		}
		if (id == R.id.ll_game_recharge_area_select) {
			showAreaDialog();
		}
		if (id == R.id.btn_game_recharge_game_order) {
			submitOrder();
		}
	}
	private void submitOrder(){
		
		// The only client-side check before ordering is a non-empty account id.
		String userId = userIdEdit.getText().toString().trim();
		if(userId.equals("")){
			Toast.makeText(GameRechargeActivity.this,"请输入游戏账号", Toast.LENGTH_SHORT).show();
		} else {
			PayOrderTask task = new PayOrderTask();
			String gameArea = areaText.getText().toString().trim();
			String gamePsw = "";
			String gameSrv = "";
			String privodeLabel = priceText.getText().toString().trim();
			// e.g. "￥50" becomes "50", which is sent as TXAMT.
			privodeLabel = privodeLabel.replace("￥", "");
			String retUrl = "";
			
			// The arguments are positional and map to params[0] through params[10] in
			// requestOrder: quantity "1", BIZTYPE "D4", and empty password, server, return URL and
			// description.
			task.execute(userMark,gameId,"1",userId,gamePsw,gameArea,gameSrv,retUrl,privodeLabel,"","D4");
		}
	}

	private void showAreaDialog() {
		new AlertDialog.Builder(this).setTitle("请选择游戏大区").setItems(areaNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				areaText.setText(areaNames[which]);
			}

		}).create().show();
	}

	private void showPriceDialog() {
		if(priceLabels==null){
			Toast.makeText(GameRechargeActivity.this,"未查询到商品价格信息！", Toast.LENGTH_SHORT).show();
		} else {
			new AlertDialog.Builder(this).setTitle("请选择充值面额").setItems(priceLabels, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Picking a price switches gameId to that price's card id and reloads the
					// areas for it.
					priceText.setText("￥" + priceLabels[which]);
					gameId = priceCardIds[which];
					queryAreas(gameId);
					
				}

			}).create().show();
		}
	}

	/**
	 * Resets price, area and the order button before opening the picker, so a previous game's
	 * selection cannot be ordered.
	 */
	private void selectGame() {
		priceText.setText("充值面额");
		priceLayout.setVisibility(View.GONE);
		areaText.setText("");
		areaLayout.setVisibility(View.GONE);
		priceLabels = null;
		orderButton.setEnabled(false);
		Intent it = new Intent(this, GameNameListActivity.class);
		startActivityForResult(it, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		String gameName = data.getStringExtra("gameName");
		// An empty gameName means the picker closed without a choice (back key, error or expired
		// session), and the reset state is kept.
		if (!"".equals(gameName) && requestCode == this.requestCode) {
		
			
			String gameCardId = data.getStringExtra("gameId");
			String cardId = data.getStringExtra("cardId");
			gameId = gameCardId;
			this.cardId = cardId;
			// Starts the price lookup; handleCardInfo then chains the area query.
			queryCardInfo(cardId);
			gameNameText.setText(gameName);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void queryAreas(String gameId) {
		AreaQueryTask task = new AreaQueryTask();
		task.execute(userMark, gameId);
	}

	private void queryCardInfo(String cardId) {
		CardInfoTask task = new CardInfoTask();
		task.execute(userMark, cardId);
	}
	/**
	 * Reads the four order fields returned by a successful order reply.
	 */
	private void showPayOrder(Map<String,Object> info){
		Intent intent = new Intent(this,PayOrderShowActivity.class);
		intent.putExtra("PRDNAME",info.get("PRDNAME").toString());
		intent.putExtra("ORD_ID",info.get("ORD_ID").toString());
		intent.putExtra("ORD_AMT",info.get("ORD_AMT").toString());
		intent.putExtra("ORD_TIME",info.get("ORD_TIME").toString());
		startActivity(intent);
	}
	
	/**
	 * Loads the price options for a card id ("800232"), under CARDINFO, then RET_CARDINFOS, then
	 * CARD.
	 */
	class CardInfoTask extends AsyncTask<String, Integer, Map<String, Object>> {

		private LoadingDialog loadingDialog;

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> result = requestCardInfo(params);
			return result;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleCardInfo(result);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(GameRechargeActivity.this);
			loadingDialog.show();
			super.onPreExecute();
		}

		protected Map<String, Object> requestCardInfo(String... params) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("USRMP", params[0]);
			data.put("CARDID", params[1]);
			String url = RequestBuilder.buildUrl(GameRechargeActivity.this, "800232");
			Map<String, Object> result = NetCommunicate.fetchDocumentMap(url, data);
			return result;
		}
		
		protected void handleCardInfo(Map<String, Object> result) {
			loadingDialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					Object priceInfoObject =  ((Map<String, Object>)((Map<String, Object>)result.get("CARDINFO")).get("RET_CARDINFOS")).get("CARD");
					// CARD is a list, or a single map when there is one price. Example: entries
					// with PERVALUE 10 and 50 give priceLabels ["10","50"], shown as "￥10", with
					// gameId set to the first CARDID.
					if(priceInfoObject instanceof List) {
						List<Map<String,Object>> priceInfo = (ArrayList<Map<String,Object>>)priceInfoObject;
						priceLabels = new String[priceInfo.size()];
						priceCardIds = new String[priceInfo.size()];
						
						for (int i=0;i<priceInfo.size();i++) {
							priceLabels[i] = priceInfo.get(i).get("PERVALUE").toString();
							priceCardIds[i] = priceInfo.get(i).get("CARDID").toString();
						}
					} else {
						Map<String,Object> priceInfo = (Map<String,Object>)priceInfoObject;
						priceLabels = new String[1];
						priceCardIds = new String[1];
						priceLabels[0] = priceInfo.get("PERVALUE").toString();
						priceCardIds[0] = priceInfo.get("CARDID").toString();
					}
					priceLayout.setVisibility(View.VISIBLE);
					priceText.setText("￥"+priceLabels[0]);
					gameId = priceCardIds[0];
					// Areas depend on the selected card id, so they are queried right after the
					// default price is chosen.
					queryAreas(priceCardIds[0]);
					orderButton.setBackgroundResource(R.drawable.btn_next_step);
					// The order button is enabled only after prices have loaded.
					orderButton.setEnabled(true);
				
				} else if ("099990".equals(result.get("RSPCOD"))) {
					// Session expiry closes the form, then shows the expiry dialog.
					finish();
					showSessionExpiredDialog();
				} else {
					Toast.makeText(GameRechargeActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(GameRechargeActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Loads game areas for a card id ("800233"), sent under the GAMEID key; they come back under
	 * ROWDATA, then ROW.
	 */
	class AreaQueryTask extends AsyncTask<String, Integer, Map<String, Object>> {
		private LoadingDialog loadingDialog;

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> result = requestAreas(params);
			return result;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleAreas(result);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(GameRechargeActivity.this);
			loadingDialog.show();
			super.onPreExecute();
		}

		protected Map<String, Object> requestAreas(String... params) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("USRMP", params[0]);
			data.put("GAMEID", params[1]);
			
			String url = RequestBuilder.buildUrl(GameRechargeActivity.this, "800233");
			Map<String, Object> result = NetCommunicate.fetchDocumentMap(url, data);
			
			
			return result;
		}

		protected void handleAreas(Map<String, Object> result) {
			loadingDialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					Object areaInfoObject = ((Map<String, Object>) result.get("ROWDATA")).get("ROW");
					// As with prices, ROW is a list or a single map, and either shape becomes
					// areaNames.
					if(areaInfoObject instanceof List) {
						List<Map<String, Object>> areaInfo = (ArrayList<Map<String, Object>>) areaInfoObject;
						areaNames = new String[areaInfo.size()];
						for (int i=0;i<areaInfo.size();i++) {
							areaNames[i] = areaInfo.get(i).get("AREA").toString();
						}
					} else {
						Map<String,Object> areaInfo = (Map<String,Object>)areaInfoObject;
						areaNames = new String[1];
						areaNames[0] = areaInfo.get("AREA").toString();
					}
					areaLayout.setVisibility(View.VISIBLE);
					areaText.setText(areaNames[0]);
					
				} else if ("099990".equals(result.get("RSPCOD"))) {
					finish();
					showSessionExpiredDialog();
				}
			} else {
				Toast.makeText(GameRechargeActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	};
	/**
	 * Submits the recharge order ("800234") built from the eleven positional values passed by
	 * submitOrder.
	 */
	class PayOrderTask extends AsyncTask<String, Integer, Map<String, Object>> { 
		private LoadingDialog loadingDialog;

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> result = requestOrder(params);
			return result;
		}
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleOrderResult(result);
		}
		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(GameRechargeActivity.this);
			loadingDialog.show();
			super.onPreExecute();
		}

		protected Map<String, Object> requestOrder(String... params) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("USRMP", params[0]);
			data.put("CARDID", params[1]);
			data.put("CARDNUM", params[2]);
			data.put("GAME_USERID", params[3]);
			data.put("GAME_USERPSW", params[4]);
			data.put("GAME_AREA", params[5]);
			data.put("GAME_SRV", params[6]);
			data.put("RET_URL", params[7]);
			data.put("TXAMT", params[8]);
			data.put("PRDDESC", params[9]);
			data.put("BIZTYPE", params[10]);
			String url = RequestBuilder.buildUrl(GameRechargeActivity.this, "800234");
			
			Map<String, Object> result = NetCommunicate.fetchDocumentMap(url, data);
			return result;
		}

		protected void handleOrderResult(Map<String, Object> result) {
			loadingDialog.cancel();
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					// The success reply itself carries the order fields that showPayOrder reads.
					showPayOrder(result);
				} else if ("099990".equals(result.get("RSPCOD"))) {
					finish();
					showSessionExpiredDialog();
				} else {
					Toast.makeText(GameRechargeActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(GameRechargeActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	};

}
