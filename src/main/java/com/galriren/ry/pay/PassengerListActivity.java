/*
 * Lists saved passengers with a tap-to-toggle check mark and returns the checked ones to the
 * caller. Rows are read from PassengerDao into passengerData, a list of maps shared by the
 * SimpleAdapter, the click listener and confirmSelection. The "flag" key holds each row's checked
 * state as "1" or "0". Adding a passenger goes through PassengerAddActivity, after which the same
 * list is refilled in place. The caller gets PassengerFlag "0" with the selection, or "1" when the
 * user leaves with Back.
 */
package com.galriren.ry.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.galriren.ry.pay.beans.PassengerBean;
import com.galriren.ry.pay.db.PassengerDao;

import java.util.ArrayList;
import java.util.Map;

public class PassengerListActivity extends BaseActivity {
	private PassengerDao passengerDao;
	private ArrayList<Map<String,Object>> passengerData;
	private ListView passengerListView;
	private SimpleAdapter passengerAdapter;
	/**
	 * onActivityResult reloads without checking this code or the result code, so even a cancelled
	 * add refreshes the list.
	 */
	private final int requestCode = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passenger_list);
		//获取依赖对象
		passengerDao = new PassengerDao(this);
		passengerDao.open();
		passengerData = passengerDao.getPassengers();
		passengerDao.close();
		passengerListView = (ListView) findViewById(R.id.lv_passenger_list);
		findViewById(R.id.btn_passenger_list_add_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAddPassenger();
			}
		});
		findViewById(R.id.btn_passenger_list_save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmSelection();
			}
		});
		//初始化
		passengerAdapter = new SimpleAdapter(this, passengerData,
				R.layout.passenger_list_item,
				new String[]{"name", "phone", "idno"},
				new int[]{R.id.tv_passenger_list_item_name,
					R.id.tv_passenger_list_item_mobile_no,
					R.id.tv_passenger_list_item_id_no}){
			// Rows are reused, so the check image is set again from the row's flag on every bind
			// instead of keeping what the reused view last showed.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				Object flag = passengerData.get(position).get("flag");
				row.findViewById(R.id.iv_passenger_list_item_image).setVisibility(
						"1".equals(flag) ? ImageView.VISIBLE : ImageView.INVISIBLE);
				return row;
			}
		};
		passengerListView.setAdapter(passengerAdapter);
		passengerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap updates both the visible image and the flag, so the choice survives
				// scrolling through getView.
				ImageView img = (ImageView)view.findViewById(R.id.iv_passenger_list_item_image);
				if(!"1".equals(passengerData.get(position).get("flag"))){
					img.setVisibility(ImageView.VISIBLE);
					passengerData.get(position).put("flag", "1");
				}else{
					img.setVisibility(ImageView.INVISIBLE);
					passengerData.get(position).put("flag", "0");
				}
			}
		});
	}

	private void openAddPassenger(){
		Intent intent = new Intent(this,PassengerAddActivity.class);
		startActivityForResult(intent,requestCode);
	}
	private void confirmSelection(){
		Map map = null;
		ArrayList selectlist = new ArrayList();
		// Builds beans from checked rows with the same field pairing PassengerAddActivity uses
		// when saving.
		for (int i = 0; i < passengerData.size(); i++) {
			map = passengerData.get(i);
			if(map.get("flag").equals("1")){
				PassengerBean bean = new PassengerBean();
				bean.setPhone(map.get("idno").toString());
				bean.setIdNumber(map.get("name").toString());
				bean.setPassengerType(map.get("phone").toString());
				selectlist.add(bean);
			}
		}
		// Between one and five passengers must be checked. For example, six checked rows give the
		// limit toast and the screen stays open.
		if(selectlist.size()==0){
			Toast.makeText(this, "请您选择乘客信息", Toast.LENGTH_SHORT).show();
		}else if(selectlist.size()>5){
			Toast.makeText(this, "最多只能添加5位乘客", Toast.LENGTH_SHORT).show();
		}else{
			Intent intent = new Intent();
			intent.putExtra("PassengerFlag", "0");
			intent.putParcelableArrayListExtra("selectlist",selectlist);
			setResult(RESULT_OK, intent);
			PassengerListActivity.this.finish();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		passengerDao.open();
		// The list is cleared and refilled rather than replaced, because the adapter holds this
		// same list object. Checks made before the add are replaced by the flags read from the
		// store.
		passengerData.clear();
		passengerData.addAll(passengerDao.getPassengers());
		passengerDao.close();
		passengerAdapter.notifyDataSetChanged();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns RESULT_OK with PassengerFlag "1" and no selection, so the caller can tell
		// it apart from a confirmed choice ("0").
		if( keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
		    intent.putExtra("PassengerFlag", "1");
			setResult(RESULT_OK, intent);
			PassengerListActivity.this.finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
