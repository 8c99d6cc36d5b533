/*
 * Runs the background reader for one BlueCom. It pulls bytes from the input stream into the shared
 * buffer and publishes a packet by setting bufferPos. A frame starts with 'L','K' and two length
 * bytes, and it is published once 6 plus the declared length bytes have arrived. The thread writes
 * BlueCom's package fields directly and holds the write lock while publishing, so receiveData
 * never copies a half-updated state.
 */
package com.zaldalia.p27.lib.bluecom;

import com.zaldalia.p27.lib.util.DCCharUtils;

import java.io.IOException;

/**
 * 接收数据的线程
 */
class ReceiveThread extends Thread {

	final BlueCom blueCom;
	public ReceiveThread(BlueCom blueCom_){
		this.blueCom = blueCom_;
		// Priority 10 is Thread.MAX_PRIORITY.
		this.setPriority(10);
	}
	
	byte[] readBuffer = new byte[1024];
	
	/**
	 * Reads the length from bytes 2 and 3 as high and low byte. For example, L K 0x01 0x02 gives
	 * dataLen 258, so the frame is complete at 264 received bytes. Without the marker it zeroes
	 * receivedCount, so the next read overwrites the bytes already buffered.
	 */
	private void parseHeader(){
		byte tempByte1 = blueCom.buffer[0];
		byte tempByte2 = blueCom.buffer[1];
		//以「LK」标记开头时解析数据长度
		if(DCCharUtils.byte2char(tempByte1)=='L' && DCCharUtils.byte2char(tempByte2)=='K'){
			tempByte1 = blueCom.buffer[2];
			tempByte2 = blueCom.buffer[3];
            
			DCCharUtils.showLogD("BlueCom","lenH::"+(int)DCCharUtils.byte2char(tempByte1)+">>>lenL::"+(int)DCCharUtils.byte2char(tempByte2));
			blueCom.dataLen = (DCCharUtils.byte2char(tempByte1) << 8) + DCCharUtils.byte2char(tempByte2);  //首字节*256

            DCCharUtils.showLogD("BlueCom","dataLen::"+blueCom.dataLen);
			//如果MARK后的数据包完整。
			if(blueCom.receivedCount >= 6+blueCom.dataLen) {
				blueCom.packetReady = true;     //数据包完整ready
			}
			else {
				blueCom.packetReady = false;
			}
		}
		else {
			blueCom.dataLen = 0;
			blueCom.receivedCount = 0;
		}
	}


	@Override
	public void run() {
		blueCom.receiving = true;
		blueCom.bufferPos = 0;    //buffer缓冲区数据指针
		blueCom.receivedCount = 0;     //本次接收的字节数
		blueCom.dataLen = 0; 		//本次接收的的数据长度
		receiveLoop:
		while (blueCom.connected && blueCom.receiving){
			int len = 0;
			try{
				while (true){
					DCCharUtils.showLogD("BlueCom","开始接收数据...");
					len = blueCom.inputStream.read(readBuffer,0, readBuffer.length);
					DCCharUtils.showLogD("BlueCom","len::"+len+">>>miBufDataSite::"+blueCom.bufferPos);
					if(len > 0 ){
						//判断数据队里队头的「LK」标记
						if(blueCom.bufferPos == 0){
							blueCom.receivedCount = blueCom.receivedCount+len;   //总长度
							// Grows by 1024 at most once per read. A read returns at most 1024
							// bytes, so the grown buffer always fits it.
							if(blueCom.receivedCount>blueCom.bufferSize){
								byte[] tempBuf = new byte[blueCom.bufferSize];//临时缓存
								System.arraycopy(blueCom.buffer,0,tempBuf,0,blueCom.bufferSize);     //把buff数据复制到临时缓存
								blueCom.bufferSize = blueCom.bufferSize + 1024;
								blueCom.buffer = new byte[blueCom.bufferSize];                       //新建buff缓冲区
								System.arraycopy(tempBuf,0,blueCom.buffer,0, tempBuf.length);        //赋值数据包到当前buffer
							}
							System.arraycopy(readBuffer,0,blueCom.buffer,blueCom.receivedCount-len,len);

							// With fewer than 5 bytes the header cannot be checked yet, so reading
							// continues.
							if(blueCom.receivedCount >= 5){
								if(blueCom.dataLen == 0){
									parseHeader();
								}
								if(blueCom.packetReady)
                                    blueCom.packetReady = false;     //重置包接收就绪
								else {
									/**
									 * 如果是前缀数据包，数据包还没有接收完毕时会在这里进行等待
									 * 代码没有跳转到下面的,读写锁和置数据包标志等操作函数
									 */
									if(blueCom.dataLen == 0 || blueCom.receivedCount < 6+blueCom.dataLen)
										continue;
									blueCom.dataLen = 0;
								}

								//收到数据
								blueCom.acquireLock((byte) 3);
								blueCom.totalReceived = blueCom.totalReceived+blueCom.receivedCount;    //累计接收的字节数
								if(blueCom.buffer != null){

									DCCharUtils.showLogD("BlueCom","iReadCnt::"+blueCom.receivedCount);
									blueCom.bufferPos = blueCom.receivedCount;
									blueCom.receivedCount = 0;
									blueCom.dataLen = 0;
									blueCom.releaseLock((byte)4);
								}
								// Returns to the outer loop, which stops once connected or
								// receiving has been cleared.
								continue receiveLoop;
							}
						}
					}
				}
			}catch(IOException e){
				DCCharUtils.showLogE("BlueCom","IOException e "+e.toString());
				// A failure expected from close(), or one with no callback, just marks the link
				// down. Otherwise the callback first receives code 88. In both cases the loop
				// exits afterwards.
				if(blueCom.callback == null || blueCom.closing){
					blueCom.inputStream = null;
					blueCom.outputStream = null;
					blueCom.socket = null;
					blueCom.connected = false;
					blueCom.receiving = false;
				}else{
					blueCom.callback.onError(88);
					blueCom.inputStream = null;
					blueCom.outputStream = null;
					blueCom.socket = null;
					blueCom.connected = false;
					blueCom.receiving = false;
				}
			}
			break;
		}
	}


}
