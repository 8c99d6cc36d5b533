/*
 * Shows a one-button notice titled "提示", built with MessageDialog.Builder; showMessage is the same
 * call under another name.
 */
package com.galriren.ry.pay.widget;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Shows a server message in a dialog with one "确定" button that closes it.
 */
public class MessageDialog2 {

    public static void show(String message, Activity activity) {
        // The activity supplies the dialog's window, so it must still be alive when this runs.
        new MessageDialog.Builder(activity).setTitle("提示").setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    public static void showMessage(String message, Activity activity) {
        show(message, activity);
    }
}
