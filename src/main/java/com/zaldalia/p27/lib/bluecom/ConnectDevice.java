/*
 * Wraps one BlueCom at a time for callers. connectDevice replaces it with a fresh instance bound
 * to the address. sendData splits a request into 100-byte writes and then waits for one reply
 * packet, while sendLongData only writes. disconnectDevice stops any pending wait and closes the
 * link. The connected field is refreshed from BlueCom before each operation rather than relied on.
 */
package com.zaldalia.p27.lib.bluecom;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.util.DCCharUtils;

/**
 * 连接设备 连接蓝牙设备
 */
@SuppressLint("NewApi")
public class ConnectDevice extends Thread {
    private boolean connected = false;
    /**
     * An instance with no address, so that isConnected and the others work before connectDevice;
     * it is replaced on every connect.
     */
    private BlueCom blue = new BlueCom();
    private byte[] lastResponse = new byte[5000]; //返回的数据
    
    /**
     * 连接设备
     * 
     * @param address
     * @param context
     * @param connectTimeout
     */
    public void connectDevice(String address, Context context, long connectTimeout){
        // Any existing link is closed before its BlueCom is discarded.
        connected = blue.isConnected();
        if(connected){
        	DCCharUtils.showLogD("ConnectDevice","connectDevice is connection begfore");
        	blue.close();
        	DCCharUtils.showLogD("ConnectDevice","connectDevice is connection after");
        }
        DCCharUtils.showLogD("ConnectDevice","connectDevice::new BlueCom");
        blue = new BlueCom(address, context);
        connected = blue.connect( connectTimeout );
    }
    
    /**
     * 判断是否连接成功
     */
    public boolean isConnected (){
    	connected = blue.isConnected();
    	return connected;
    }
    
    /**
     * 发长短数据
     * orderStr 发送字 orderStr.getBytes()
     * receiveTimeOut 接收超时时间
     */
    public byte[] sendData(byte[] orderStr, int receiveTimeOut){
    	connected = blue.isConnected();
    	if(!connected){
    		return null;
    	}
    	if(orderStr!=null){
    		DCCharUtils.showLogD("ConnectDevice","orderStr::"+DCCharUtils.showResult16Str(orderStr));
			int sendNum = 0;
			int startL = 0;
			int endL = 0;
			int send_num = orderStr.length;
			// For example, 250 bytes go out as 100, 100 and 50. Each BlueCom.sendData call clears
			// the receive buffer and restarts the timeout, so the reply window counts from the
			// last chunk. The first chunk that fails stops the loop.
			while(send_num>startL){
				if(send_num-startL<100){
					endL = send_num-startL;
	    		}else{
	    			endL = 100;
	    		}
				byte[] orderStrPacket = new byte[endL]; 
				DCCharUtils.showLogD("ConnectDevice","offset::"+startL+" endL::"+endL+" orderStrPacket1::"+orderStrPacket.length);
				System.arraycopy(orderStr, startL, orderStrPacket, 0, endL); //大循环切割数据 存入相应长度的小数组 发送
				DCCharUtils.showLogD("ConnectDevice",DCCharUtils.showResult16Str(orderStrPacket));
				sendNum = blue.sendData( orderStrPacket, receiveTimeOut);		//发送小数组
				if(sendNum>0){
					startL = startL+100;		//跳转到下一个数据包
					DCCharUtils.showLogD("ConnectDevice","c::"+sendNum);
				}else{
					break;
				}
			}

			// receiveData runs even after a failed or empty send, but the reply is returned only
			// if the last attempted chunk went out. An empty request sends nothing and yields
			// null.
			lastResponse = blue.receiveData();
			if(sendNum > 0 && lastResponse!=null){
				DCCharUtils.showLogD("ConnectDevice","jieshou::"+DCCharUtils.showResult16Str(lastResponse));
				return lastResponse;
			}else{
				return null;
			}
    	}else{
    		return null;
    	}
    }

    /**
     * 发长数据
     * orderStr 发送字 orderStr.getBytes()
     * receiveTimeOut 接收超时时间
     */
    public void sendLongData(byte[] orderStr, int receiveTimeOut){
    	connected = blue.isConnected();
    	if(connected && orderStr != null){
    		DCCharUtils.showLogD("ConnectDevice","orderStr::"+DCCharUtils.showResult16Str(orderStr));
			int sendNum = 0;
			int startL = 0;
    		// For example, 350 bytes go out as 200 then 150, while 200 bytes or fewer go out in
    		// one write. No reply is read, and the write results are only logged.
    		int endL = 200; 	//先传200字节，再发送其余的数据
			int send_num = orderStr.length;
			if(send_num>endL){
				byte[] orderStrPacket = new byte[endL];
				System.arraycopy(orderStr, 0, orderStrPacket, 0, endL);
				send_num -= endL;
				sendNum = blue.sendData( orderStrPacket, receiveTimeOut);
				DCCharUtils.showLogD("ConnectDevice","c::"+sendNum);
				startL = endL;
    		}
			
			byte[] orderStrPacket = new byte[send_num]; 
			System.arraycopy(orderStr, startL, orderStrPacket, 0, send_num);
			int c = blue.sendData( orderStrPacket, receiveTimeOut);		//发送剩余数据
			
    	    DCCharUtils.showLogD("ConnectDevice","c::"+(sendNum + c));
    	}    		
    }
    
    /**
     * 断开连接
     * 
     * @return
     */
    public boolean disconnectDevice(){
    	DCCharUtils.showLogD("ConnectDevice","disconnectDevice before");
    	// killReceiveData first ends any caller's wait in receiveData, then close drops the link;
    	// the method always returns false.
    	blue.killReceiveData();
        blue.close();
        DCCharUtils.showLogD("ConnectDevice","disconnectDevice after");
        connected = false;
        return connected;
    }
    
    /**
     * The info part is always null, since BlueCom.getDeviceInfo returns null.
     */
    public DcBleDevice getBleDevice(){
    	if (blue.isConnected()){
    		return new DcBleDevice(blue.getDeviceName(), blue.getDeviceAddress(), blue.getDeviceInfo()); 
    	}else{
    		return null;
    	}
    	
    }
}
