/*
 * Drives a card payment screen that talks to an audio-jack card reader through a DeviceController:
 * it connects in onCreate and, on a button tap, either reads the terminal serial number for
 * binding or reads a card on a worker thread. A magnetic-stripe read fills paramMap directly,
 * while an inserted chip card starts an EMV transfer whose EmvListener.onRequestOnline fills the
 * same map and then continues the chip transaction with a second issuance. Worker threads never
 * touch views; they post numbered messages to uiHandler, which updates text and dialogs, and for
 * codes 5 and 6 opens the next screen and finishes this one. paramMap is the shared state carried
 * from the reading thread or EMV callbacks into message 6.
 */
package com.galriren.ry.pay.mobilepos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BoundMobilePos;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.BalanceQueryActivity;
import com.galriren.ry.pay.bank.SignUploadActivity;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.pay.posutils.TransferListener;
import com.galriren.ry.pay.service.DeviceController;
import com.galriren.ry.pay.service.DeviceControllerFactory;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.external.me11.ME11SwipResult;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Handles taps only on the get-serial button, and only in binding mode; for other order types
 * initViews gives that button its own listener.
 */
public class NewLandPayActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created once per activity, connected in onCreate and released in onDestroy; every read and
     * serial lookup goes through this instance.
     */
    private DeviceController deviceController = DeviceControllerFactory.create();

    private ImageView swipeHintImage;
    private Button csnButton;
    private TextView noticeText;
    private ProgressDialog progressDialog;

    /**
     * Order passed in the intent under "orderInfo"; message 6 attaches the card data to it and
     * forwards it to the next screen.
     */
    private OrderBean orderInfo;
    private String terminalModelNo; // 终端模块号
    /**
     * Builds the 14-digit timestamp that is cut to 12 digits and sent to the reader as 6 bytes in
     * swipeCard.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Keys written by the read paths and read by message 6: trmmodno, randomNum, encTrackData,
     * and, for chip cards only, ENCBATCH and ICNUMBER.
     */
    private Map paramMap = new HashMap();
    private boolean emvStarted = false;
    /**
     * Set when a chip card is detected, in epoch milliseconds.
     */
    private long icInsertTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_by_new_land_activity);
        // Must be set before any message 6 is handled, since that case calls methods on it without
        // a null check.
        orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
        initViews();
        connectDevice();
    }

    /**
     * Reads the order from the intent again and fails with an exception if it or its order type is
     * absent.
     */
    private void initViews() {
        Intent intent = getIntent();
        OrderBean orderBean = (OrderBean) intent.getSerializableExtra("orderInfo");
        String orderType = orderBean.getOrderType();

        swipeHintImage = (ImageView) findViewById(R.id.pbnla_im);
        csnButton = (Button) findViewById(R.id.pbnla_btn_get_csn);
        // The binding order type shows only the serial button and routes it through onClick; any
        // other type turns the same button into the card-read trigger.
        if (orderType.equals("绑定刷卡头")) {
            swipeHintImage.setVisibility(View.INVISIBLE);
            csnButton.setVisibility(View.VISIBLE);
            csnButton.setText("点击获取终端序列号");
            csnButton.setOnClickListener(this);
        } else {
            swipeHintImage.setVisibility(View.VISIBLE);
            csnButton.setText("点击刷卡");
            //监听事件
            findViewById(R.id.pbnla_btn_get_csn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    swipeCard();
                }
            });
        }
        noticeText = (TextView) findViewById(R.id.pbec_tv_notice);
    }

    // 设备连接
    private void connectDevice() {
        // Connection opens as soon as the screen is created, so the device is ready before the
        // first tap.
        initDevice(new AudioPortV100ConnParams());
    }

    // 刷卡方法
    private void swipeCard() {
        // Card reading blocks for up to the timeout, so it runs off the UI thread and reports back
        // only through uiHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 打开设备
                    openDevice();
                    showMessage("请刷卡或插卡...");//消息提示信息

                    // The formatted value is yyyyMMddHHmmss; substring(2) keeps 12 digits, and
                    // hexToBytes packs each digit pair into one byte, giving 6 bytes.
                    Date date = new Date(System.currentTimeMillis());
                    String SYSSQN = dateFormat.format(date);
                    // 读取刷卡信息，超时时间以毫秒为单位
                    ME11SwipResult swipResult = deviceController.readMe11(hexToBytes(SYSSQN.substring(2)), 30000L, TimeUnit.MILLISECONDS);
                    // A null result is treated as the read being cancelled or timing out; nothing
                    // is stored and no screen change happens.
                    if (swipResult == null) {
                        showMessage("刷卡撤销");
                    } else {
                        ModuleType moduleType[] = swipResult.getReadModels();
                        if(moduleType[0]!=null)
                        System.out.println("moduleType[0]..................."+moduleType[0]);
                        // Only the first reported module decides the branch; a result matching
                        // neither the swiper nor the IC card module falls through and leaves the
                        // screen unchanged.
                        if (moduleType[0] == ModuleType.COMMON_SWIPER) {   //磁条卡
                        	System.out.println("if 判断后    的moduleType[0]..................."+moduleType[0]);
                        	swipResult.getFirstTrackData();
                            byte[] tarckData = swipResult.getSecondTrackData();//二磁道
                            swipResult.getThirdTrackData();
                            byte[] randomData = swipResult.getExtInfo();	  //extInfo:加密时传递的随机数
                            byte[] dsnData = swipResult.getKsn();         //终端序列号
                            // Hex of the reader key serial is stored under trmmodno with spaces
                            // stripped, so a swipe reports the KSN while a chip insert reports the
                            // CSN.
                            paramMap.put("trmmodno", Dump.getHexDump(dsnData).replace(" ", "")); //终端序列号
                            paramMap.put("randomNum", Dump.getHexDump(randomData).replace(" ", ""));
                            // Clears chip-only keys left by an earlier chip read, because message
                            // 6 picks media type "01" only when ENCBATCH is absent.
                            paramMap.remove("ENCBATCH");
                            paramMap.remove("ICNUMBER");
                            // 二磁道上送格式：0|24|0|密文
                            paramMap.put("encTrackData", "0|24|0|" + Dump.getHexDump(tarckData).replace(" ", ""));
                            // Message 6 reads paramMap on the UI thread, so every key must be
                            // written before this send.
                            uiHandler.sendMessage(uiHandler.obtainMessage(6, "请稍后..."));
                        } else if (moduleType[0] == ModuleType.COMMON_ICCARD) { //芯片卡
                            // The chip path does not navigate here; navigation happens later when
                            // onRequestOnline calls storeCardData.
                            showMessage("检测到IC卡插入,请勿拔出...");
                            icInsertTime = System.currentTimeMillis();
                            DeviceInfo info = deviceController.getModuleInfo();
                            uiHandler.sendMessage(uiHandler.obtainMessage(2, "请稍后..."));
                            terminalModelNo = info.getCSN();
                            // For chip cards the module CSN is the terminal number sent with the
                            // payment.
                            paramMap.put("trmmodno", terminalModelNo);
                            // 入参：交易金额，emv回调
                            deviceController.startTransfer(new BigDecimal(((OrderBean) getIntent().getSerializableExtra("orderInfo")).getAmountSum()), new EmvListener());
                        }
                    }
                } catch (Exception e) {
                    // Any exception from opening, reading or starting the EMV transfer ends up
                    // here; the user sees a generic failure text and can tap again.
                    showMessage("刷卡失败！");
                }
            }
        }).start();
    }


    // 连接设备并监听连接断开事件
    private void initDevice(DeviceConnParams connParams) {
        // The driver name selects the reader model; the listener is how unexpected disconnects
        // reach the notice text.
        deviceController.connect(this, "com.newland.me.ME11Driver", connParams, new DeviceEventListener() {

            @Override
            public Handler getUIHandler() {
                return null;
            }

            @Override
            public void onEvent(DeviceEvent event, Handler handler) {
                //设备链接 
                onConnectionClosed((ConnectionCloseEvent) event, handler);
            }

            // A close can report success (closed on request) or failure (with an exception), and
            // each case gets its own message.
            public void onConnectionClosed(ConnectionCloseEvent connectionCloseEvent, Handler handler) {
                if (connectionCloseEvent.isSuccess()) {
                    showMessage("设备被客户主动断开！");
                }
                if (connectionCloseEvent.isFailed()) {
                    showMessage("设备链接异常断开！" + connectionCloseEvent.getException().getMessage());
                }
            }
        });
        // Runs right after connect returns, so the serial reported is whatever the controller
        // holds at that point.
        showMessage("驱动版本号：" + deviceController.getSerialNumber());
    }

    /**
     * Safe to call from any thread because it only posts message 1; the text also goes to standard
     * output.
     */
    private void showMessage(String msg) {
        uiHandler.sendMessage(uiHandler.obtainMessage(1, msg));
        System.out.println(msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pbnla_btn_get_csn:
                fetchTerminalNo();
                break;
            default:
                break;
        }
    }

    // 获取终端序列号
    private void fetchTerminalNo() {
        // Same threading rule as swipeCard: device calls here block, so only messages reach the
        // UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 打开设备
                    openDevice();
                    uiHandler.sendMessage(uiHandler.obtainMessage(2, "请稍后..."));
                    DeviceInfo info = deviceController.getModuleInfo();
                    uiHandler.sendMessage(uiHandler.obtainMessage(2, "请稍后..."));
                    // Stored in a field rather than the message because message 5 reads
                    // terminalModelNo when it builds the binding intent.
                    terminalModelNo = info.getCSN(); //获取CSN
                    // Opens the binding screen with the serial just read and finishes this
                    // activity.
                    uiHandler.sendMessage(uiHandler.obtainMessage(5, "绑定刷卡器"));
                } catch (Exception e) {
                    // On any failure, message 4 dismisses the dialog held in progressDialog and
                    // shows the error text instead of navigating.
                    uiHandler.sendMessage(uiHandler.obtainMessage(4, "异常操作，请检查您的操作！"));
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Created on the thread that builds the activity, so handleMessage runs on the main thread;
     * codes are 1 text, 2 show dialog, 3 dismiss, 4 dismiss with error, 5 bind, 6 pay.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = null;
            switch (msg.what) {
                case 1:
                    noticeText.setText((String) msg.obj);
                    break;
                case 2:
                    // Each code 2 creates a new dialog and overwrites the field, so codes 3 to 5
                    // dismiss only the latest one.
                    progressDialog = new ProgressDialog(NewLandPayActivity.this);
                    progressDialog.setMessage("请稍后...");
                    progressDialog.show();
                    break;
                case 3:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    break;
                case 4:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    noticeText.setText((String) msg.obj);
                    break;
                case 5:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // POSTYPE "06" matches the trade type set on card payments in case 6.
                    intent = new Intent(NewLandPayActivity.this, BoundMobilePos.class);
                    intent.putExtra("TRMMODNO", terminalModelNo);
                    intent.putExtra("POSTYPE", "06");
                    startActivity(intent);
                    NewLandPayActivity.this.finish();
                    break;
                case 6: //刷卡判卡
                    intent = new Intent();
                    EmvCardInfo emvInfo = new EmvCardInfo();
                    emvInfo.setCardNo("");
                    emvInfo.setDcData("");
                    // A missing key yields whatever StringUtil.asString returns for null; fields
                    // not read from the device are sent as empty strings.
                    emvInfo.setEncBatch(StringUtil.asString(paramMap.get("ENCBATCH")));
                    emvInfo.setEncTrackRandom(StringUtil.asString(paramMap.get("randomNum")));
                    emvInfo.setAmount("");
                    emvInfo.setIcNumber(StringUtil.asString(paramMap.get("ICNUMBER")));
                    // ENCBATCH is written only by onRequestOnline, so its presence marks a chip
                    // insert ("02") and its absence a swipe ("01").
                    if (paramMap.get("ENCBATCH") == null) {
                        emvInfo.setMediaType("01");// 刷卡
                    } else {
                        emvInfo.setMediaType("02");//插卡
                    }
                    emvInfo.setPayPwd("");
                    emvInfo.setPeriod("");
                    emvInfo.setTrack(StringUtil.asString(paramMap.get("encTrackData")));
                    emvInfo.setTratyp("06");
                    emvInfo.setTrmmodno(StringUtil.asString(paramMap.get("trmmodno")));
                    orderInfo.setEmvCardInfo(emvInfo);
                    // A balance query goes to BalanceQueryActivity; every other order type,
                    // including payments, goes to the signature upload screen.
                    if (orderInfo.getOrderType().equals("账户余额查询")) {
                        intent.setClass(NewLandPayActivity.this, BalanceQueryActivity.class);
                    } else {
                        intent.setClass(NewLandPayActivity.this, SignUploadActivity.class);
                    }
                    intent.putExtra("orderInfo", orderInfo);
                    startActivity(intent);
                    NewLandPayActivity.this.finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posts progress text and rethrows any device error as a RuntimeException, so callers' catch
     * blocks report the failure.
     */
    public void openDevice() {
        uiHandler.sendMessage(uiHandler.obtainMessage(1, "设备连接中..."));
        try {
            deviceController.powerOff();
            uiHandler.sendMessage(uiHandler.obtainMessage(1, "设备连接成功，请稍候"));
        } catch (Exception e) {
            // Cancels the pending device operation before rethrowing, so the next attempt does not
            // start against an operation still in progress.
            deviceController.cancel();
            e.printStackTrace();
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels first so a running read or EMV flow stops before the connection is dropped.
        if (deviceController != null) {
            deviceController.cancel();//取消交易
            deviceController.disconnect(); //断开设备
        }
        super.onDestroy();
    }

    /**
     * emv回调
     */
    private class EmvListener implements TransferListener {

        @Override
        public void onEmvFinished(boolean success, EmvTransInfo emvTransInfo)
                throws Exception {
            // Only reports the card number; the payment screen is opened from onRequestOnline, not
            // here.
            uiHandler.sendMessage(uiHandler.obtainMessage(1, "卡号：" + emvTransInfo.getCardNo()));
        }

        @Override
        public void onFallback(EmvTransInfo emvTransInfo) throws Exception {
            System.out.println("交易降级");
            showMessage("交易降级");
            resetPayment();
        }

        @Override
        public void onError(EmvTransController emvTransController, Exception e) {
            System.out.println("emv交易失败");
            uiHandler.sendMessage(uiHandler.obtainMessage(1, "交易失败"));
        }

        // 请求联机交易
        @Override
        public void onRequestOnline(EmvTransController emvController,
                                    EmvTransInfo emvData) throws Exception {
            uiHandler.sendMessage(uiHandler.obtainMessage(1, "卡号：" + emvData.getCardNo()));//向界面传入 卡号
            // Tag values the kernel packs into a TLV package for the online request; the list
            // order is the order passed to setExternalInfoPackage.
            List<Integer> idList = new ArrayList<Integer>();
            idList.add(0x9F26);
            idList.add(0x9F27);
            idList.add(0x9F10);
            idList.add(0x9F37);
            idList.add(0x9F36);
            idList.add(0x95);
            idList.add(0x9A);
            idList.add(0x9C);
            idList.add(0x9F02);
            idList.add(0x5F2A);
            idList.add(0x82);
            idList.add(0x9F1A);
            idList.add(0x9F03);
            idList.add(0x9F33);
            idList.add(0x9F34);
            idList.add(0x9F35);
            idList.add(0x9F1E);
            idList.add(0x84);
            idList.add(0x9F09);
            idList.add(0x9F41);
            idList.add(0x9F63);

            // 设置外部打包信息
            TLVPackage tlvKey = emvData.setExternalInfoPackage(idList);
            // The packed TLV bytes travel as a hex string under ENCBATCH, which also marks this
            // read as a chip insert for message 6.
            paramMap.put("ENCBATCH", "" + ISOUtils.hexString(tlvKey.pack()));

            System.out.println("开启联机交易");

            // Prefixes the card sequence number with "00" before it is stored as the IC number.
            paramMap.put("ICNUMBER", "00" + emvData.getCardSequenceNumber());
            // Only a present track-2 equivalent reaches storeCardData, and only that call posts
            // message 6, so without it the chip flow shows the message but never navigates.
            if (emvData.getTrack_2_eqv_data() != null) {
                storeCardData(emvData.getTrack_2_eqv_data());
                System.out.println("二磁等效信息........" + Dump.getHexDump(emvData.getTrack_2_eqv_data()));
            } else {
                showMessage(">>>>二磁等效信息:"
                        + (emvData.getTrack_2_eqv_data() == null ? "无返回" : Dump.getHexDump(emvData.getTrack_2_eqv_data())));
                System.out.println("二磁等效信息........" + Dump.getHexDump(emvData.getTrack_2_eqv_data()));
            }
            // 第二次授权申请
            SecondIssuanceRequest request = new SecondIssuanceRequest();
            // Response code "00" is set locally, with no host round trip in this method, before
            // the kernel is told to continue.
            request.setAuthorisationResponseCode("00");// 设置授权响应码

            emvController.secondIssuance(request);
        }

        //请求输入PIN密码,对卡片进行验证
        @Override
        public void onRequestPinEntry(EmvTransController emvTransController,
                                      EmvTransInfo emvTransInfo) throws Exception {
            // PIN entry, application selection and confirmation are all treated as unexpected for
            // this reader; each one shows a message and cancels the EMV transaction.
            System.out.println("错误的事件返回，不可能要求密码输入");
            showMessage("错误的事件返回，不可能要求密码输入！");
            emvTransController.cancelEmv();    //用户取消emv交易
        }

        @Override
        public void onRequestSelectApplication(
                EmvTransController emvTransController, EmvTransInfo emvTransInfo)
                throws Exception {
            System.out.println("错误的事件返回，不可能要求应用选择！");
            showMessage("错误的事件返回，不可能要求应用选择！");
            emvTransController.cancelEmv();    //用户取消emv交易
        }

        @Override
        public void onRequestTransferConfirm(
                EmvTransController emvTransController, EmvTransInfo emvTransInfo)
                throws Exception {
            showMessage("错误的事件返回，不可能要求交易确认！");
            emvTransController.cancelEmv();    //用户取消emv交易
        }

        @Override
        public void onCancelled() {
            showMessage("用户撤销刷卡操作！");
            resetPayment();
        }

        @Override
        public void onCardSwiped(SwipResult swipResult,
                                 BigDecimal encryptFlag, int pinInputed) {
        }

    }

    private void resetPayment() {
    }

    /**
     * 16进制字符串转换为byte[]
     */
    public static byte[] hexToBytes(String hex) {
        // Null input, an odd length or any non-hex character returns null rather than a partial
        // array.
        if (hex == null) {
            return null;
        }

        if (hex.length() % 2 != 0) {
            return null;
        }

        // Two hex characters make one byte, so a 12-character input gives 6 bytes.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length() / 2; i++) {
            char s1 = hex.charAt(i * 2);
            char s2 = hex.charAt(i * 2 + 1);
            byte bs1 = hexCharToByte(s1);
            byte bs2 = hexCharToByte(s2);

            if (bs1 < 0 || bs2 < 0) {
                return null;
            }
            // High nibble shifted up, low nibble added: "1A" gives (1 << 4) + 10 = 26, that is
            // 0x1A.
            bytes[i] = (byte) ((bs1 << 4) + bs2);
        }

        return bytes;
    }

    /**
     * 将16进制字符转换为对应的数值，非16进制字符返回-1
     */
    public static byte hexCharToByte(char deviceString) {
        // Both letter cases are accepted: 'b' and 'B' each return 11; any other character returns
        // -1, which hexToBytes rejects.
        if (deviceString >= '0' && deviceString <= '9') {
            return (byte) (deviceString - '0');
        } else if (deviceString >= 'a' && deviceString <= 'f') {
            return (byte) (deviceString - 'a' + 10);
        } else if (deviceString >= 'A' && deviceString <= 'F') {
            return (byte) (deviceString - 'A' + 10);
        } else {
            return (byte) -1;
        }
    }

    // 前24字节为加密磁道数据(0|24|0|HEX)，其后8字节为随机数
    private void storeCardData(byte[] smart_card_data) {
        // Data shorter than 32 bytes is ignored entirely: no keys are written and no message 6 is
        // sent.
        if (smart_card_data.length >= 24 + 8) {
            byte[] trackData = new byte[24];
            for (int i = 0; i < trackData.length; i++) {
                trackData[i] = smart_card_data[i];
            }
            paramMap.put("encTrackData", "0|24|0|" + Dump.getHexDump(trackData).replace(" ", ""));
            //获取随机数 8个字节
            byte[] randomData = new byte[8];
            for (int i = 0; i < randomData.length; i++) {
                randomData[i] = smart_card_data[i + 24];
            }
            paramMap.put("randomNum", Dump.getHexDump(randomData).replace(" ", ""));
            // Posted after both keys are written, so message 6 sees the chip's track and random
            // data together with ENCBATCH and ICNUMBER from onRequestOnline.
            uiHandler.sendMessage(uiHandler.obtainMessage(6, "芯片卡刷卡"));
        }
    }

}
