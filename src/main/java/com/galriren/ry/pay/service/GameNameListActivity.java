/*
 * Lets the user pick a game card from a list fetched from the server and hands the choice back to
 * the calling activity as its result. onCreate starts QueryCardsTask. On a success code, the CARD
 * entries are turned into a list, and showGameList fills three parallel arrays, builds
 * pinyin-keyed SortModels, sorts them and binds the adapter. Touching a sidebar letter jumps the
 * list to that letter, and typing in the filter box narrows it. A tap looks the name up in the
 * arrays and returns its ids. The back key, an error reply or an expired session each return an
 * empty gameName instead.
 */
package com.galriren.ry.pay.service;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.R;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.sortlist.CharacterParser;
import com.galriren.ry.pay.sortlist.CitySortAdapter;
import com.galriren.ry.pay.sortlist.ClearEditText;
import com.galriren.ry.pay.sortlist.PinyinComparator;
import com.galriren.ry.pay.sortlist.SideBar;
import com.galriren.ry.pay.sortlist.SortModel;
import com.galriren.ry.pay.util.RequestBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameNameListActivity extends BaseActivity {
	
	/**
	 * Created only in showGameList; the sidebar and filter callbacks read it, and they only fire
	 * after the list is bound.
	 */
	private CitySortAdapter adapter;
	private ClearEditText filterEdit;
	private LinearLayout gameSortLayout;

	/**
	 * gameNames, gameIds and cardIds are parallel: index i in each holds a value from the same
	 * server entry.
	 */
	private String[] gameNames;
	private String[] gameIds;
	private String[] cardIds;
	private String userMark;
	private CharacterParser characterParser;
	/**
	 * Full sorted list; filterGames falls back to it when the filter text is empty.
	 */
	private List<SortModel> gameModels;

	private PinyinComparator pinyinComparator;

	private SideBar sideBar;
	private TextView dialogText;

	private ListView gameListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_sort_list);
		gameSortLayout = (LinearLayout) findViewById(R.id.ll_game_sort_list);
		// The list widgets are wired only once the server reply arrives, in showGameList.
		loadGameList();

	}
	private void loadGameList() {
		userMark = ((AppContext)getApplication()).getUserMp();
		QueryCardsTask task = new QueryCardsTask();
		// The second argument is sent as CARDID by requestGameCards.
		task.execute(userMark,"22");
	}
	private void showGameList(List<Map<String,Object>> data){
		

		characterParser = CharacterParser.getInstance();

		pinyinComparator = new PinyinComparator();

		sideBar = (SideBar) this.findViewById(R.id.sidrbar);
		dialogText = (TextView) this.findViewById(R.id.dialog);
		sideBar.setTextView(dialogText);

		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// A position of -1 leaves the list where it is.
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					gameListView.setSelection(position);
				}

			}
		});

		gameListView = (ListView) findViewById(R.id.country_lvcountry);
		gameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//这里要利用adapter.getItem(position)来获取当前position所对应的对象
				String gameName = ((SortModel) adapter.getItem(position)).getName();
				String gameId = null;
				String cardId = null;
				// Linear search by display name. If two entries share a name, the ids of the last
				// one win; if none match, both ids stay null.
				for(int i=0;i<gameNames.length;i++){
					if(gameName.equals(gameNames[i])){
						gameId = gameIds[i];
						cardId = cardIds[i];
					}
				}
				Intent data = new Intent();
				data.putExtra("gameId", gameId);
				data.putExtra("gameName", gameName);
				data.putExtra("cardId", cardId);
				// RESULT_OK is also used for the no-choice paths, so callers must tell them apart
				// by an empty gameName.
				setResult(RESULT_OK, data);
				finish();
			}
		});
		
		// An empty reply gives zero-length arrays and an empty list.
		int size = data.size();
		gameIds = new String[size];
		gameNames = new String[size];
		cardIds = new String[size];

		for (int i = 0; i < size; i++) {
			gameIds[i] = data.get(i).get("CARDID").toString();
			gameNames[i] = data.get(i).get("CARDNAME").toString();
			cardIds[i] = data.get(i).get("CARDID").toString();;
		}

		// buildSortModels uses characterParser, so it must be set first, as it is at the top of
		// this method.
		gameModels = buildSortModels(gameNames);

		Collections.sort(gameModels, pinyinComparator);
		adapter = new CitySortAdapter(this, gameModels);
		gameListView.setAdapter(adapter);

		filterEdit = (ClearEditText) findViewById(R.id.et_game_sort_filter_edit);
		
		
		filterEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				filterGames(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Back returns an empty gameName with RESULT_OK rather than the default cancel, then reports
	 * the key as unhandled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			data.putExtra("gameName", "");
			setResult(RESULT_OK, data);
			finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	/*
	 * 为ListView填充数据
	 * 
	 * @param data
	 * 
	 * @return
	 */
	private List<SortModel> buildSortModels(String[] data) {
		List<SortModel> mSortModels = new ArrayList<SortModel>();
		for (int i = 0; i < data.length; i++) {
			SortModel sortModel = new SortModel();
			sortModel.setName(data[i]);
			// 汉字转换成拼音
			String pinyin = characterParser.getPinyin(data[i]);
			// Only the first pinyin letter is used, e.g. "wangzhe" gives "W"; a first character
			// that is not A-Z after upper-casing sorts under "#".
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}
			mSortModels.add(sortModel);
		}
		return mSortModels;

	}

	/*
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterGames(String filterStr) {
		List<SortModel> filterDateList = new ArrayList<SortModel>();

		// An empty filter reuses the master list itself, so the sort below reorders gameModels in
		// place.
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = gameModels;
		} else {
			filterDateList.clear();
			for (SortModel sortModel : gameModels) {
				String name = sortModel.getName();
				// An entry matches if its name contains the text or its pinyin starts with it;
				// both tests are case-sensitive as written.
				if (name.indexOf(filterStr) != -1 || characterParser.getPinyin(name).startsWith(filterStr)) {
					filterDateList.add(sortModel);
				}
			}
		}

		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		adapter.setCityList(filterDateList);
	}
	/**
	 * Fetches the card list off the main thread, with a loading dialog shown from onPreExecute
	 * until the reply is handled.
	 */
	class QueryCardsTask extends AsyncTask<String, Integer, Map<String, Object>> {
		
		private LoadingDialog loadingDialog;

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			Map<String, Object> result = requestGameCards(params);
			return result;
		}
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			handleCardsResult(result);
		}
		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(GameNameListActivity.this);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
			super.onPreExecute();
		}

		/**
		 * params[0] is the user mark and params[1] the card id; "800231" selects the request URL.
		 */
		protected Map<String, Object> requestGameCards(String... params) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("USRMP", params[0]);
			data.put("CARDID", params[1]);
			
			String url = RequestBuilder.buildUrl(GameNameListActivity.this, "800231");
			Map<String, Object> result = NetCommunicate.fetchDocumentMap(url, data);
			
			return result;
		}
		
		protected void handleCardsResult(Map<String, Object> result) {
			// The dialog is dismissed before any branch, so every outcome clears it.
			loadingDialog.cancel();
			if (result != null) {
				// "000000" means success and "099990" an expired session; any other code shows
				// RSPMSG and closes the picker.
				if ("000000".equals(result.get("RSPCOD"))) {
					// Here CARD is a list, or a single map when there is one card, nested under CARDINFO and then RET_CARDINFOS.
					Object card = ((Map<String, Object>)((Map<String, Object>)result.get("CARDINFO")).get("RET_CARDINFOS")).get("CARD");
					List<Map<String, Object>> gameCards;
					// A single map is wrapped in a one-item list so showGameList handles both
					// shapes.
					if (card instanceof Map) {
						gameCards = new ArrayList<Map<String, Object>>();
						gameCards.add((Map<String, Object>) card);
					} else {
						gameCards = (List<Map<String, Object>>) card;
					}
					// The list layout is made visible only on success.
					gameSortLayout.setVisibility(View.VISIBLE);
					showGameList(gameCards);
				} else if ("099990".equals(result.get("RSPCOD"))){
					Intent data = new Intent();
					data.putExtra("gameName", "");
					setResult(RESULT_OK, data);
					finish();
					showSessionExpiredDialog();
				} else {
					Toast.makeText(GameNameListActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
					Intent data = new Intent();
					data.putExtra("gameName", "");
					setResult(RESULT_OK, data);
					finish();
				}
			} else {
				// A null reply only shows a toast; the activity stays open with no list.
				Toast.makeText(GameNameListActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}


	};

}
