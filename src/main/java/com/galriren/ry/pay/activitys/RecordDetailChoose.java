/*
 * Presents a menu of record categories, each opening a record list screen. One activity-level
 * click listener dispatches by view ID and, for some entries, adds a BUSITYPE or recordType extra
 * for the target screen. When FeatureSwitch.FEATURE_ENABLED is true, later entries in the menu
 * container are hidden at startup.
 */
package com.galriren.ry.pay.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.PublicPaymentRecordActivity;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.beans.FeatureSwitch;

public class RecordDetailChoose extends BaseActivity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.record_detail_choose);
		initLisener();
	}

	/**
	 * Registers this activity as the click listener for all ten entry views, so onClick must
	 * handle each of their IDs.
	 */
	private void initLisener() {

		findViewById(R.id.tv4).setOnClickListener(this);
		findViewById(R.id.tv5).setOnClickListener(this);
		findViewById(R.id.tv6).setOnClickListener(this);
		
		findViewById(R.id.shuifei).setOnClickListener(this);
		findViewById(R.id.dianfei).setOnClickListener(this);
		findViewById(R.id.ranqifei).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);

		findViewById(R.id.swip_card).setOnClickListener(this);
		findViewById(R.id.clear_record).setOnClickListener(this);
		findViewById(R.id.cqm).setOnClickListener(this);
		
		if(FeatureSwitch.FEATURE_ENABLED)
		{
			// only the first four entries stay visible
			ViewGroup vg  = (ViewGroup) this.findViewById(R.id.vrecord_detial_choosersbox);
			// Entries are hidden by child position, so reordering children in the layout changes
			// which entries survive.
			for(int i=0;i<vg.getChildCount();i++)
			{
				if(i>3)
				{
					vg.getChildAt(i).setVisibility(View.GONE);
				}
			}
		}


	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		// tv4 sends BUSITYPE "1", while the shuifei, dianfei and ranqifei entries below all send
		// "2".
		if (vid == R.id.tv4) {
			Intent intent = new Intent(this,PublicPaymentRecordActivity.class);
			intent.putExtra("BUSITYPE", "1");
			startActivity(intent);
		}else if(vid == R.id.tv5)
		{
			// tv5 and tv6 open the same screen and differ only in recordType, "0" or "1".
			Intent intent = new Intent(this, BankTransferRecordfActivity.class);
			intent.putExtra("recordType", "0");
			startActivity(intent);
		}else if(vid == R.id.tv6)
		{
			Intent intent = new Intent(this, BankTransferRecordfActivity.class);
			intent.putExtra("recordType", "1");
			startActivity(intent);
		}
		
		else if (vid == R.id.back) {
			this.finish();
		} else if (vid == R.id.swip_card) {
			// swip_card, clear_record and cqm open their screens with no extras.
			Intent intent = new Intent(this, SwipCardRecord.class);
			startActivity(intent);
		}else if (vid == R.id.clear_record) {
			Intent intent = new Intent(this, ClearQuery.class);
			startActivity(intent);
		}
		
		else if (vid == R.id.cqm) {
			Intent intent = new Intent(this, ChongQianList.class);
			startActivity(intent);
		}
		
		else if(vid == R.id.shuifei)
		{
			// The three utility entries build identical intents, so the target cannot tell which
			// of them was tapped.
			Intent intent = new Intent(this, PublicPaymentRecordActivity.class);
			intent.putExtra("BUSITYPE", "2");
			startActivity(intent);
		}else if(vid == R.id.dianfei)
		{
			Intent intent = new Intent(this, PublicPaymentRecordActivity.class);
			intent.putExtra("BUSITYPE", "2");
			startActivity(intent);
		}else if(vid == R.id.ranqifei)
		{
			Intent intent = new Intent(this, PublicPaymentRecordActivity.class);
			intent.putExtra("BUSITYPE", "2");
			startActivity(intent);
		}
		
		
	}
}
