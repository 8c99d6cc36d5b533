/*
 * Builds a one-shot choice dialog from the SDK's static device set and reports the outcome to the
 * handler given at construction, as a bare what code or with the device as obj. The open dialog
 * lives in the SDK's static mDialog, so only one is shown at a time. A new call dismisses the old
 * one, and the click and cancel listeners both clear the field before messaging, so a later call
 * never dismisses a dialog that has already closed.
 */
package com.galriren.ry.pay.mobilepos;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Handler;

import com.cylalix.bluetooth.manage.util.BlueToothUtil;

/**
 * Shows the Bluetooth devices that the Cylalix SDK has found (BlueToothUtil.items) in a list
 * dialog and reports the choice to PosL09Activity's device handler: 99 with the picked device,
 * 95 when the dialog is left without a choice, 98 when nothing has been found.
 */
public class BluetoothScanner {

    private static final int NOT_CHOSEN = 95;
    private static final int NONE_FOUND = 98;
    private static final int CHOSEN = 99;

    private final Handler handler;

    public BluetoothScanner(Handler handler) {
        this.handler = handler;
    }

    /** Shows the list anew, so a device found since the last call is in it. */
    public void showDeviceList(Activity activity) {
        if (BlueToothUtil.mDialog != null) {
            BlueToothUtil.mDialog.dismiss();
            BlueToothUtil.mDialog = null;
        }
        if (BlueToothUtil.items.isEmpty()) {
            handler.sendEmptyMessage(NONE_FOUND);
            return;
        }
        // The set is copied to an array so the index the dialog returns still maps to the same
        // device even if items changes while the dialog is open.
        final BluetoothDevice[] devices = BlueToothUtil.items.toArray(
                new BluetoothDevice[BlueToothUtil.items.size()]);
        String[] rows = new String[devices.length];
        for (int i = 0; i < devices.length; i++) {
            String name = devices[i].getName();
            // A device with no name shows only its address; otherwise the row is the name, a line
            // break, then the address.
            rows[i] = (name == null ? "" : name + "\n") + devices[i].getAddress();
        }
        BlueToothUtil.mDialog = new AlertDialog.Builder(activity).setTitle("选择蓝牙设备")
                .setItems(rows, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BlueToothUtil.mDialog = null;
                        handler.obtainMessage(CHOSEN, devices[which]).sendToTarget();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or a touch outside the dialog counts as no choice (95); picking a
                        // row dismisses the dialog without reaching this listener.
                        BlueToothUtil.mDialog = null;
                        handler.sendEmptyMessage(NOT_CHOSEN);
                    }
                })
                .show();
    }
}
