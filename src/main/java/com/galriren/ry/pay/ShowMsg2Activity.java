/*
 * Shows a result message taken from the intent, with a success or failure icon. It is dismissed
 * with its confirm button, not by touching outside it or by a single back press.
 */
package com.galriren.ry.pay;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class ShowMsg2Activity extends BaseActivity {

	private String code;
	private String msg;
	private TextView msgView;
	private ImageView codeImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature is requested before setContentView, as Android requires for window
		// features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setFinishOnTouchOutside(false);
		setContentView(R.layout.show_msg_2);
		code = getIntent().getStringExtra("code");
		msg = getIntent().getStringExtra("msg");
		codeImage = (ImageView) findViewById(R.id.iv_show_msg_code_2);
		// Only "000000" selects the success image; any other code, including a missing one, shows
		// the failure image.
		if ("000000".equals(code)) {
			codeImage.setBackgroundResource(R.drawable.iv_success);
		} else {
			codeImage.setBackgroundResource(R.drawable.iv_fail);
		}
		msgView = (TextView) findViewById(R.id.tv_show_msg_info_2);
		msgView.setText(msg);

		findViewById(R.id.btn_show_msg_confirm_2).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back key-down returns false without reaching the default handling, so back
		// does not close this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
