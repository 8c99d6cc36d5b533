/*
 * Shows a result message from the intent with a success or failure icon, as ShowMsg2Activity does.
 * Leaving it ends the whole activity stack: the confirm button calls closeAndFinish, which
 * finishes this screen and every activity through finishAllActivities.
 */
package com.galriren.ry.pay;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class ShowMsgActivity extends BaseActivity {

	private String code;
	private String msg;
	private TextView msgView;
	private ImageView codeImage;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// On platforms without setFinishOnTouchOutside, the NoSuchMethodError is caught and every
		// activity is finished, but onCreate still goes on to set the layout.
		try{
			setFinishOnTouchOutside(false);
		}catch(NoSuchMethodError error) {
			error.printStackTrace();
			closeAndFinish();
			finish();
		}
		setContentView(R.layout.show_msg);
		code = getIntent().getStringExtra("code");
		msg = getIntent().getStringExtra("msg");
		codeImage = (ImageView) findViewById(R.id.iv_show_msg_code);
		if ("000000".equals(code)) {
			codeImage.setBackgroundResource(R.drawable.iv_success);
		} else {
			codeImage.setBackgroundResource(R.drawable.iv_fail);
		}
		msgView = (TextView) findViewById(R.id.tv_show_msg_info);
		msgView.setText(msg);

		findViewById(R.id.btn_show_msg_confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeAndFinish();
				finish();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back key-down is kept from the default handling, so back does not dismiss this
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void closeAndFinish() {
		finish();
		finishAllActivities();
	}
}
