/*
 * A menu that opens PublicPaymentSearch for a water, electricity or gas bill, passing the chosen
 * kind as the BIZTYPE extra.
 */
package com.galriren.ry.pay.service;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;

public class PublicPaymentActivity extends BaseActivity implements View.OnClickListener{
	
	Button waterButton;
	Button electricButton;
	Button gasButton;
	TextView backView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_payment_main);
		initViews();
	}

	private void initViews() {
		waterButton = (Button)findViewById(R.id.water_electric_btn_water);
		waterButton.setOnClickListener(this);
		electricButton = (Button)findViewById(R.id.water_electric_btn_electric);
		electricButton.setOnClickListener(this);
		gasButton = (Button)findViewById(R.id.water_electric_btn_gas);
		gasButton.setOnClickListener(this);
		
		// The back control has its own listener, so its clicks never reach onClick below.
		backView = (TextView)findViewById(R.id.public_pay_btn_back);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// One intent serves every button: each if compares the clicked view's id and sets BIZTYPE,
		// and a view matching none starts the search without BIZTYPE.
		Intent intent = new Intent(PublicPaymentActivity.this,PublicPaymentSearch.class);
		int i = v.getId();
		// BIZTYPE 业务类型 ( W:水费/ E:电费/ G:煤气费/ TV:有线电视)
		if(i==R.id.water_electric_btn_water){
			intent.putExtra("BIZTYPE", "W");	
		}
		if(i==R.id.water_electric_btn_electric){
			intent.putExtra("BIZTYPE", "E");	
		}
		if(i==R.id.water_electric_btn_gas){
			intent.putExtra("BIZTYPE", "G");	
		}
		if(i==R.id.water_electric_btn_tv){
			intent.putExtra("BIZTYPE", "TV");	
		}
		startActivity(intent);
	}
}
