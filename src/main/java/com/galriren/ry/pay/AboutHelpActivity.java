/*
 * Shows a help screen with five underlined headings, each opening or closing its own message text.
 * initViews looks up every heading and message view once and registers the activity as the click
 * listener for all five headings. onClick picks the heading by view id, turns it orange and calls
 * the matching toggle method. Each toggle method flips its boolean flag and sets its message to
 * VISIBLE or GONE to match, and since every flag starts false, the first tap on a heading always
 * shows its message.
 */
package com.galriren.ry.pay;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

/**
 * 使用指南
 */

public class AboutHelpActivity extends BaseActivity implements OnClickListener{
	/**
	 * Each flag mirrors whether its message is currently shown and is changed only by its own
	 * toggle method, so view state and flag stay in step.
	 */
	private boolean boundsPosHelpShown = false;	// 绑定POS机帮助界面是否显示
	private boolean bankCardHelpShown = false;	// 银行卡帮助界面是否显示
	private boolean realNameHelpShown = false;	// 实名认证帮助界面是否显示
	private boolean rechargeHelpShown = false;
	private boolean withdrawHelpShown = false;
	
	/**
	 * Heading views act as the tappable links; each has a matching ...Msg view below that holds
	 * the text it opens.
	 */
	private TextView rechargeHelp;
	private TextView withdrawHelp;
	private TextView boundsPosHelp;
	private TextView bankCardHelp;
	private TextView realNameHelp;
	
	private TextView rechargeHelpMsg;
	private TextView withdrawHelpMsg;
	private TextView boundsPosHelpMsg;
	private TextView bankCardHelpMsg;
	private TextView realNameHelpMsg;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_help_activity);
		
		initViews();
	}	
	
	private void initViews() {
		// The back control only finishes the activity; no toggle state needs saving.
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				AboutHelpActivity.this.finish();
			}
		});
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText("使用指南");
		
		boundsPosHelp = (TextView) findViewById(R.id.aha_tv_bounds_pos_help);
		bankCardHelp = (TextView) findViewById(R.id.aha_tv_bank_card_help);
		realNameHelp = (TextView) findViewById(R.id.aha_tv_real_name_help);
		rechargeHelp = (TextView) findViewById(R.id.aha_tv_recharge_help);
		withdrawHelp = (TextView) findViewById(R.id.aha_tv_withdraw_help);
		
		boundsPosHelpMsg = (TextView) findViewById(R.id.aha_tv_bounds_pos_help_msg);
		bankCardHelpMsg = (TextView) findViewById(R.id.aha_tv_bank_card_help_msg);
		realNameHelpMsg = (TextView) findViewById(R.id.aha_tv_real_name_help_msg);
		rechargeHelpMsg = (TextView) findViewById(R.id.aha_tv_recharge_help_msg);
		withdrawHelpMsg = (TextView) findViewById(R.id.aha_tv_withdraw_help_msg);
		// Paint.setFlags replaces the paint's whole flag set with just the underline flag rather
		// than adding it to the existing flags.
		boundsPosHelp.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		bankCardHelp.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		realNameHelp.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		rechargeHelp.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		withdrawHelp.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		// All five headings share this activity as listener, so onClick must tell them apart by
		// view id.
		boundsPosHelp.setOnClickListener(AboutHelpActivity.this);
		bankCardHelp.setOnClickListener(AboutHelpActivity.this);
		realNameHelp.setOnClickListener(AboutHelpActivity.this);
		rechargeHelp.setOnClickListener(AboutHelpActivity.this);
		withdrawHelp.setOnClickListener(AboutHelpActivity.this);
	}


	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		
		// The heading turns orange on every tap, whether the tap opens or closes its message, and
		// nothing resets the color.
		if (viewId == R.id.aha_tv_bank_card_help) {	// 银行卡帮助
			bankCardHelp.setTextColor(getResources().getColor(R.color.bg_orange));
			toggleBankCardHelp();
		} else if (viewId == R.id.aha_tv_bounds_pos_help) {	// 绑定pos机帮助
			boundsPosHelp.setTextColor(getResources().getColor(R.color.bg_orange));
			toggleBoundsPosHelp();
		} else if (viewId == R.id.aha_tv_real_name_help) { // 实名认证帮助
			realNameHelp.setTextColor(getResources().getColor(R.color.bg_orange));
			toggleRealNameHelp();
		}else if(viewId == R.id.aha_tv_recharge_help){
			rechargeHelp.setTextColor(getResources().getColor(R.color.bg_orange));
			toggleRechargeHelp();
		}else if(viewId == R.id.aha_tv_withdraw_help){
			withdrawHelp.setTextColor(getResources().getColor(R.color.bg_orange));
			toggleWithdrawHelp();
		}
		
	}
	/**
	 * Two taps trace as: flag false, so the message becomes VISIBLE and the flag true; flag true,
	 * so the message becomes GONE and takes no layout space again.
	 */
	private void toggleWithdrawHelp() {
		if (!withdrawHelpShown) {
			
			withdrawHelpMsg.setVisibility(View.VISIBLE);
			withdrawHelpShown = true;
		} else {
			
			withdrawHelpMsg.setVisibility(View.GONE);
			withdrawHelpShown = false;
		}
	}
	private void toggleRechargeHelp() {
		if (!rechargeHelpShown) {
			
			rechargeHelpMsg.setVisibility(View.VISIBLE);
			rechargeHelpShown = true;
		} else {
			
			rechargeHelpMsg.setVisibility(View.GONE);
			rechargeHelpShown = false;
		}
	}
	private void toggleRealNameHelp() {
		if (!realNameHelpShown) {
			
			realNameHelpMsg.setVisibility(View.VISIBLE);
			realNameHelpShown = true;
		} else {		
			realNameHelpMsg.setVisibility(View.GONE);
			realNameHelpShown = false;
		}
	}
	private void toggleBoundsPosHelp() {
		if (!boundsPosHelpShown) {		
			boundsPosHelpMsg.setVisibility(View.VISIBLE);
			boundsPosHelpShown = true;
		} else {
			boundsPosHelpMsg.setVisibility(View.GONE);
			boundsPosHelpShown = false;
		}
		
	}

	private void toggleBankCardHelp() {
		if (!bankCardHelpShown) {
			
			bankCardHelpMsg.setVisibility(View.VISIBLE);
			bankCardHelpShown = true;
		} else {
			
			bankCardHelpMsg.setVisibility(View.GONE);
			bankCardHelpShown = false;
		}
	}

	
	
	
}
