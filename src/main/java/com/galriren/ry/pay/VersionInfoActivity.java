/*
 * Shows version information: a version label, an explanatory text from the APPEXPLAIN extra, and
 * an update link. Tapping the link opens the APKURL extra with ACTION_VIEW, so the system picks an
 * app to handle the address. The back view finishes the activity.
 */
package com.galriren.ry.pay;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galriren.pay.net.AppContext;

/**
 * 版本信息
 * 
 */
public class VersionInfoActivity extends BaseActivity
{
	private TextView versionView;
	private TextView aboutView;
	private TextView updateView;

 	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_info);
		versionView = (TextView) findViewById(R.id.tv_version_info_no);
		// The label is filled from AppContext.getOperatorId(), not from the package's own version
		// data.
		String versionNo = ((AppContext) getApplication()).getOperatorId();
		versionView.setText(versionNo);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				finish();

			}
		});
		((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.version_info));
		setupUpdateView();
	}
	/**
	 * 更新按钮
	 */
	private void setupUpdateView() {
		// Kept final so the click listener reads APKURL at click time from the intent that started
		// this screen.
		final Intent intent = getIntent();
		aboutView = (TextView) findViewById(R.id.about_text);
		updateView = (TextView) findViewById(R.id.update);
		aboutView.setText(intent.getStringExtra("APPEXPLAIN"));
		updateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Uri uri = Uri.parse(intent.getStringExtra("APKURL"));
				Intent downloadIntent = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(downloadIntent);
			}
		});
		
	}
}
