/*
 * Shows one help text, picked by the integer "content" extra, under a fixed title. Codes 1 and 4
 * read raw text resources as UTF-8 line by line. Codes 2, 3 and 5 use string resources.
 */
package com.galriren.ry.pay;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class HelpActivity extends BaseActivity {

	private TextView titleView;
	private TextView contentView;
	private String contentText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		// A missing extra yields 0, which matches no case, so contentText stays null and the view
		// shows no text.
		int content = getIntent().getIntExtra("content", 0);
		titleView = (TextView) findViewById(R.id.tv_help_title);
		titleView.setText(R.string.user_leaflets);
		contentView = (TextView) findViewById(R.id.tv_help_content);
		// 点击返回按钮时退出当前Activity
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		showContent(content);
	}

	private void showContent(int content) {
		switch (content) {
		case 1:
			InputStream inputStream1 = getResources().openRawResource(R.raw.train_notice);
			contentText = readRawText(inputStream1);
			break;
		case 2:
			contentText = getResources().getString(R.string.mobile_recharge_notice);
			break;
		case 3:
			contentText = getResources().getString(R.string.alipay_recharge_notice);
			break;
		case 4:
			InputStream inputStream4 = getResources().openRawResource(R.raw.credit_pay_notice);
			contentText = readRawText(inputStream4);
			break;
		case 5:
			contentText = getResources().getString(R.string.mobile_num_pay_notice);
			break;
		}
		contentView.setText(contentText);
	}

	/**
	 * readLine strips "\n" and "\r\n", and each line gets "\n" appended. For example, "a\r\nb"
	 * becomes "a\nb\n". On an IOException the loop stops and whatever was read so far is returned.
	 */
	private String readRawText(InputStream is) {
		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(is, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		BufferedReader reader = new BufferedReader(isr);
		String str;
		StringBuffer buffer = new StringBuffer("");
		try {
			while ((str = reader.readLine()) != null) {
				buffer.append(str);
				buffer.append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}
}
