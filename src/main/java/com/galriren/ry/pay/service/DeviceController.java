/*
 * Contract for a card terminal: connection handling, device and module information, card swipe,
 * EMV reading, PIN entry and amount transfers. Some operations return their result directly and
 * take a timeout, while others report through a listener, as with inputPin versus requestPin and
 * swipeCard versus startTransfer. The transfer callbacks go through the posutils TransferListener.
 */
package com.galriren.ry.pay.service;

import android.content.Context;

import com.galriren.ry.pay.posutils.TransferListener;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.external.me11.ME11SwipResult;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public interface DeviceController {
	void connect(Context context,String addr,
			DeviceConnParams btConnParams,DeviceEventListener<ConnectionCloseEvent> listener);
	void disconnect();
	String getSerialNumber();
	/**
	 * 获取设备信息
	 * @return 设备信息
	 */
	public DeviceInfo getDeviceInfo2();
	
	/**
	 * 执行设备的刷卡操作
	 * @return 刷卡结果
	 */
	SwipResult swipeCard(int timeoutInSeconds);

	DeviceConnParams getConnParams();

	void cancel();

	public ME11SwipResult readMe11(byte[] emv_param,
			long timeout,TimeUnit unit);

	/**
	 * Declared to throw Exception, so every caller must catch or pass it on.
	 */
	void powerOff() throws Exception;
	
	void startTransfer(BigDecimal amount,TransferListener listener);
	void startTransferWithModules(ModuleType[] types,
			String acceptableInstructionTypes,
			BigDecimal amount, long timeout, TimeUnit unit,
			TransferListener listener);
	
	void requestPin(String accountNo, int timeout, String title,
			DeviceEventListener<PinInputEvent> listener);
	
	/**
	 * 请求输入密码并返回输入结果
	 */
	PinInputEvent inputPin(String accountNo, int maxLen, String label);
	

	/**
	 * 获取外设信息
	 */
	public DeviceInfo getModuleInfo();
}
