/*
 * Shows the crash text passed in the intent extra "crash report" and offers one button that ends
 * the session and kills the process.
 */
package com.galriren.ry.pay.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.galriren.ry.pay.R;
import com.galriren.ry.pay.util.SessionManager;

public class CrashReportDialog extends Activity
{
	private String crashReport;
	protected void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);
		setContentView(R.layout.activity_crash_report);
		TextView textView = (TextView)findViewById(R.id.vcrashdesc);
		View localView = findViewById(R.id.vcrashleave);

		this.crashReport = getIntent().getStringExtra("crash report");
		textView.setText(this.crashReport);
		localView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View paramAnonymousView)
			{
				// The session exit runs first, then the process is killed, and System.exit
				// follows.
				SessionManager.getInstance().exitApp(paramAnonymousView.getContext());
				Process.killProcess(Process.myPid());
				System.exit(1);
			}
		});
	}

	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
	{
		// Key code 4 is KEYCODE_BACK. Returning before super skips the default Back handling, so
		// the leave button is the way out.
		if (paramInt == 4)
			return false;
		return super.onKeyDown(paramInt, paramKeyEvent);
	}
}
