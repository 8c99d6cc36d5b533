/*
 * Adapts the reader SDK's delegate callbacks to messages on one handler. Every callback becomes a
 * single message with what 31 and a status string as obj, so the receiving screen can tell results
 * apart only by that text.
 */
package com.galriren.ry.pay.mobilepos;

import android.os.Handler;

import com.cylalix.mpos.api.IDeviceDelegate;

import java.util.HashMap;

/**
 * Turns the Cylalix reader's results into status messages (what 31) for PosL09Activity's result
 * handler. A card read arrives as the map's text, "{cardNumber=..., pin=..., ...}"; the exact text
 * "连接设备成功！" tells the screen that the reader is connected.
 */
public class DeviceDelegateImpl implements IDeviceDelegate {

    private static final int STATUS = 31;

    private final Handler handler;

    public DeviceDelegateImpl(Handler handler) {
        this.handler = handler;
    }

    private void status(String text) {
        handler.obtainMessage(STATUS, text).sendToTarget();
    }

    @Override
    public void onConnectedDevice(boolean success) {
        status(success ? "连接设备成功！" : "连接设备失败！");
    }

    @Override
    public void onDisconnectedDevice(boolean success) {
        status(success ? "断开设备成功！" : "断开设备失败！");
    }

    @Override
    public void onReadCard(HashMap data) {
        // A non-null map is sent as HashMap.toString(), so its entry order follows the hash map,
        // not the order the reader produced.
        status(data == null ? "读卡失败！" : data.toString());
    }

    @Override
    public void onGetMacWithMKIndex(byte[] mac) {
        status(mac == null ? "计算MAC失败！" : "计算MAC成功！");
    }

    @Override
    public void onUpdateWorkingKey(boolean[] success) {
        // Success needs the first three entries all true; a null array counts as failure.
        boolean updated = success != null && success[0] && success[1] && success[2];
        status(updated ? "更新工作密钥成功！" : "更新工作密钥失败！");
    }
}
