/*
 * Drives a card terminal over Bluetooth: it finds and connects the device, sends packed commands,
 * waits for replies and parses the returned frames into Response or CardData objects. Each card
 * transaction follows one order: pack a command, send it and read an acknowledgement, then loop on
 * receive calls while the terminal reports progress codes, and finally parse the closing frame.
 * Every frame from receiveData and exchangeData carries a two-byte length prefix, so the parsers
 * read terminal fields from index 2 onward. One shared instance holds the connection, the
 * broadcast receiver and per-transaction state such as pinBlockLength and cancelPending, which
 * later calls read back.
 */
package com.elvotro.protol.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elvotro.android.bluetooth.BluetoothConnection;
import com.elvotro.android.bluetooth.BluetoothDeviceInfo;
import com.elvotro.android.bluetooth.DeviceSearchListener;
import com.elvotro.android.common.CardMessageConfig;
import com.elvotro.android.common.ILog;
import com.elvotro.android.util.ByteHexUtil;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 和POS设备蓝牙通信类，提供和pos的各种交互
 **/
public class BluetoothCommunicator {
    /**
     * Single shared object; getInstance creates it and closeResource clears it, so the next
     * getInstance builds and registers a new one.
     */
    private static BluetoothCommunicator instance;

    /*
    0:正在执行
    1:提示用户输入密码
     */
    public static int inputStatus = -1;

    /**
     * Milliseconds to wait for an acknowledgement or a short reply; card-wait loops use their own,
     * longer timeouts.
     */
    private static int responseTimeout = 5000;

    /**
     * AckResult status values; readAck only ever sets statusOk or statusError, and AckResult
     * starts as statusError.
     */
    private static int statusError = 2;
    private static int statusOk = 1;
    private static int statusCancel = 3;
    private static int statusNoResponse = 4;

    /**
     * Codes written into Response.resultCode when a transaction ends without a parsed reply.
     */
    private static byte resultNoResponse = 1;
    private static byte resultError = -1;
    private static byte resultUserCancel = 10;
    private static byte resultAbort = -9;

    private static byte[] emvTemplateA = ByteHexUtil.hexStringToBytes("319f0605A0000003339F220103DF050420241231DF060101DF070101DF0281B0B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33DDF040103DF031487F0CD7C0E86F38F89A66F8C47071A8B88586F26");
    private static final byte[] emvTemplateB = ByteHexUtil.hexStringToBytes("319F0605A0000003339F220102DF050420211231DF060101DF070101DF028190A3767ABD1B6AA69D7F3FBF28C092DE9ED1E658BA5F0909AF7A1CCD907373B7210FDEB16287BA8E78E1529F443976FD27F991EC67D95E5F4E96B127CAB2396A94D6E45CDA44CA4C4867570D6B07542F8D4BF9FF97975DB9891515E66F525D2B3CBEB6D662BFB6C3F338E93B02142BFC44173A3764C56AADD202075B26DC2F9F7D7AE74BD7D00FD05EE430032663D27A57DF040103DF031403BB335A8549A03B87AB089D006F60852E4B8060");
    ILog logger = ILog.getLog(BluetoothCommunicator.class);
    private CommunicationListener communicationListener;
    private BluetoothAdapter bluetoothAdapter;
    private Context context;
    /**
     * Addresses checked by the discovery receiver to skip devices already seen; searchDevices
     * replaces it with an empty list at the start of each search.
     */
    private List<String> foundAddresses = new ArrayList<String>();
    private DeviceSearchListener searchListener;
    private CommandPacker packer = new CommandPacker();
    /**
     * When true, both card transactions rebuild the plain track data from the encrypted track text
     * and the logged length bytes.
     */
    public boolean debugMode = false;
    public byte[] lastResponse = null;
    /**
     * Set by icCardTransaction from bit 0 of the card-type byte (8 when clear, 4 when set) and
     * read later by parseCardResponse to cut the trailing block off the track hex, so it must be
     * set before parsing.
     */
    private int pinBlockLength = 0;
    /**
     * Address of the last successful openDevice; the discovery receiver compares disconnect events
     * against it.
     */
    private String currentMac;
    private boolean connectRequested = false;
    private boolean reconnectFlag = false;

    /**
     * Set by abortCommand so that a waiting icCardTransaction returns quietly instead of reporting
     * a timeout when its receive comes back empty; icCardTransaction clears it at start and after
     * use.
     */
    private boolean cancelPending;

    ResponseParser responseParser;

    /**
     * Connection object that carries every send, receive and exchange; it is shared with
     * ReceiveCallback through getInstance in the constructor.
     */
    private BluetoothConnection btConnection;

    /**
     * Turns Bluetooth on if needed, binds the connection with a ReceiveCallback and registers
     * discoveryReceiver for discovery, bond, scan-mode, adapter-state, ACL-disconnect and
     * discovery-finished broadcasts.
     */
    private BluetoothCommunicator(Context context,
                                  CommunicationListener communicationListener) {
        this.context = context;
        this.communicationListener = communicationListener;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The adapter is enabled and the thread sleeps 300 ms before the connection is obtained;
        // an interrupt only prints the stack trace and construction goes on.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            try {
                logger.info("强制打开蓝牙,休眠300ms等待蓝牙启动");
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        btConnection = BluetoothConnection
                .getInstance(this.context, new ReceiveCallback());
        IntentFilter filterFound = new IntentFilter(
                BluetoothDevice.ACTION_FOUND);
        filterFound.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filterFound.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);// 当搜索设备模式改变
        filterFound.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filterFound.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filterFound.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // discoveryReceiver is a field initializer, and those run before the constructor body, so
        // it is already non-null when registered here.
        this.context.registerReceiver(discoveryReceiver, filterFound);
        responseParser = new ResponseParser(null);
    }

    public CommunicationListener getListener() {
        return communicationListener;
    }

    /**
     * Synchronized so that two threads cannot build two instances; once an instance exists, the
     * context and listener passed in later are ignored and the first ones stay in use.
     */
    public static synchronized BluetoothCommunicator getInstance(
            Context context, CommunicationListener communicationListener) {
        if (instance == null) {
            instance = new BluetoothCommunicator(context, communicationListener);
        }
        return instance;
    }
    /**
     * Closes only the Bluetooth link; the receiver registration and the singleton stay in place,
     * unlike closeResource.
     */
    public void closeDevice(){
        logger.info("Bluetooth CloseDevice");
        btConnection.close();
    }
    /**
     * 关闭与终端的连接
     */
    public void closeResource() {
        // The receiver is nulled after unregistering, so a second call skips unregisterReceiver
        // instead of unregistering twice.
        logger.info("Bluetooth closeResource");
        if (discoveryReceiver != null) {
            context.unregisterReceiver(discoveryReceiver);
            logger.info("unregisterReceiver");
            discoveryReceiver = null;
        }
        // Releasing the connection and clearing instance means any later use must go through
        // getInstance again, which registers a fresh receiver.
        btConnection.release();
        instance = null;
    }

    /**
     * 中断与终端的连接
     */
    public void disconnect() {
        // Passes straight to the connection; the receiver and the singleton remain, so openDevice
        // can reconnect later.
        btConnection.disconnect();
    }

    /**
     * Synchronized on this object, like receiveData and exchangeData, so a send waits while
     * another thread is blocked inside one of them.
     */
    private synchronized void sendCommand(byte[] command) {
        logger.info("Bluetooth comm_sendcmd");
        btConnection.send(command);
    }

    /**
     * Wraps the received bytes with a two-byte big-endian length: a 300-byte result gives prefix
     * bytes 1 and 44 followed by the 300 bytes. A null from the connection stays null, and callers
     * treat that as a timeout.
     */
    private synchronized byte[] receiveData(long timeout) {
        logger.info("Bluetooth comm_sendcmd");
        byte[] result = btConnection.receive((int) timeout);
        byte[] response = null;
        if (result != null) {
            response = new byte[result.length + 2];
            response[0] = (byte) (result.length / 256);// length
            response[1] = (byte) (result.length % 256);
            System.arraycopy(result, 0, response, 2, result.length);
        }
        return response;
    }

    /**
     * Pauses 100 ms before every exchange and then sends and receives in one call; removing the
     * pause changes the spacing between consecutive commands. The result gets the same two-byte
     * length prefix as receiveData.
     */
    private synchronized byte[] exchangeData(byte[] command, long timeout) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        logger.info("------acme send:" + ByteHexUtil.byte2hex(command, 0, command.length));
        logger.info("Bluetooth exchangeData");
        byte[] result = btConnection.exchange(command, (int) timeout);
        byte[] response = null;
        if (result != null) {
            response = new byte[result.length + 2];
            response[0] = (byte) (result.length / 256);// length
            response[1] = (byte) (result.length % 256);
            System.arraycopy(result, 0, response, 2, result.length);
        }
        return response;
    }

    /**
     * Tries the terminal-info command first and returns its result when resultCode is 0. Otherwise
     * it falls back to the test command and reads status, a serial field and a seven-byte time
     * from that reply. A null reply runs handleTimeout, and a short or inconsistent reply is
     * turned into resultError.
     */
    public Response queryTerminalInfo() {
        Response response = new Response();
        response = getTerminalType();
        if (response.resultCode == 0) {
            return response;
        } else {
            byte[] command = CommandPacker.COMMAND_TEST_COMM;
            byte[] result = exchangeData(command, responseTimeout);
            if (result != null) {
                logger.info("recvdata data "
                        + ByteHexUtil.byte2hex(result, 0, result.length));
                byte[] response1 = result;
                // A non-zero result from Response.parse is returned as is, without touching the
                // header bytes.
                response = Response.parse(response1);
                if (response.resultCode != 0) {
                    return response;
                }
                try {
                    parseResponseHeader(response1, response);
                } catch (IndexOutOfBoundsException e) {
                    rejectMalformedResponse(response);
                } catch (NegativeArraySizeException e) {
                    rejectMalformedResponse(response);
                }
            } else {
                handleTimeout(response);
            }
        }
        return response;
    }

    /**
     * Shared by every parser call site: a frame too short for its own length fields throws
     * IndexOutOfBounds or NegativeArraySize, and this maps both to resultError.
     */
    private void rejectMalformedResponse(Response response) {
        response.resultCode = resultError;
        logger.warn("应答数据长度异常");
    }

    /**
     * Reads status from byte 5 and a 16-bit length from bytes 6 and 7, and treats everything but
     * the last 7 bytes of the parameters as the serial field. Example: a length of 15 gives
     * typeLen 8, the serial from bytes 8 to 15, and the time from bytes 16 to 22.
     */
    private void parseResponseHeader(byte[] response, Response response1) {
        // 终端状态
        response1.resultCode = response[5];
        // 参数长度
        int len = response[6] * 256 + response[7];
        // 终端型号
        int typeLen = len - 7;
        // A length below 7 makes typeLen negative, and the array allocation then throws
        // NegativeArraySizeException, which the caller catches.
        response1.terminalKsn = new byte[typeLen];
        System.arraycopy(response, 8, response1.terminalKsn, 0, typeLen);
        // BCDTime
        response1.bcdTime = new byte[7];
        System.arraycopy(response, typeLen + 8, response1.bcdTime, 0, 7);
    }

    /**
     * Uses exchangeData with a fixed 3000 ms timeout instead of responseTimeout. The payload is
     * only parsed further when Response.parse found one, and a null reply becomes a timeout.
     */
    public Response readResult() {
        Response response = new Response();
        byte[] command = CommandPacker.COMMAND_READ_RESULT;
        byte[] result = exchangeData(command, 3000);
        if (result != null) {
            logger.info("recvdata data "
                    + ByteHexUtil.byte2hex(result, 0, result.length));
            byte[] response1 = result;
            response = Response.parse(response1);
            logger.info("返回结果：" + (int) response.resultCode);
            if(response.payload != null) {
                response = Response.parseResult(response);
            }
        } else {
            handleTimeout(response);
        }
        return response;
    }

    /**
     * 获取终端类型信息
     *
     * @return
     */
    public Response getTerminalType() {
        // Sends the terminal-info command and reads the reply as two separate synchronized calls.
        // A reply with bytes 3 and 4 equal to 9 and 7 is marked with resultCode 10. Detailed
        // fields are parsed only when status byte 5 is 0, and any other reply leaves the default
        // Response.
        logger.info("getTerminalTypeRe");
        Response response = new Response();
        byte[] command = CommandPacker.COMMAND_QUERY_TERMINAL_INFO;

        sendCommand(command);
        byte[] receiveData = receiveData(responseTimeout);
        if (receiveData != null && receiveData.length > 4) {
            // Indexes count the two-byte prefix added by receiveData, so bytes 3 and 4 are the
            // second and third bytes sent by the terminal.
            if (receiveData[3] == 9 && receiveData[4] == 7) {
                response.resultCode = 10;
            } else {
                if (receiveData.length > 5 && receiveData[5] == 0) {
                    logger.info("receiveData: " + ByteHexUtil.byte2hex(receiveData, 0, receiveData.length));
                    try {
                        parseTerminalInfo(response, receiveData);
                    } catch (IndexOutOfBoundsException e) {
                        rejectMalformedResponse(response);
                    } catch (NegativeArraySizeException e) {
                        rejectMalformedResponse(response);
                    }
                } else {
                    logger.info("获取数据异常");
                }
            }
        } else {
            logger.info("获取数据异常");
        }

        return response;
    }

    /*
        * 解析获取的终端信息
        * */
    private void parseTerminalInfo(Response response, byte[] receiveData) {
        // 终端状态
        response.resultCode = receiveData[5];
        // 参数长度
        int len = receiveData[6] * 256 + receiveData[7];

        // 终端版本
        byte[] command_version = new byte[4];
        // Bytes 8 to 11 are kept as terminal flags, and the first of them is the terminal type;
        // optional fields start at offset 12.
        System.arraycopy(receiveData, 8, command_version, 0, 4);
        response.terminalFlags = command_version;
        response.terminalType = command_version[0];

        int offset = 12;
        // 回显内容
        char[] command_content = ByteHexUtil.toBinaryChars(command_version[2]);
        if (command_content[7] == '1') {
            // Each optional field is one length byte followed by that many bytes, and offset moves
            // by 1 plus the length. Example: at offset 12 a length of 10 fills bytes 13 to 22, and
            // the next field starts at 23.
            byte ln = receiveData[offset];
            // A length byte of 128 or more is negative as a Java byte, so the allocation throws
            // NegativeArraySizeException, which getTerminalType catches.
            response.terminalKsn = new byte[ln];
            System.arraycopy(receiveData, offset + 1, response.terminalKsn, 0, response.terminalKsn.length);
            offset += 1 + response.terminalKsn.length;
            logger.info("上送终端ksn: " + ByteHexUtil.byte2hex(response.terminalKsn, 0, response.terminalKsn.length));
        } else {
            logger.info("不上终端ksn");
        }

        // Bits that are clear leave their field null and do not move offset, so later fields shift
        // forward in the frame.
        if (command_content[6] == '1') {
            byte ln = receiveData[offset];
            response.terminalVersion = new byte[ln];
            System.arraycopy(receiveData, offset + 1, response.terminalVersion, 0, response.terminalVersion.length);
            offset += 1 + response.terminalVersion.length;
            logger.info("上送终端版本号: " + new String(response.terminalVersion));
        } else {
            logger.info("不上送终端版本号");
        }

        if (command_content[5] == '1') {
            byte ln = receiveData[offset];
            response.bluetoothName = new byte[ln];
            System.arraycopy(receiveData, offset + 1, response.bluetoothName, 0, response.bluetoothName.length);
            offset += 1 + response.bluetoothName.length;
            logger.info("上送蓝牙名称: " + new String(response.bluetoothName));
        } else {
            logger.info("不上送蓝牙名称");
        }
        if (command_content[4] == '1') {
            byte ln = receiveData[offset];
            response.bluetoothVersion = new byte[ln];
            System.arraycopy(receiveData, offset + 1, response.bluetoothVersion, 0, response.bluetoothVersion.length);
            offset += 1 + response.bluetoothVersion.length;
            logger.info("上送蓝牙版本号: " + new String(response.bluetoothVersion));
        } else {
            logger.info("不上送蓝牙版本号");
        }
        if (command_content[3] == '1') {
            byte ln = receiveData[offset];
            response.bluetoothMac = new byte[ln];
            System.arraycopy(receiveData, offset + 1, response.bluetoothMac, 0, response.bluetoothMac.length);
            offset += 1 + response.bluetoothMac.length;
            logger.info("上送蓝牙MAC地址: " + new String(response.bluetoothMac));
        } else {
            logger.info("不上送蓝牙MAC地址");
        }
        if (command_content[2] == '1') {
            byte ln = receiveData[offset];
            response.versionDate = new byte[ln];
            System.arraycopy(receiveData, offset + 1, response.versionDate, 0, response.versionDate.length);
            offset += 1 + response.versionDate.length;
            logger.info("上送版本日期: " + new String(response.versionDate));
        } else {
            logger.info("不上送版本日期");
        }
    }

    /**
     * IC卡交易
     */
    public Response icCardTransaction(byte func, byte[] cardType, byte[] field63Info,
                                      String amountCnyStr, byte[] field55Info, int gatewayModel,
                                      TransactionCallback callback) {
        // Sets up per-call state, packs and sends the IC card command, waits for an
        // acknowledgement, then loops on receives while the terminal reports progress. The final
        // frame is parsed into the returned Response. Timeouts, cancels and checksum problems each
        // get their own resultCode and listener callback.
        logger.info("IC卡交易命令");
        Response response = new Response();
        // Cleared first so that an abort left over from an earlier call does not turn this call's
        // timeout into a silent return.
        cancelPending = false;
        byte[] bytes = cardType;
        String mode = ByteHexUtil.toBinaryString(bytes[0]);
        char[] cA = mode.toCharArray();
        boolean[] ch = new boolean[8];
        // Fills ch so that ch[k] is true when character 7 - k of the binary text is '1'; ch[0]
        // therefore comes from the last character.
        for (int i = 7; i >= 0; i--) {
            if (cA[i] == '1') {
                ch[7 - i] = true;
            } else {
                ch[7 - i] = false;
            }
        }

        // With bit 0 clear, field 63 data is dropped from the command and an 8-byte trailing block
        // is expected in the track data; with it set, the block is 4 bytes.
        if (!ch[0]) {
            field63Info = null;
            pinBlockLength = 8;
        } else {
            pinBlockLength = 4;
        }
        byte[] command = packer.packIcCardTransaction(gatewayModel, func, cardType, field63Info, amountCnyStr,
                field55Info, callback);
        AckResult state = receiveAck(command);
        // Branch order: no response, user cancel, error (split on whether data came back), and
        // otherwise the acknowledgement was good and the card wait begins.
        if (state.status == statusNoResponse) {// 没有收到应答
            response.resultCode = resultNoResponse;
            logger.warn("没有收到应答信息");
        } else if (state.status == statusCancel) {
            response.resultCode = resultUserCancel;
            logger.warn("用户退出");
        } else if (state.status == statusError) {// 应答信息
            // readAck reports a missing acknowledgement as statusError with null data, so an empty
            // acknowledgement also lands in this branch.
            if (state.data == null) {
                response.resultCode = resultError;
                communicationListener
                        .onError(-1,
                                "应答信息校验和错误");
                logger.warn("应答信息校验和错误");
            } else {
                response = Response.parse(state.data);
                logger.info("应答信息错误，应答结果为" + ByteHexUtil.toHex(response.resultCode));
            }
        } else {
            communicationListener.onWaitingForCard();//提示卡

            byte[] receiveData;
            while (true) {
                // Each wait allows gatewayModel plus 3 seconds: a gatewayModel of 60 gives 63000
                // ms. A null result ends the loop; otherwise the new frame replaces response.
                receiveData = receiveData((gatewayModel + 3) * 1000);
                if(receiveData != null){
                    response = Response.parse(receiveData);
                }else {
                    break;
                }

                // Codes -124, -122, -127 and -120 are progress reports that keep the loop waiting
                // and each fire their own listener callback; any other code ends the loop with
                // that frame in response.
                if (response.resultCode == -124) {
                    communicationListener.onCardRead();
                } else if (response.resultCode == -122) {
                    logger.info("IC卡操作失败, 继续插卡");
                    communicationListener.onError(-2001, "IC卡操作失败, 继续插卡");
                } else if (response.resultCode == -127) {
                    logger.info("磁条卡操作失败, 继续插卡");
                    communicationListener.onError(-2001, "磁条卡操作失败, 继续刷卡");
                } else if (response.resultCode == -120) {
                    logger.info("提示用户输入密码");
                    communicationListener.onWaitingForPin();
                } else {
                    break;
                }
            }
            // If abortCommand set cancelPending, the call returns whatever response held without
            // onTimeout. That is either a fresh Response or the last progress frame.
            if (receiveData == null) {
                // 被撤销的命令不按超时处理
                if (cancelPending) {
                    cancelPending = false;
                    return response;
                }
                handleTimeout(response);
                return response;
            }
            // -121 is returned as it came; resultCode 1 also fires onTimeout before returning.
            if (response.resultCode == -121) {
                logger.info("IC卡操作失败");
                return response;
            } else if (response.resultCode == 1) {
                logger.info("用户刷卡超时");
                communicationListener.onTimeout();//超时回调
                return response;
            } else {
                // A final frame with bytes 3 and 4 equal to 9 and 7 is reported as resultCode 1,
                // without the onTimeout callback used just above.
                if (receiveData.length > 4 && receiveData[3] == 9 && receiveData[4] == 7) {// 用户刷卡超时
                    response.resultCode = 1;
                } else if (response.resultCode == 0) {
                    //响应信息正确
                    logger.info("cardbyte data: " + ByteHexUtil.byte2hex(receiveData, 0, receiveData.length));
                    CardData cardInfo;
                    try {
                        // The timeout argument passes gatewayModel, and a null protocol type makes
                        // parseCardResponse always split the trailing pinBlockLength block off the
                        // track hex.
                        cardInfo = parseCardResponse(receiveData, gatewayModel, null);
                    } catch (IndexOutOfBoundsException e) {
                        rejectMalformedResponse(response);
                        return response;
                    } catch (NegativeArraySizeException e) {
                        rejectMalformedResponse(response);
                        return response;
                    }
                    // Copies the parsed card fields into the response. Both trackCipher and
                    // trackData get the same track array, and cardNumber and cardNumberData get
                    // the same card-number array.
                    response.resultCode = cardInfo.getResultCode();
                    response.rawData = cardInfo.getRawData();
                    response.cardKsn = cardInfo.getKsn();

                    response.trackCipher = cardInfo.getTrackData();

                    response.trackData = cardInfo.getTrackData();
                    response.trackLengths = cardInfo.getTrackLengths();
                    response.random = cardInfo.getRandom();
                    response.cardNumber = cardInfo.getCardNumber();
                    response.cardNumberData = cardInfo.getCardNumber();
                    response.pan = cardInfo.getPan();// 卡号(PAN)
                    response.expiryDate = cardInfo.getExpiryDate();// 卡有效期
                    response.mac = cardInfo.getMac();
                    response.cardType = cardInfo.getCardType();// 卡类型
                    response.random = cardInfo.getRandom();
                    response.icSerialNumber = cardInfo.getSerialNumber(); // IC卡序列号
                    response.icField55 = cardInfo.getIcField55();
                }
            }
        }
        return response;
    }


    /**
     * 刷卡交易解析刷卡返回的数据
     */
    private CardData parseCardData(byte[] receiveData) {
        // Parses a successful card frame. Bytes 8 to 11 are flags, byte 12 picks one of two
        // layouts, byte 13 is the track length and the track follows from byte 14. After that
        // comes a chain of optional and length-prefixed fields whose presence depends on bits of
        // flags[0] and flags[3]. A non-zero status at byte 5 returns CardData with only the raw
        // data and result code set.
        CardData cardInfo = new CardData();
        cardInfo.setRawData(receiveData);
        byte ackResult = receiveData[5];// 卡状态(应答结果)
        cardInfo.setResultCode(ackResult);
        byte cardTradResp = receiveData[12];

        if (ackResult == 0) {
            // Layout code 1 carries extra fields between the random data and the MAC: field-55
            // data, plain track lengths, two-byte-length IC data and a card sequence. Other codes
            // go straight from a length-prefixed block to the MAC.
            if (cardTradResp == 1) {
                int dataLen = receiveData[6] * 256 + receiveData[7];
                byte[] bcdTime = { receiveData[8], receiveData[9],
                        receiveData[10], receiveData[11] };
                cardInfo.setFlags(bcdTime);
                // code
                cardInfo.setCode(receiveData[12]);
                // track leng
                byte trackLen = receiveData[13];// 磁道长度
                cardInfo.setTrackDataLength(trackLen);
                // track
                byte[] trackData = new byte[trackLen];
                System.arraycopy(receiveData, 14, trackData, 0, trackData.length);
                cardInfo.setCardNumber(trackData);
                // ch holds the bits of flags[0] and chMask the bits of flags[3], with index k
                // taken from character 7 - k of each binary string.
                char[] cA = ByteHexUtil.toBinaryString(bcdTime[0]).toCharArray();
                char[] cB = ByteHexUtil.toBinaryString(bcdTime[3]).toCharArray();
                boolean[] ch = new boolean[8];
                boolean[] chMask = new boolean[8];
                for (int i = 7; i >= 0; i--) {
                    if (cA[i] == '1') {
                        ch[7 - i] = true;
                    } else {
                        ch[7 - i] = false;
                    }
                    if (cB[i] == '1') {
                        chMask[7 - i] = true;
                    } else {
                        chMask[7 - i] = false;
                    }
                }

                // pos starts right after the track data: a track length of 40 puts pos at 54.
                // Every following field moves pos, so the order of the blocks below must match the
                // terminal's frame exactly.
                int pos = 13 + trackData.length + 1;
                // The expiry field is only present when chMask[1] is set. It is one length byte
                // plus data: a length of 4 at pos 54 fills bytes 55 to 58, and pos becomes 59.
                if (chMask[1]) {
                    byte[] maskData = null;
                    maskData = new byte[receiveData[pos]];// pos位置是掩码串长度
                    cardInfo.setExpiryDateLength(maskData.length);
                    System.arraycopy(receiveData, pos + 1, maskData, 0, maskData.length);
                    cardInfo.setExpiryDate(maskData);
                    pos = pos + maskData.length + 1;// 掩码的长度1byte + 掩码串长度
                }
                // ch[7] and ch[3] each add a fixed 3-byte length block; the KSN that follows is
                // always 4 bytes.
                if (ch[7]) {
                    // track len
                    byte[] trackEncryLen = new byte[3];
                    System.arraycopy(receiveData, pos, trackEncryLen, 0,
                            trackEncryLen.length);
                    cardInfo.setEncryptedTrackLengths(trackEncryLen);
                    pos = pos + 3;
                }
                if (ch[3]) {
                    logger.info("终端上送磁道的原始长度");
                    // track len
                    byte[] maskDataLen = new byte[3];
                    System.arraycopy(receiveData, pos, maskDataLen, 0,
                            maskDataLen.length);
                    cardInfo.setRawTrackLengths(maskDataLen);
                    pos = pos + 3;
                } else {
                    logger.info("终端不上送磁道的原始长度");
                }

                byte[] bcdBuf = new byte[4];
                System.arraycopy(receiveData, pos, bcdBuf, 0, bcdBuf.length);
                cardInfo.setKsn(bcdBuf);
                pos = pos + 4;

                // PAN is one length byte followed by that many bytes; the 8 random bytes after it
                // are present only when ch[5] is clear.
                byte twoInfo = receiveData[pos];
                cardInfo.setPanLength(twoInfo);
                pos = pos+1;
                byte[] panData = new byte[twoInfo];
                System.arraycopy(receiveData, pos, panData, 0, panData.length);
                cardInfo.setPan(panData);
                pos = pos + twoInfo;

                if (!ch[5]) {
                    byte[] randomData = new byte[8];
                    System.arraycopy(receiveData, pos, randomData, 0,
                            randomData.length);
                    cardInfo.setRandom(randomData);
                    pos = pos + randomData.length;
                }

                // This length-prefixed block is stored as IC field 55. The 3 bytes after it are
                // the plain track lengths that parseCardResponse prefers over the other lengths.
                byte threeInfoResponse = receiveData[pos];
                cardInfo.setIcField55Length(threeInfoResponse);
                pos = pos + 1;
                byte[] content = new byte[threeInfoResponse];
                System.arraycopy(receiveData, pos, content, 0, content.length);
                cardInfo.setIcField55(content);
                pos = pos + threeInfoResponse;

                byte[] len = new byte[3];
                System.arraycopy(receiveData, pos, len, 0, len.length);
                cardInfo.setPlainTrackLengths(len);
                pos = pos + 3;

                // IC55域数据长度
                int ic55Len1 = receiveData[pos] * 256;
                pos = pos + 1;
                int ic55Len2 = receiveData[pos];
                // The low byte is made unsigned before adding, so bytes 0x01 0x90 give 256 + 144 =
                // 400; the high byte is still signed.
                ic55Len2 = ic55Len2 < 0 ? (ic55Len2 + 256) : ic55Len2;
                int ic55Lenght = ic55Len1 + ic55Len2;
                cardInfo.setIcDataLength(ic55Lenght);
                pos = pos + 1;

                byte[] ic55Data = new byte[ic55Lenght];
                System.arraycopy(receiveData, pos, ic55Data, 0,
                        ic55Data.length);
                cardInfo.setIcData(ic55Data);
                pos = pos + ic55Data.length;

                // 卡序列号长度
                byte cardsequenceLen = receiveData[pos];
                cardInfo.setTrackLengthsSize(cardsequenceLen);
                pos = pos + 1;

                // 卡序列号
                byte[] cardsequence = new byte[cardsequenceLen];
                System.arraycopy(receiveData, pos, cardsequence, 0,
                        cardsequence.length);
                cardInfo.setTrackLengths(cardsequence);
                pos = pos + cardsequence.length;

                // The MAC is a fixed 8 bytes at the end, present only when ch[1] is set; nothing
                // after it is read.
                if (ch[1]) {
                    // MAC
                    byte[] macData = new byte[8];
                    System.arraycopy(receiveData, pos, macData, 0, macData.length);
                    cardInfo.setMac(macData);
                }
            } else {
                // Same header, track, expiry, length blocks, KSN, PAN and random data as the first
                // layout, but without field 55, plain lengths or IC data.
                int lenght = receiveData[6] * 256 + receiveData[7];
                byte[] bcdTime = { receiveData[8], receiveData[9],
                        receiveData[10], receiveData[11] };
                cardInfo.setFlags(bcdTime);
                // code
                cardInfo.setCode(receiveData[12]);
                // track leng
                byte trackLen = receiveData[13];
                cardInfo.setTrackDataLength(trackLen);
                // track
                byte[] trackData = new byte[trackLen];
                System.arraycopy(receiveData, 14, trackData, 0, trackData.length);
                cardInfo.setCardNumber(trackData);

                char[] cA = ByteHexUtil.toBinaryString(bcdTime[0]).toCharArray();
                char[] cB = ByteHexUtil.toBinaryString(bcdTime[3]).toCharArray();
                boolean[] ch = new boolean[8];
                boolean[] chMask = new boolean[8];
                for (int i = 7; i >= 0; i--) {
                    if (cA[i] == '1') {
                        ch[7 - i] = true;
                    } else {
                        ch[7 - i] = false;
                    }
                    if (cB[i] == '1') {
                        chMask[7 - i] = true;
                    } else {
                        chMask[7 - i] = false;
                    }
                }

                int pos = 13 + trackData.length + 1;
                if (chMask[1]) {
                    byte[] maskData = null;
                    maskData = new byte[receiveData[pos]];
                    cardInfo.setExpiryDateLength(maskData.length);
                    System.arraycopy(receiveData, pos + 1, maskData, 0,
                            maskData.length);
                    cardInfo.setExpiryDate(maskData);
                    pos = pos + maskData.length + 1;// 掩码的长度1byte + 掩码串长度
                }
                if (ch[7]) {
                    // track len
                    byte[] trackEncryLen = new byte[3];
                    System.arraycopy(receiveData, pos, trackEncryLen, 0,
                            trackEncryLen.length);
                    cardInfo.setEncryptedTrackLengths(trackEncryLen);
                    pos = pos + 3;
                }
                if (ch[3]) {
                    // track len
                    byte[] maskDataLen = new byte[3];
                    System.arraycopy(receiveData, pos, maskDataLen, 0,
                            maskDataLen.length);
                    cardInfo.setRawTrackLengths(maskDataLen);
                    pos = pos + 3;
                }
                byte[] bcdBuf = new byte[4];
                System.arraycopy(receiveData, pos, bcdBuf, 0, bcdBuf.length);
                cardInfo.setKsn(bcdBuf);
                pos = pos + 4;
                byte twoInfo = receiveData[pos];
                cardInfo.setPanLength(twoInfo);
                pos = pos+1;

                byte[] panData = new byte[twoInfo];
                System.arraycopy(receiveData, pos, panData, 0, panData.length);
                cardInfo.setPan(panData);
                pos = pos + twoInfo;

                if (!ch[5]) {
                    byte[] randomData = new byte[8];
                    System.arraycopy(receiveData, pos, randomData, 0,
                            randomData.length);
                    cardInfo.setRandom(randomData);
                    pos = pos + randomData.length;
                }

                // Here the length-prefixed block after the random data is the track-lengths block,
                // which is the source of the lengths logged later.
                byte threeInfoResponse = receiveData[pos];
                cardInfo.setTrackLengthsSize(threeInfoResponse);
                pos = pos + 1;
                byte[] content = new byte[threeInfoResponse];
                System.arraycopy(receiveData, pos, content, 0, content.length);
                cardInfo.setTrackLengths(content);
                pos = pos + threeInfoResponse;

                if (ch[1]) {
                    // MAC
                    byte[] macData = new byte[8];
                    System.arraycopy(receiveData, pos, macData, 0, macData.length);
                    cardInfo.setMac(macData);
                }
            }

            logger.info("ic卡返回数据解析完成");
        } else if (ackResult == -122) {
            logger.info("ic卡操作失败,ackResult:" + (int) ackResult);
        } else {
            logger.info("ic卡操作失败,ackResult:" + (int) ackResult);
        }
        return cardInfo;
    }

    /**
     * <p>设备刷卡后，收到数据包进行解析</p>
     * @param receiveData 收到的刷卡数据
     */
    private CardData parseCardResponse(byte[] receiveData, int timeout,ProtocolType protocolType) {
        // A zero status hands parsing to parseCardData. The code after that works on the resulting
        // CardData: it converts fields to hex or text for logging, splits the trailing block off
        // the track data using pinBlockLength, and in debug mode rebuilds the plain track.
        CardData cardInfo = new CardData();
        cardInfo.setRawData(receiveData);
        byte ackResult = receiveData[5];// 卡状态(应答结果)
        cardInfo.setResultCode(ackResult);
        boolean[] ch = new boolean[8];
        if (ackResult == 0) {
            cardInfo = parseCardData(receiveData);
            logger.info("刷卡数据解析完成，正返回显示到界面");
            if (cardInfo.getResultCode() != 0) {
                return cardInfo;
            }
        } else if (ackResult == 0) {
            logger.info("已刷卡，返回刷卡数据");
            int lenght = receiveData[6] * 256 + receiveData[7];// 参数长度
            byte[] bcdTime = { receiveData[8], receiveData[9],
                    receiveData[10], receiveData[11] };
            cardInfo.setFlags(bcdTime);
            // code
            cardInfo.setCode(receiveData[12]);
            // track leng
            byte trackLen = receiveData[13];
            cardInfo.setTrackDataLength(trackLen);
            // track
            byte[] trackData = new byte[trackLen];
            System.arraycopy(receiveData, 14, trackData, 0, trackData.length);
            cardInfo.setCardNumber(trackData);
            char[] cA = ByteHexUtil.toBinaryString(bcdTime[0]).toCharArray();
            for (int i = 7; i >= 0; i--) {
                if (cA[i] == '1') {
                    ch[7 - i] = true;
                } else {
                    ch[7 - i] = false;
                }
            }
            int pos = 13 + trackData.length + 1;
            if (ch[7]) {
                logger.info("终端上送磁道密文长度");
                // track len
                byte[] trackEncryLen = new byte[3];
                System.arraycopy(receiveData, pos, trackEncryLen, 0,
                        trackEncryLen.length);
                cardInfo.setEncryptedTrackLengths(trackEncryLen);
                pos = pos + 3;
            } else {
                logger.info("终端不上送磁道密文长度");
            }
            if (ch[3]) {
                logger.info("终端上送磁道的原始长度");
                // track len
                byte[] maskDataLen = new byte[3];
                System.arraycopy(receiveData, pos, maskDataLen, 0,
                        maskDataLen.length);
                cardInfo.setRawTrackLengths(maskDataLen);
                pos = pos + 3;
            } else {
                logger.info("终端不上送磁道的原始长度");
            }
            byte[] bcdBuf = new byte[4];
            System.arraycopy(receiveData, pos, bcdBuf, 0, bcdBuf.length);
            cardInfo.setKsn(bcdBuf);
            pos = pos + 4;
            byte twoInfo = receiveData[pos];
            cardInfo.setPanLength(twoInfo);
            pos = pos+1;

            byte[] panData = new byte[twoInfo];
            System.arraycopy(receiveData, pos, panData, 0, panData.length);
            cardInfo.setPan(panData);
            pos = pos + twoInfo;
            if (!ch[5]) {
                byte[] randomData = new byte[8];
                System.arraycopy(receiveData, pos, randomData, 0,
                        randomData.length);
                cardInfo.setRandom(randomData);
                pos = pos + randomData.length;
            }
            byte threeInfoResponse = receiveData[pos];
            cardInfo.setTrackLengthsSize(threeInfoResponse);
            pos = pos + 1;
            byte[] content = new byte[threeInfoResponse];
            System.arraycopy(receiveData, pos, content, 0, content.length);
            cardInfo.setTrackLengths(content);
            if (ch[1]) {
                // MAC
                byte[] macData = new byte[8];
                System.arraycopy(receiveData, pos + threeInfoResponse, macData, 0, macData.length);
                cardInfo.setMac(macData);
            }
        }
        byte[] ksnData = cardInfo.getKsn();
        String ksn = "";
        if (ksnData != null) {
            ksn = ByteHexUtil.byte2hex(ksnData, 0, ksnData.length);
        }
        String buf = "";
        byte[] bufData = cardInfo.getTrackData();
        if (bufData != null) {
            buf = ByteHexUtil.byte2hex(bufData, 0, bufData.length);
        }
        // Track lengths are taken from the track-lengths block first; plain track lengths replace
        // them when present and at least 3 bytes long.
        byte[] maskData = cardInfo.getTrackLengths();
        byte lenght1 = 0;
        int lenght2 = 0;
        byte lenght3 = 0;
        if(maskData != null) {
            if (maskData.length >= 3) {
                lenght1 = maskData[0];
                lenght2 = maskData[1];
                lenght3 = maskData[2];
            }
        }
        byte[] macData = cardInfo.getPlainTrackLengths();
        if(macData != null) {
            if (macData.length >= 3) {
                lenght1 = macData[0];
                lenght2 = macData[1];
                lenght3 = macData[2];
            }
        }
        String rand = "";
        byte[] randData = cardInfo.getRandom();
        if(randData != null){
            rand = ByteHexUtil.byte2hex(randData, 0,
                    randData.length);
        }
        String cardno = "";
        byte[] cardNumberData = cardInfo.getCardNumber();
        if(cardNumberData != null) {
            cardno = new String(cardNumberData);
        }
        String prn = "";
        byte[] prnData = cardInfo.getPan();
        if( prnData != null) {
            prn = ByteHexUtil.byte2hex(prnData, 0,
                    prnData.length);
        }

        String validDate = "";
        byte[] validDateData = cardInfo.getExpiryDate();
        if(validDateData != null) {
            validDate = new String(validDateData);
        }
        String macBytes = "";
        byte[] macBytesData = cardInfo.getMac();
        if(macBytesData != null) {
            macBytes = ByteHexUtil.byte2hex(macBytesData, 0, macBytesData.length);
        }
        byte cardType = cardInfo.getCardType();
        byte[] icDataSN = cardInfo.getSerialNumber();
        byte[] ic55Data = cardInfo.getIcField55();

        // Bit 0x10 of the first flag byte marks plain track data. When it is clear, the track hex
        // is split, and the card number is rebuilt from the remaining hex whatever the protocol
        // type.
        byte b = cardInfo.getFlags()[0];
        if (((byte) (b & 0x10)) != (byte) 0x10) {
            logger.info("磁道原始数据:" + buf);
            if (protocolType == null || protocolType == ProtocolType.PROTOCOL_32) {
                // Takes pinBlockLength * 2 hex characters from the end. With pinBlockLength 8 and
                // 48 hex characters, the last 16 become the serial number and the first 32 the
                // card number.
                rand = buf.substring(buf.length() - pinBlockLength * 2);
                cardInfo.setSerialNumber(ByteHexUtil.hexToBytes(rand));
                buf = buf.substring(0, buf.length() - pinBlockLength * 2);
            }

            cardInfo.setCardNumber(ByteHexUtil.hexToBytes(buf));
        }else{
        	logger.info("磁道明文");
        }

        logger.info("ksn:" + ksn);
        logger.info("磁道:" + buf);
        logger.info("1磁道长度:" + (int) lenght1);
        logger.info("2磁道长度:" + lenght2);
        logger.info("3磁道长度:" + (int) lenght3);
        logger.info("随机数:" + rand);
        logger.info("卡号:" + cardno);
        if (prn != null)
            logger.info("PAN:" + prn);
        logger.info("卡有效期:" + validDate);
        if (macBytes != null)
            logger.info("MAC:" + macBytes);
        logger.info("卡类型:" + (int) cardType);
        if (icDataSN != null) {
            logger.info("卡序列号:" + ByteHexUtil.byte2hex(icDataSN, 0, icDataSN.length));
        }
        if (ic55Data != null) {
            logger.info("IC卡55域数据:"
                    + ByteHexUtil.byte2hex(ic55Data, 0, ic55Data.length));
        }

        if (debugMode) {
            // Track 2 is the first trackLengths[1] * 2 hex characters of the track text, and track
            // 3 is the rest; only the first lenght2 and lenght3 characters of each form the plain
            // result.
            byte cardNo2Len = cardInfo.getTrackLengths()[1];
            String cardNo2 = buf.substring(0, cardInfo.getTrackLengths()[1] * 2);
            logger.info("2磁道密文长度:" + (int) cardNo2Len
                    + "2磁道明文长度:"+lenght2);
            logger.info("2磁道密文" + cardNo2);
            logger.info("2磁道明文" + cardNo2.substring(0,lenght2));
            byte cardNo3Len = cardInfo.getTrackLengths()[2];
            if (cardNo3Len > 0) {
                String cardNo3 = buf.substring(cardNo2Len * 2);
                logger.info("3磁道密文长度:"
                        + (int) cardNo3Len
                        + "3磁道明文长度:"+ (int) lenght3);
                logger.info("3磁道密文" + cardNo3);
                logger.info("3磁道明文" + cardNo3.substring(0,lenght3));
                cardInfo.setCardNumber(ByteHexUtil.hexToBytes(cardNo2.substring(0,
                        lenght2) + cardNo3.substring(0, lenght3)));
            } else {
                // An odd track-2 length gets the character '0' appended and the length raised by
                // one, so hexToBytes receives an even count: 37 becomes 38 characters, which is 19
                // bytes.
                if (lenght2 % 2 == 1) {
                    logger.info("2磁道为奇数补0");
                    lenght2 += 1;
                    cardNo2 += 0;
                }
                cardInfo.setCardNumber(ByteHexUtil.hexToBytes(cardNo2.substring(0,
                        lenght2)));
            }
            // Byte 0 stays 0, and bytes 1 and 2 take the plain track-2 and track-3 lengths,
            // truncated to bytes.
            byte[] lenData = new byte[3];
            lenData[1] = (byte) lenght2;
            lenData[2] = (byte) lenght3;
            cardInfo.setEncryptedTrackLengths(lenData);
        }
        return cardInfo;
    }

    /**
     * 刷卡/IC卡交易
     */
    public Response cardTransaction(int func, int cardMode, int encryptMode, int displayMode,
                                    byte[] flags, byte[] randomData, String amount, byte[] extraData,
                                    int timeout, TransactionCallback callback) {
        // Swipe-or-insert transaction. It reads two prompt texts from CardMessageConfig, picks a
        // packing method from a flag bit, sends the command and waits for the acknowledgement,
        // then loops while the terminal reports progress. A zero final result is parsed by
        // Response.parseCardResult.
        logger.info("IC卡交易命令");
        Response response = new Response();
        String readCardMsg = CardMessageConfig.getReadCardMsg(context);
        String inputCardMsg = CardMessageConfig.getInputCardMsg(context);
        logger.info("readCardMsg: " + readCardMsg);
        logger.info("inputCardMsg: " + inputCardMsg);
        logger.info("flag[2]: " + (flags[2] & 0xff));
        // The top bit of flags[2] selects the packer that includes both prompt texts: 0x85 shifted
        // right by 7 gives 1, while 0x7F gives 0.
        byte[] command;
        // flags[2] 最高位决定是否携带读卡/插卡提示信息
        if ((byte) ((flags[2] & 0xff) >> 7) == 1) {
            logger.info("Globex IC卡交易");
            command = packer.packCardTransactionWithMessages((byte) func, cardMode, encryptMode, displayMode,
                    flags, randomData, amount, extraData, callback, timeout, readCardMsg, inputCardMsg);
        } else {
            command = packer.packCardTransaction((byte) func, cardMode, encryptMode, displayMode,
                    flags, randomData, amount, extraData, callback, timeout);
        }
        AckResult state = receiveAck(command);
        if (state.status == statusNoResponse) {// 没有收到应答
            response.resultCode = resultNoResponse;
            logger.warn("没有收到应答信息");
        } else if (state.status == statusCancel) {
            response.resultCode = resultUserCancel;
            logger.warn("用户退出");
        } else if (state.status == statusError) {// 应答信息
            if (state.data == null) {
                response.resultCode = resultError;
                communicationListener.onError(-1, "应答信息校验和错误");
                logger.warn("应答信息校验和错误");
            } else {
                response = Response.parse(state.data);
                logger.info("应答信息错误，应答结果为" + ByteHexUtil.toHex(response.resultCode));
            }
        } else {
            communicationListener.onWaitingForCard();//提示卡
            // inputStatus is public static, so other code can see whether the terminal is busy (0)
            // or asking for a PIN (1) during the wait.
            inputStatus = 0;
            while (true) {
                // Waits timeout plus 3 seconds per frame. Unlike icCardTransaction, an empty
                // receive always reports a timeout, even after abortCommand.
                byte[] receiveData = receiveData((timeout + 3) * 1000);
                if (receiveData == null) {
                    handleTimeout(response);
                    return response;
                }
                response = Response.parse(receiveData);
                // Only -124, -122 and -120 continue the loop; -122 sends no listener callback
                // here, and any other code ends the wait.
                if (response.resultCode == -124) {
                    communicationListener.onCardRead();
                    inputStatus = 0;
                } else if (response.resultCode == -122) {
                    logger.info("IC卡操作失败, 继续插卡");
                    inputStatus = 0;
                } else if (response.resultCode == -120) {
                    logger.info("提示用户输入密码");
                    inputStatus = 1;
                    communicationListener.onWaitingForPin();
                } else {
                    break;
                }
            }
            if (response.resultCode == -121) {
                logger.info("IC卡操作失败");
                return response;
            }
            // Result 1 returns without calling onTimeout, unlike icCardTransaction.
            if (response.resultCode == 1) {
                logger.info("用户刷卡超时");
                return response;
            }
            if (response.resultCode == 0) {
                response = Response.parseCardResult(func, response.payload, response);
                if (debugMode) {
                    // Debug rebuild of the plain track: encrypted track 2 is the first
                    // trackLengths[1] * 2 hex characters, and the plain length trims it. Track 3,
                    // when present, is the remaining text, and an odd track-2 length is padded
                    // with the character '0'.
                    byte cardNo2Len = response.trackLengths[1];
                    int plain2Len = response.plainTrackLengths[1];
                    String track = ByteHexUtil.byte2hex(response.trackData, 0, response.trackData.length);
                    String cardNo2 = track.substring(0, cardNo2Len * 2);
                    logger.info("2磁道密文长度:" + (int) cardNo2Len
                            + "2磁道明文长度:" + plain2Len);
                    logger.info("2磁道密文" + cardNo2);
                    logger.info("2磁道明文" + cardNo2.substring(0, plain2Len));
                    byte cardNo3Len = response.trackLengths[2];
                    byte plain3Len = response.plainTrackLengths[2];
                    if (cardNo3Len > 0) {
                        String cardNo3 = track.substring(cardNo2Len * 2);
                        logger.info("3磁道密文长度:" + (int) cardNo3Len
                                + "3磁道明文长度:" + (int) plain3Len);
                        logger.info("3磁道密文" + cardNo3);
                        logger.info("3磁道明文" + cardNo3.substring(0, plain3Len));
                        response.trackData = ByteHexUtil.hexToBytes(cardNo2.substring(0,
                                plain2Len) + cardNo3.substring(0, plain3Len));
                    } else {
                        if (plain2Len % 2 == 1) {
                            logger.info("2磁道为奇数补0");
                            plain2Len += 1;
                            cardNo2 += 0;
                        }
                        response.trackData = ByteHexUtil.hexToBytes(cardNo2.substring(0, plain2Len));
                    }
                }
            }
            return response;
        }
        return response;
    }

    /**
     * Listener given to the connection in the constructor. Received data and send timeouts are
     * only logged. Every error message goes to onMessage, and only errorCode -2 is also raised
     * through onError.
     */
    private final class ReceiveCallback implements BluetoothReceiveListener {
        @Override
        public void onReceiveData(byte[] data) {
            logger.info("------acme Bluetooth onReceive :" + ByteHexUtil.byte2hex(data,0,data.length));
        }

        @Override
        public void onSendMessageTimeout() {
            logger.info("Bluetooth send timeout");
        }

        @Override
        public void onError(int errorCode, String message) {
            communicationListener.onMessage(message);
            logger.info(message);
            if (errorCode == -2) {
                communicationListener.onError(-2, message);
            }
        }
    }

    // 收到应答信息的状态
    private class AckResult {
        /**
         * Starts as statusError, so an AckResult that is never filled in reads as a failure.
         */
        int status = statusError;
        byte[] data;
    }

    // 发送命令并等待应答
    private AckResult receiveAck(byte[] command) {
        // The send must come before readAck, because the acknowledgement is read with its own
        // responseTimeout after the command goes out; the first AckResult is replaced by
        // readAck's.
        AckResult result = new AckResult();
        sendCommand(command);
        result = readAck();
        int state = result.status;
        return result;
    }

    /**
     * An acknowledgement counts as good only when Response.getAckCode returns -128. A null or any
     * other code is statusError, and the bytes are kept in data in both cases.
     */
    private AckResult readAck() {
        AckResult res = new AckResult();
        byte[] ack = receiveData(responseTimeout);
        res.data = ack;
        if (ack == null) {
            logger.warn("recv ack null");
            res.status = statusError;
        } else if (Response.getAckCode(ack) == -128) {
            logger.warn("recv ack ok");
            res.status = statusOk;
        } else {
            logger.warn("recv ack false");
            res.status = statusError;
        }
        return res;
    }

    /**
     * cancelPending is set before anything else, so a waiting icCardTransaction that sees an empty
     * receive returns quietly. The abort command is then sent, and its single reply is parsed; no
     * reply gives an empty Response.
     */
    public Response abortCommand() {
        cancelPending = true;
        // cancelPreviousCommand is not synchronized, so it runs even while another thread holds
        // this object's monitor inside receiveData; sendCommand just after it has to wait for that
        // monitor.
        cancelPreviousCommand();
        sendCommand(CommandPacker.COMMAND_ABORT);
        Response response = new Response();
        byte[] receiveData = receiveData(responseTimeout);
        if (receiveData != null) {
            response = Response.parse(receiveData);
        }
        return response;
    }

    /**
     * 撤销上次命令
     */
    public void cancelPreviousCommand() {
        // Any exception from the connection's cancel is swallowed, so the abort path continues to
        // send its abort command.
        try {
            logger.warn("撤销上次命令");
            btConnection.cancel(-2000L);
        } catch (Exception e) {
        }
    }

    /**
     * Writes ResponseParser.TAG_NORMAL as the result code and fires onTimeout; a null response
     * skips both.
     */
    private void handleTimeout(Response response) {
        if (response != null) {
            response.resultCode = ResponseParser.TAG_NORMAL;
            communicationListener.onTimeout();
            logger.info("返回结果" + ByteHexUtil.toHex(response.resultCode));
            logger.warn("命令处理超时");
        }
    }

    /**
     * Handles discovery and disconnect broadcasts. Found devices go to searchListener, and a link
     * drop goes to searchListener and, when it is the connected device, also to the communication
     * listener.
     */
    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {// 找到设备
                logger.info("ACTION_FOUND");
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices whose address is already in foundAddresses are skipped. Others are
                // reported only with a non-null name longer than 3 characters, a non-empty address
                // and a registered searchListener.
                if (foundAddresses.indexOf(device.getAddress()) == -1) {
                    logger.info("找到一个蓝牙设备  " + device.getName() + "--"
                            + device.getAddress());
                    if (device.getName() != null
                            && device.getAddress() != null
                            && device.getAddress().length() > 0
                            && device.getName().length() > 3) {
                        BluetoothDeviceInfo info = new BluetoothDeviceInfo();
                        if (searchListener != null) {
                            info.setDevice(device.getName(), device.getAddress());
                            searchListener.onDeviceFound(info);
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {// 搜索结束
                logger.info("ACTION_DISCOVERY_FINISHED");
                if (searchListener != null) {
                    searchListener.onSearchFinished();
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                logger.info("ACTION_ACL_DISCONNECTED");
                if (searchListener != null) {
                    searchListener.onDeviceDisconnected();
                }

                if (communicationListener != null) {
                    BluetoothDevice device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    logger.info("Nova 蓝牙设备  " + device.getName() + "--"
                            + device.getAddress());
                    logger.info("Nova currentMac: " + currentMac);
                    // Only a disconnect of the address stored by the last successful openDevice
                    // raises onError -200; other devices dropping their link are only logged.
                    if (currentMac != null
                            && device.getAddress().equals(
                            currentMac)) {
                        communicationListener.onError(-200, "蓝牙连接断开");
                    }
                }
            }
        }
    };

    /**
     * 获取蓝牙连接状态
     *
     * @return boolean
     */
    public boolean isConnected() {
        // Reports the connection's own state; it does not query the adapter.
        return btConnection.isConnected();
    }

    /**
     * 开启设备
     *
     * @return 0 连接成功，-1 连接失败
     */
    public int openDevice(String device) {
        // Turns Bluetooth on with a 200 ms wait and stops any running discovery before connecting.
        // It returns 0 and records currentMac only when connect succeeds; otherwise it returns -1
        // and leaves currentMac as before.
        logger.info("Bluetooth openDevice"+device);
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // Auto-reconnect follows reconnectFlag, which starts false.
        btConnection.setAutoReconnect(reconnectFlag);
        int liquid;
        if (btConnection.connect(device)) {
            currentMac = device;
            liquid = 0;
        } else {
            liquid = -1;
        }
        return liquid;
    }
    /**
     * 搜索蓝牙设备，搜索结果通过监听器回调
     */
    public void searchDevices(DeviceSearchListener deviceSearchListener) {
        // Stores the listener and empties foundAddresses before discovery starts, so results come
        // back through discoveryReceiver to this listener.
        logger.info("searchDevices");
        this.searchListener = deviceSearchListener;
        foundAddresses = new ArrayList<String>();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * 停止搜索
     */
    public void stopSearch() {
        // Cancelling discovery also leads to the discovery-finished broadcast, which
        // discoveryReceiver passes on to searchListener.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
    }
}
