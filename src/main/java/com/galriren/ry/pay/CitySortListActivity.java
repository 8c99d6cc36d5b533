/*
 * Lets the user pick a city from names held in a resource array. Each name gets an index letter
 * from the first letter of its pinyin, and the list is sorted with PinyinComparator. The side bar
 * jumps to a letter's section, and typing in the filter box rebuilds the list shown. Picking a row
 * or pressing back finishes with RESULT_OK and a "city" extra, which is empty after back.
 */
package com.galriren.ry.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galriren.ry.pay.sortlist.CharacterParser;
import com.galriren.ry.pay.sortlist.CitySortAdapter;
import com.galriren.ry.pay.sortlist.ClearEditText;
import com.galriren.ry.pay.sortlist.PinyinComparator;
import com.galriren.ry.pay.sortlist.SideBar;
import com.galriren.ry.pay.sortlist.SortModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CitySortListActivity extends BaseActivity {

	private ListView listView;
	private SideBar sideBar;
	private TextView dialogText;
	private CitySortAdapter adapter;
	private ClearEditText filterEdit;

	private CharacterParser characterParser;
	private List<SortModel> cityList;
	private PinyinComparator pinyinComparator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_sort_list);
		initViews();
	}

	private void initViews() {
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialogText = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialogText);

		// Jumps to the first row of the touched letter's section; -1 means no row has that letter,
		// so the list stays put.
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					listView.setSelection(position);
				}
			}
		});

		listView = (ListView) findViewById(R.id.country_lvcountry);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returns the chosen name to the caller under the "city" extra.
				String city = ((SortModel) adapter.getItem(position))
						.getName();
				Intent intent = new Intent();
				intent.putExtra("city", city);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		// The full array is sorted once here; filterCities sorts each filtered result again.
		cityList = toSortModels(getResources().getStringArray(R.array.citys));
		Collections.sort(cityList, pinyinComparator);
		adapter = new CitySortAdapter(this, cityList);
		listView.setAdapter(adapter);

		filterEdit = (ClearEditText) findViewById(R.id.filter_edit);

		filterEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				filterCities(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Back does not cancel: it returns RESULT_OK with an empty "city", so callers must treat "" as
	 * no choice. Every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			data.putExtra("city", "");
			setResult(Activity.RESULT_OK, data);
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * For example, a name whose pinyin starts with "b" gets "B", while a first character that is
	 * not A to Z after upper-casing gets "#". An empty pinyin string would make substring(0, 1)
	 * throw.
	 */
	private List<SortModel> toSortModels(String[] data) {
		List<SortModel> result = new ArrayList<SortModel>();
		for (int i = 0; i < data.length; i++) {
			SortModel sortModel = new SortModel();
			sortModel.setName(data[i]);
			String pinyin = characterParser.convert(data[i]);
			String sortString = pinyin.substring(0, 1).toUpperCase();
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}

			result.add(sortModel);
		}
		return result;
	}

	/**
	 * Empty text restores the full list. Otherwise a city matches if its name contains the text or
	 * its pinyin starts with it, and that pinyin match is case-sensitive.
	 */
	private void filterCities(String filter) {
		List<SortModel> filteredList = new ArrayList<SortModel>();
		if (TextUtils.isEmpty(filter)) {
			// Here filteredList is cityList itself, so the sort below reorders the master list in
			// place.
			filteredList = cityList;
		} else {
			filteredList.clear();
			for (SortModel sortModel : cityList) {
				String name = sortModel.getName();
				if (name.indexOf(filter) != -1
						|| characterParser.convert(name).startsWith(filter)) {
					filteredList.add(sortModel);
				}
			}
		}
		Collections.sort(filteredList, pinyinComparator);
		adapter.setCityList(filteredList);
	}
}
