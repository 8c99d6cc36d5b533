package com.cylalix.mpos.api;

import java.util.HashMap;

public abstract interface IDeviceApi{
	
	/**
	 * 取消当前指令执行
	 * */
	public abstract void cancel();
	
	/**
	 * 在线验证交易响应数据
	 * @param 	responseCode	由应用传入的响应数据
	  * @return     	验证结果
	 * */
	public abstract boolean confirmTradeResponse(byte[] responseCode);
	
	/**
	 * 在线验证交易是否完成
	 * @return 
	 *            验证结果
	 */
	public abstract boolean confirmTransaction();
	
	/**
	 * 连接设备
	 * @param devInfo		设备信息，如蓝牙地址
	 * @return	    		是否连接成功
	 */
	public abstract boolean connectDevice(String devInfo);
	
	/**
	 * 断开设备连接
	 * @return	    		是否断开连接成功
	 */
	public abstract boolean disconnectDevice();
	
	/**
	 * 获取设备的CSN
	 * @return 获取CSN，未返回空
	 */
	public abstract String getDeviceCSN();
	
	/**
	 * 获取设备的SN
	 * @return 获取SN，未返回空
	 */
	public abstract String getDeviceSN();
	
	
	/**
	 * 从密钥索引中获取MAC
	 *@param 	mKeyIndex 密钥索引
	*@param 	data 要计算MAC的数据
	 *@return 	MAC的密文
	 */
	public abstract byte[] getMacWithMKIndex(int mKeyIndex, byte[] data);
	
	/**
	 * SDK版本号
	 * @return 版本号
	 */
	public abstract String getVersion();
	
	/**
	 * 设备初始化，要在连接前调用
	 * @return 是否初始化成功
	 */
	public abstract boolean initDevice(String userName);
	
	/**
	 * 检查是否处于连接状态
	 * @return 是否已连接
	 */
	public abstract boolean isConnected();
	
	/**
	 * 设备刷卡
	 * @param 	amount 交易金额
	 * @param 	datetime 交易时间：格式为YYMMDDhhmmss;
	 * @param 	cardType 刷卡类型: IC卡（0x31），或者磁条卡（0x00）;
	 * @return  map  刷卡结果信息
	 */
	public abstract HashMap readCard(String amount, String datetime, byte cardType);
	
	
	 /**
     * 设置回调函数
     * @param delegate 只向调用程序提供回调函数、包括结果数据信息
     */
    public abstract void setDelegate(IDeviceDelegate delegate);
    
	/**
	 * 更新工作秘钥
	 * @param magKey 磁条秘钥
	 * @param pinKey PIN秘钥
	 * @param macKey MAC秘钥
	 * @return 秘钥是否更新成功，true为成功，false 失败
	 */
	public abstract boolean[] updateWorkingKey(byte[] magKey, byte[] pinKey, byte[] macKey);
}
