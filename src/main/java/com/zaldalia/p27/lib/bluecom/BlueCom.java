/*
 * Manages one Bluetooth RFCOMM client link to the device at a given address. connect opens the
 * socket and starts the instance's ReceiveThread. sendData writes a request and clears the receive
 * buffer. receiveData then polls until the thread publishes a packet by setting bufferPos above
 * zero. The buffer, counters and flags are package-visible because ReceiveThread reads and writes
 * them directly, coordinating only through the readBusy/writeBusy flags of acquireLock and
 * releaseLock. Calls are expected in the order connect, sendData, receiveData; close releases the
 * streams and socket only while connected.
 */
package com.zaldalia.p27.lib.bluecom;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.zaldalia.p27.lib.util.DCCharUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 需要声明权限 :
 * <uses-permission android:name="android.permission.BLUETOOTH" />
 * <uses-permission android:name="android.permission.BLUETOOTH_ADMIN" />
 * */
@SuppressLint("NewApi")
public class BlueCom {
    /**
     * Static, so shared by every instance; sendData and receiveData reset it to 3072, and
     * ReceiveThread grows it by 1024 when incoming bytes outgrow the buffer.
     */
    static	int					bufferSize = 1024*3;
    byte	[]					buffer = new byte[bufferSize];
    /**
     * Number of bytes in buffer that form one published packet; zero means nothing is waiting, and
     * receiveData polls on this value.
     */
    int		bufferPos = 0;     //buffer中数据缓冲区位置
    boolean connected = false;
    private static final int sdkVersion = Build.VERSION.SDK_INT;
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    //线程池
    private static ExecutorService threadPool  = Executors.newCachedThreadPool();

    BlueComCallback callback;

    private String		address;
    private Context		context;
    BluetoothSocket socket = null;
    InputStream inputStream	= null;
    OutputStream outputStream = null;

    int receivedCount = 0;     //本次接收的字节数
    int dataLen = 0; 		   //本次传来的数据长度

    long totalReceived = 0;
    private BluetoothDevice device;

    private long totalSent = 0;

    private long connectTime = 0;
    long closeTime = 0;

    /**
     * Set true when ReceiveThread.run starts and cleared only when a read fails.
     */
    boolean receiving = false;
    private boolean readBusy = false;//读忙标准
    private boolean writeBusy = false;//写忙标准
    boolean closing=false;//连接关闭中
    private boolean killReceive = false;

    /**
     * One reader thread per instance, created together with the object and started by connect.
     */
    private ReceiveThread receiveThread = new ReceiveThread(this);

    /**
     * Receive timeout in seconds set by sendData; receiveData compares it with the time elapsed
     * since sendTime.
     */
    private int timeoutSeconds = 0;
    private boolean timedOut = false; //超时退出标准
    long connectStart = 0;
    private long sendTime = 0;
    long timeMark = 0;
    boolean packetReady = false;     //数据包准备标志

    boolean connectFailed = false;

    public BlueCom(){
        timeoutSeconds = 0;
        sendTime = 0;
        timeMark = 0;
    }

    public BlueCom(String address, Context context) {
        DCCharUtils.showLogD("BlueCom","BlueCom::");
        this.address = address;
        this.context = context;
        timeoutSeconds = 0;
        sendTime = 0;
        timeMark = 0;
    }

    //锁定资源
    void acquireLock(byte lockType) {
        // Type 1 takes the read side after waiting in 2 ms steps for any writer; type 3 takes the
        // write side after waiting for any reader. Other values do nothing. These pair with
        // releaseLock types 2 and 4.
        if (1 == lockType) {
            while (writeBusy)
                SystemClock.sleep(2);
            readBusy = true;
        } else if (3 == lockType) {
            while (readBusy)
                SystemClock.sleep(2);
            writeBusy = true;
        }
    }

    //释放资源
    final void releaseLock(final byte lockType) {
        if (2 == lockType) {
            readBusy = false;
        } else if (4 == lockType) {
            writeBusy = false;
        }
    }

    /**
     * Returns the number of bytes written, -2 when not connected, or -3 after a write failure, in
     * which case the link is also closed.
     */
    protected int sendData(byte[] dataSource, int outTime) {
        int result = 0;
        if (connected) {
            try {
                // Every send discards whatever was received before, so the next receiveData sees
                // only the reply to this request.
                bufferPos = 0;
                receivedCount = 0;   //收到字节数
                dataLen = 0;         //数据长度
                bufferSize = 1024 * 3;  //缓冲区大小
                buffer = new byte[bufferSize];   //缓冲区
                timeoutSeconds = outTime;  //接收超时秒数
                // Start of the timeout window that receiveData measures against.
                sendTime = System.currentTimeMillis();
                DCCharUtils.showLogD("BlueCom","sendTime.in.SendData::"+sendTime);//发送时记录
                timedOut  = false;
                packetReady = false;
                SystemClock.sleep(100);
                outputStream.flush();// 将数据全部输出
                outputStream.write(dataSource);// 发送给蓝牙的数据转为byte存入outputStream再发送给蓝牙模块
                // 冲刷缓存
                outputStream.flush();// 立即写入
                totalSent += dataSource.length;
                result = dataSource.length;
            } catch (IOException e) {
                DCCharUtils.showLogD("BlueCom","senddate失败关闭前");
                result = -3;								 // 发送失败
                close();
                DCCharUtils.showLogD("BlueCom","senddate失败关闭后");
                return result;
            }
        }
        else{
            result = -2;
        }
        return result;
    }


    //关闭blue
    public void close() {
        DCCharUtils.showLogD("BlueCom","closeConn");
        // Does nothing unless connected, so a socket that never finished connecting must be closed
        // by the caller.
        if (connected) {
            timeoutSeconds = 0;
            sendTime = 0;
            timeMark = 0;
            try {
                // Tells ReceiveThread that the read failure caused by closing the stream is
                // expected, so it skips the error callback.
                closing = true;
                if(inputStream!=null){
                    inputStream.close();
                    DCCharUtils.showLogD("BlueCom","closeConn::this.misIn.close()");
                }
                if(outputStream!=null){
                    outputStream.close();
                }
                if( socket != null) {
                    socket.close();
                }
                connected = false;
            } catch (IOException e) {
                inputStream = null;
                outputStream = null;
                socket = null;
                connected = false;
            } finally {
                closeTime = System.currentTimeMillis();
            }
        }
    }

    //启动blue
    public final boolean connect(long outTime) {
        // Fails at once when the adapter is switched off; an existing link is closed before a new
        // one is opened.
        if(!adapter.isEnabled()){
            return false;
        }
        if (connected) {
            DCCharUtils.showLogD("BlueCom","createConn－>已经存在连接关闭前");
            close();
            DCCharUtils.showLogD("BlueCom","createConn－>已经存在连接关闭后");
        }
        DCCharUtils.showLogD("BlueCom","outTime::"+outTime);
        DCCharUtils.showLogD("BlueCom","MAC::"+address);
        device = adapter.getRemoteDevice(address);//address为你所要连接的蓝牙设备的物理地址
        // 固定的UUID
        final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
        UUID uuid = UUID.fromString(SPP_UUID);
        try {
            DCCharUtils.showLogD("BlueCom","start outTimetask...");
            connectStart = System.currentTimeMillis();
            /**
             * 超时则出错中断
             */
            Thread wThread  = new Thread(new ConnectTimeoutTask(this,outTime));
            wThread.start();
            DCCharUtils.showLogD("BlueCom","SDK_VER::"+sdkVersion);
            adapter.cancelDiscovery();
            // From API 10 an insecure RFCOMM socket is used; older versions fall back to the
            // secure variant.
            if( sdkVersion >= 10 ) {
                socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
            } else {
                socket = device.createRfcommSocketToServiceRecord(uuid);
            }
            DCCharUtils.showLogD("BlueCom","mbsSocket.connect()...");
            socket.connect();
            // closing stays set from any earlier close until the new link is actually up.
            closing = false;
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            connected = true;
            connectTime = System.currentTimeMillis();
            receiveThread.start();
            outputStream.flush();// 将数据全部输出
            return true;
        } catch (IOException e) {
            DCCharUtils.showLogD("BlueCom", "mbsSocket.connect().异常啦.." + e.getMessage());
            DCCharUtils.showLogD("BlueCom", "异常关闭前");
            // close() only acts when connected, so a socket that was created but never connected
            // is closed here directly.
            if (!connected && socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            close();
            DCCharUtils.showLogD("BlueCom","异常关闭后");
            connectFailed = true;
        } finally {
            // closeTime is reset to zero whether the attempt succeeded or failed.
            closeTime = 0;
        }
        return false;
    }

    public boolean isConnected() {
        return connected;
    }


    //接收数据
    protected final byte[] receiveData() {            //接收返回的字节信息
        byte[] result = null;
        int j;
        if (connected) {
            DCCharUtils.showLogD("BlueCom","mbReceiveThread::"+receiving);
            // If the reader is not running, on API 11 and later the receive thread is started
            // again; the 50 ms pause gives it time to begin reading.
            if (!receiving) {
                if (sdkVersion >= 11) {
                    receiveThread.start();
                }

                SystemClock.sleep(50);
            }
            DCCharUtils.showLogD("BlueCom","outTime* 1000::"+timeoutSeconds * 1000 );
            // Cleared on entry, so killReceiveData only ends a wait that is already in progress.
            killReceive  = false;
            // Polls every 500 ms. With timeoutSeconds 5, the loop gives up at the first check more
            // than 5000 ms after sendTime, roughly 5.5 s in. killReceiveData also ends the wait
            // early.
            while( bufferPos <= 0  ) {
                SystemClock.sleep(500);
                long tempLong = System.currentTimeMillis();
                if(tempLong - sendTime > timeoutSeconds * 1000) {
                    DCCharUtils.showLogD("BlueCom","超时(curTime - sendTime)>outTime * 1000::"+ (tempLong - sendTime) + ">" +(timeoutSeconds * 1000));
                    DCCharUtils.showLogD("BlueCom","outTime::"+timeoutSeconds);
                    DCCharUtils.showLogD("BlueCom","curTime::"+tempLong);
                    DCCharUtils.showLogD("BlueCom","sendTime.in.while::"+sendTime);
                    timedOut  = true;
                    break;
                }
                if(killReceive) {
                    DCCharUtils.showLogD("BlueCom","while.break.because (mbKillReceiveData_StopFlg == true)");
                    break;
                }
            }
            DCCharUtils.showLogD("BlueCom","isTimeOut::"+timedOut);
            // A timeout returns a fixed two-byte array instead of null, so callers can tell it
            // apart from a missing link.
            if( timedOut ) {
                //超时时返回非null值
                byte[] aryData = new byte[2];
                aryData[0] = (byte)'0';
                aryData[1] = (byte)'7';
                return aryData;
            }
        }else{
            return result;
        }
        // Reached with data present, or after killReceiveData with none. In that second case it
        // keeps polling every 100 ms and returns null only once connected turns false.
        while (connected) {
            if (bufferPos > 0) {//接收数据则赋值到result
                DCCharUtils.showLogD("BlueCom", "miBufDataSite::" + bufferPos);
                //上锁
                acquireLock((byte) 1);
                result = new byte[bufferPos];
                //取数据出队
                for (j = 0; j < bufferPos; j++) {
                    result[j] = buffer[j];
                }
                // Clearing bufferPos lets ReceiveThread accept the next packet; it discards reads
                // while this value is non-zero.
                bufferPos = 0;
                receivedCount = 0;
                dataLen = 0;
                bufferSize = 1024 * 3;
                buffer = new byte[bufferSize];
                //解锁
                releaseLock((byte) 2);
                DCCharUtils.showLogD("BlueCom", "set outTime = 0");
                timeoutSeconds = 0;
                break;
            } else {
                SystemClock.sleep(100);
            }
        }

        return result;
    }

    //设置停止接收标志
    public void killReceiveData() {
        DCCharUtils.showLogD("BlueCom","killReceiveData_StopFlg");
        killReceive  = true;
    }
    /**
     * Returns null when not connected, as does getDeviceAddress.
     */
    public String getDeviceName() {
        return this.isConnected() ? device.getName() : null;
    }
    public String getDeviceAddress() {
        return this.isConnected() ? device.getAddress() : null;
    }
    /**
     * Always returns null.
     */
    public String getDeviceInfo() {
        return null;
    }

}
