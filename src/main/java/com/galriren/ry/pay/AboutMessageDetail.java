/*
 * Shows one notice built from the TITLE, CONTENT and TIME extras sent by the list screen, with a
 * back control that finishes the activity.
 */
package com.galriren.ry.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutMessageDetail extends BaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_message_detail);
		
		initViews();
	}

	private void initViews() {
		TextView btnBack = (TextView) findViewById(R.id.btn_back);
		
		btnBack.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				AboutMessageDetail.this.finish();
			}
		});
		
		Intent intent = getIntent();
		String title = intent.getStringExtra("TITLE");
		// Two leading spaces indent the first line of the body text.
		String content = "  " + intent.getStringExtra("CONTENT");
		String time = intent.getStringExtra("TIME");
		
		String timeText;
		// Only the first eight characters of TIME are used, read as year, month and day and
		// rewritten as a Chinese date label; a ParseException leaves the date line blank instead
		// of stopping the screen.
		try {
			Date date = new SimpleDateFormat("yyyyMMdd").parse(time.substring(0,8));
			timeText = "发布日期：" + new SimpleDateFormat("yyyy年MM月dd日").format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			timeText = "";
		}
		
		TextView tl = (TextView) findViewById(R.id.tv_title);
		TextView ct = (TextView) findViewById(R.id.tv_content);
		TextView tm = (TextView) findViewById(R.id.tv_time);
		
		tl.setText(title);
		ct.setText(content);
		tm.setText(timeText);
		
	}
}
