/*
 * Shows a modal dialog in the NoTitleDialog style with the progress_dialog layout as its content.
 * Key presses go straight to Dialog, so callers decide whether the dialog can be cancelled.
 */
package com.galriren.ry.pay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

public class LoadingDialog extends Dialog
{

	public LoadingDialog(final Context context)
	{
		super(context, R.style.NoTitleDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_dialog);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
}
