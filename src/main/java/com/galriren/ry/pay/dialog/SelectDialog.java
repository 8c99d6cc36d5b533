/*
 * Declares a Dialog subclass with a protected no-argument constructor and an empty nested listener
 * interface.
 */
package com.galriren.ry.pay.dialog;

import android.app.Dialog;
import android.os.Bundle;

public class SelectDialog extends Dialog
{
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    protected SelectDialog() {
        super(null);
    }

    public interface SelectDialogListener {
    }
}
