/*
 * Drives one card payment, or the binding of a terminal, through an audio-jack card reader.
 * onCreate registers a headset-plug receiver, loads the order passed in the intent and connects
 * over the audio port. When the reader is plugged in, the receiver starts a background thread: for
 * a binding order it reads the device serial, otherwise it waits for a swipe or chip read. Card
 * data from a swipe, or from the EMV callbacks of a chip card, is collected into the shared
 * paymentData object. Worker threads and callbacks touch views only through the handler, whose
 * message codes decide the next screen.
 */
package com.galriren.ry.pay.mobilepos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BoundMobilePos;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.UploadSignActivity;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.pay.posutils.TransferListener;
import com.galriren.ry.pay.service.DeviceController;
import com.galriren.ry.pay.service.DeviceControllerFactory;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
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
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Pos06Activity extends BaseActivity {

    /**
     * Log tag used by the failure and success log lines below.
     */
    private final String TAG = "Pos06Activity";

    /**
     * Created when the activity is built, so every thread and callback below shares this one
     * controller until onDestroy cancels and disconnects it.
     */
    private DeviceController deviceController = DeviceControllerFactory.create(); //设备控制类
    private TextView backButton;// 返回文本
    private TextView titleText;// 标题文本
    private TextView posNameText;// 终端名称文本
    private TextView amountText;// 金额文本
    private TextView messageText;// 消息显示文本
    private TextView statusIcon;// 状态图标
    private TextView clearMethodText;// 清帐方式
    /**
     * Read from the "orderInfo" intent extra; its order type picks both the screen layout and
     * which background task starts when the reader is plugged in.
     */
    private OrderBean orderInfo;//前面获取已经完善的数据
    private HeadsetReceiver headsetReceiver; //耳机广播

    /**
     * Filled field by field by the swipe branch, the chip callbacks or the binding thread, then
     * read by handler codes 3 and 5 to build the next screen's extras.
     */
    private EmvCardInfo paymentData;// EMV卡支付信息
    /**
     * Used only to stamp the current time that is sent to the reader as its read parameter.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pos_activity);

        // Registered before the order is loaded and the connection starts; it is unregistered in
        // onDestroy, so the pair must stay balanced.
        headsetReceiver = new HeadsetReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);

        loadOrderInfo();
        initViews();
        connectDevice(new AudioPortV100ConnParams());
    }

    /**
     * Must run before initViews, which reads orderInfo's type, date code and amount.
     */
    private void loadOrderInfo() {
        orderInfo = (OrderBean)getIntent().getSerializableExtra("orderInfo");
        // Starts an empty record for each activity instance, so nothing carries over from an
        // earlier payment.
        paymentData = new EmvCardInfo();
    }

    //首页获取页面控件，对控件赋值
    private void initViews() {

        backButton = (TextView) findViewById(R.id.pa_tv_back);
        titleText = (TextView) findViewById(R.id.pa_tv_title);
        posNameText = (TextView) findViewById(R.id.pa_tv_pos_name);
        amountText = (TextView) findViewById(R.id.pa_tv_amount);
        messageText = (TextView) findViewById(R.id.pa_tv_message);
        statusIcon = (TextView) findViewById(R.id.pa_iv);
        clearMethodText = (TextView) findViewById(R.id.pa_tv_clear_method);

        View moneyRow =  findViewById(R.id.pa_view_money);
        View clearRow =  findViewById(R.id.pa_view_clear_form);

        // A binding order hides the amount and clearing rows because no payment is made; a top-up
        // fills them in. Any other order type leaves the layout as it is and sets no back-button
        // listener.
        if("绑定刷卡器".equals(orderInfo.getOrderType())){
            moneyRow.setVisibility(View.GONE);
            clearRow.setVisibility(View.GONE);

        }else if("账户充值".equals(orderInfo.getOrderType())){
            titleText.setText("");
            posNameText.setText("新大陆音频刷卡器");
            // The order-date field holds a clearing code: 01 next day, 02 same day, 04 account
            // top-up, 06 promotion top-up; any other value leaves the text unchanged.
            if("01".equals(orderInfo.getOrderDate())){
                clearMethodText.setText("隔日到账");
            }else if("02".equals(orderInfo.getOrderDate())){
                clearMethodText.setText("当日到账");
            }else if("04".equals(orderInfo.getOrderDate())){
                clearMethodText.setText("账户充值");
            }else if("06".equals(orderInfo.getOrderDate())){
                clearMethodText.setText("活动充值");
            }
            amountText.setText(StringUtil.format(orderInfo.getAmountSum()));
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        }

    }

    //连接设备
    private void connectDevice(DeviceConnParams connParams) {
        // Opens the link with the ME11 driver class named here; close events are forwarded to
        // onConnectionClosed, which reports them through the activity handler.
        deviceController.connect(this, "com.newland.me.ME11Driver", connParams, new DeviceEventListener<ConnectionCloseEvent>() {

            @Override
            public void onEvent(ConnectionCloseEvent connectionCloseEvent, Handler handler) {
                onConnectionClosed(connectionCloseEvent, handler);
            }

            public void onConnectionClosed(ConnectionCloseEvent connectionCloseEvent, Handler handler) {
                // A successful close means the device was disconnected on purpose; a failed close
                // means it dropped unexpectedly. Both only update the message text.
                if (connectionCloseEvent.isSuccess()) {
                    Pos06Activity.this.handler.sendMessage(Pos06Activity.this.handler.obtainMessage(1, "设备被主动断开！"));
                }
                if (connectionCloseEvent.isFailed()) {
                    Pos06Activity.this.handler.sendMessage(Pos06Activity.this.handler.obtainMessage(1, "设备异常断开！"));
                }
            }

            @Override
            public Handler getUIHandler() {
                return null;
            }
        });
    }

    /**
     * Runs on the worker threads before each read. It posts a connecting message, calls powerOff
     * on the controller and reports success unless that call throws; a throw is posted and logged
     * but not passed on, so the caller carries on.
     */
    private void openDevice() {
        handler.sendMessage(handler.obtainMessage(1, "连接设备，请稍后..."));
        try {
            deviceController.powerOff();
            handler.sendMessage(handler.obtainMessage(1, "设备连接成功"));
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(1, "连接失败"));
            Log.i(TAG, "连接失败");
            e.printStackTrace();
        }
    }

    /**
     * Built on the main thread along with the activity, so messages from the worker threads and
     * EMV callbacks run on the UI thread. Codes: 1 shows text, 2 prompts for a card, 3 hands the
     * finished payment on, 4 shows an error, 5 opens the binding screen.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    messageText.setText(msg.obj.toString());
                    break;
                case 2:
                    messageText.setText("请刷卡或插卡");
                    statusIcon.setBackgroundResource(R.drawable.conn);
                    break;
                case 3:
                    // Reached from the swipe branch or from onRequestOnline after paymentData is
                    // complete; the reader is disconnected before the activity finishes.
                    messageText.setText("交易成功请稍后");
                    Log.i(TAG, paymentData.toString());

                    deviceController.disconnect();
                    Intent intent = new Intent(Pos06Activity.this, UploadSignActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("tratyp", paymentData.getTratyp());
                    // The amount comes from the order, while the card fields come from
                    // paymentData; keys left empty are still sent, so the upload screen finds
                    // every key present.
                    bundle.putString("TXAMT", orderInfo.getAmountSum());
                    bundle.putString("trmmodno", paymentData.getTrmmodno());
                    bundle.putString("PERIOD", "");
                    bundle.putString("PAY_TYPE", paymentData.getMediaType());
                    bundle.putString("ENCBATCH", paymentData.getEncBatch());
                    bundle.putString("PAYPWD", "");
                    bundle.putString("cardNo", "");
                    bundle.putString("randomNum", paymentData.getEncTrackRandom());
                    bundle.putString("encTrackData", paymentData.getTrack());
                    bundle.putString("RATE_TYPE", orderInfo.getRemark());

                    bundle.putString("DCdata", "");
                    bundle.putString("ICnumber", paymentData.getIcNumber());
                    intent.putExtra("CardPayData", bundle);
                    // The order's clearing code goes along so the upload screen knows the
                    // settlement type.
                    intent.putExtra("value",orderInfo.getOrderDate());
                    startActivity(intent);
                    finish();
                    break;
                case 4:
                    messageText.setText(msg.obj.toString());
                    statusIcon.setBackgroundResource(R.drawable.conn_error);
                    break;
                case 5:
                    messageText.setText(msg.obj.toString());

                    // Unlike code 3, this does not finish the activity, so returning from the
                    // binding screen lands back here.
                    Intent intent5 = new Intent(Pos06Activity.this, BoundMobilePos.class);
                    intent5.putExtra("TRMMODNO", paymentData.getTrmmodno());
                    intent5.putExtra("POSTYPE", "06");

                    startActivity(intent5);
                    break;
            }
        }
    };


    /**
     * Each call starts a new thread, and the retry paths below call it again from their own
     * thread, so every failed read is followed by a fresh attempt two seconds later.
     */
    private void startSwipeRead() {

        //读取磁道数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    openDevice();
                    handler.sendMessage(handler.obtainMessage(2));

                    // Format yyyyMMddHHmmss gives 14 digits; dropping the century leaves 12, which
                    // hexStringToBytes packs two digits per byte, so the digits "15" become byte
                    // 0x15 and the whole stamp becomes 6 bytes.
                    Date date = new Date (System.currentTimeMillis());
                    String dateStr = dateFormat.format(date);
                    // Waits up to 30 seconds for a swipe or chip insertion.
                    ME11SwipResult swipResult = deviceController.readMe11(Pos06Activity.hexStringToBytes(dateStr.substring(2)), 30000L,
                            TimeUnit.MILLISECONDS);

                    ModuleType[] moduleTypes = swipResult.getReadModels();
                    // Only the first reported module type decides the path; any other type ends
                    // the thread without posting a message.
                    if (ModuleType.COMMON_SWIPER == moduleTypes[0]) {

                        swipResult.getFirstTrackData();
                        byte[] secondTrackData = swipResult.getSecondTrackData();
                        swipResult.getThirdTrackData();

                        byte[] extInfo = swipResult.getExtInfo();

                        byte[] ksn = swipResult.getKsn();

                        // Media type 01 marks a magnetic swipe, while 02 is set for chip cards in
                        // onRequestOnline; the reader's KSN becomes the terminal number.
                        paymentData.setMediaType("01");
                        paymentData.setTrmmodno(Dump.getHexDump(ksn).replace(" ", ""));
                        paymentData.setEncTrackRandom(Dump.getHexDump(extInfo).replace(" ", ""));
                        // The "0|24|0|" prefix matches the one storeTrackData writes, so both card
                        // paths fill the track field in the same form.
                        paymentData.setTrack("0|24|0|" + Dump.getHexDump(secondTrackData).replace(" ", ""));
                        paymentData.setTratyp("06");

                        handler.sendMessage(handler.obtainMessage(3));

                    } else if (ModuleType.COMMON_ICCARD == moduleTypes[0]) {
                        // For chip cards the terminal number is the module's CSN, and the result
                        // reaches handler code 3 later through TransferCallback.onRequestOnline
                        // instead of directly from this thread.
                        handler.sendMessage(handler.obtainMessage(1, "IC卡交易，请勿拔出卡片"));

                        DeviceInfo info = deviceController.getModuleInfo();
                        paymentData.setTrmmodno(info.getCSN());
                        paymentData.setTratyp("06");

                        deviceController.startTransfer(
                                new BigDecimal(getIntent().getStringExtra("TXAMT")), new TransferCallback());
                    }
                } catch (DeviceInvokeException e) {
                    // A device call failure shows a retry message, waits two seconds on this
                    // worker thread and starts a new read.
                    try {
                        handler.sendMessage(handler.obtainMessage(1, "刷卡失败，请重新刷卡"));
                        Thread.sleep(2000);
                        startSwipeRead();
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                } catch (DeviceOutofLineException e) {
                    handler.sendMessage(handler.obtainMessage(4, "连接失败，请检查设备"));
                    e.printStackTrace();
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(4, "未知错误，请联系我们"));
                }

            }
        }).start();
    }

    //获取设备基本信息
    private void readDeviceInfo() {
        //设备连接线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Used only for binding orders: the module's CSN is stored as the terminal
                    // number and code 5 carries it to the binding screen.
                    openDevice();
                    DeviceInfo info = deviceController.getModuleInfo();
                    paymentData.setTrmmodno(info.getCSN());
                    handler.sendMessage(handler.obtainMessage(5, "获取装置信息，请稍后"));
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(4, "连接失败，请检查设备"));
                }
            }
        }).start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters first so no plug event can start a new read while the controller is being
        // cancelled and disconnected.
        unregisterReceiver(headsetReceiver);
        if (deviceController != null) {
            deviceController.cancel();
            deviceController.disconnect();
        }
    }

    //16进制字符串 转 字节
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) {
            return null;
        } else {
            if (hexString.length() % 2 != 0) {
                return null;
            } else {
                byte[] d = new byte[hexString.length() / 2];
                for (int i = 0; i < hexString.length() / 2; ++i) {
                    char hc = hexString.charAt(2 * i);
                    char lc = hexString.charAt(2 * i + 1);
                    byte hb = hexCharToByte(hc);
                    byte lb = hexCharToByte(lc);
                    if (hb >= 0 && lb >= 0) {
                        d[i] = (byte) ((hb << 4) + lb);
                    } else {
                        return null;
                    }
                }
                return d;
            }
        }
    }

    //将16进制char 转成 字节
    public static byte hexCharToByte(char chr) {
        // Maps '0'-'9' to 0-9 and both 'a'-'f' and 'A'-'F' to 10-15, so 'c' gives 99 - 97 + 10 =
        // 12; anything else gives -1, which hexStringToBytes treats as invalid.
        return chr >= 48 && chr <= 57 ? (byte) (chr - 48) :
                (chr >= 97 && chr <= 102 ? (byte) (chr - 97 + 10) :
                        (chr >= 65 && chr <= 70 ? (byte) (chr - 65 + 10) : -1));
    }

    /**
     * Splits the chip card's track-2 equivalent data: the first 24 bytes become the track field
     * and the next 8 bytes the random value, each written as hex with spaces removed. Shorter data
     * leaves both fields unchanged.
     */
    private void storeTrackData(byte[] trackData) {
        if (trackData.length >= 24) {
            byte[] track = new byte[24];
            for (int idx = 0; idx < track.length; idx++) {
                track[idx] = trackData[idx];
            }
            paymentData.setTrack("0|24|0|" + Dump.getHexDump(track).replace(" ", ""));
            byte[] random = new byte[8];
            for (int idx = 0; idx < random.length; idx++) {
                random[idx] = trackData[idx + 24];
            }
            paymentData.setEncTrackRandom(Dump.getHexDump(random).replace(" ", ""));
        }
    }

    //检测时候插入了设备（耳机）
    class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The headset broadcast carries state 0 when unplugged and 1 when plugged; a broadcast
            // without the extra is ignored.
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    messageText.setText("未检测到设备，请插入设备");
                    statusIcon.setBackgroundResource(R.drawable.unconn);

                } else if (intent.getIntExtra("state", 0) == 1) {
                    messageText.setText("设备插入，请勿拔出");

                    // Plugging in starts either the device-info read or the card read, so the
                    // order type chosen earlier decides which one runs.
                    if("绑定刷卡器".equals(orderInfo.getOrderType())){

                        readDeviceInfo();

                    }else {

                        startSwipeRead();
                    }

                }
            }
        }
    }

    /**
     * EMV callbacks for a chip transaction started by startTransfer; only onRequestOnline finishes
     * a payment, while error, fallback and cancel only update the message or retry.
     */
    private class TransferCallback implements TransferListener {
        @Override
        public void onEmvFinished(boolean arg0, EmvTransInfo arg1) throws Exception {
            handler.sendMessage(handler.obtainMessage(1, "交易结束"));
        }

        @Override
        public void onError(EmvTransController emvTransController, Exception e) {
            // Like the read failure path, an EMV error waits two seconds and starts a fresh read.
            handler.sendMessage(handler.obtainMessage(1, "交易失败onError，请重试"));

            try {
                Thread.sleep(2000);
                startSwipeRead();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

        @Override
        public void onRequestOnline(EmvTransController controller, EmvTransInfo transInfo) throws Exception {
            // These EMV tags are packed into a TLV block that is sent on as ENCBATCH for online
            // authorisation.
            List<Integer> tags = new ArrayList<Integer>();

            tags.add(0x9F26);// 应用密文
            tags.add(0x9F27);// 密文信息数据
            tags.add(0x9F10);// 发卡行应用数据
            tags.add(0x9F37);// 不可预知数
            tags.add(0x9F36);// 应用交易计数器
            tags.add(0x0095);// 终端验证结果
            tags.add(0x009A);// 交易日期
            tags.add(0x009C);// 交易类型
            tags.add(0x9F02);// 授权金额
            tags.add(0x5F2A);// 交易货币代码
            tags.add(0x0082);// 应用交互特征
            tags.add(0x9F1A);// 终端国家代码
            tags.add(0x9F03);// 其他金额
            tags.add(0x9F33);// 终端性能
            tags.add(0x9F34);// 持卡人验证方法结果
            tags.add(0x9F35);// 终端类型
            tags.add(0x9F1E);// 接口设备序列号
            tags.add(0x0084);// 专用文件名称
            tags.add(0x9F09);// 应用版本号
            tags.add(0x9F41);// 交易序列计数器
            tags.add(0x9F63);// 卡产品标识信息



            //批次号和IC卡
            TLVPackage tlv = transInfo.setExternalInfoPackage(tags);
            paymentData.setEncBatch("" + ISOUtils.hexString(tlv.pack()));
            // The card sequence number gets a "00" prefix before being stored as the IC number.
            paymentData.setIcNumber("00" + transInfo.getCardSequenceNumber());
            paymentData.setMediaType("02");

            if (null != transInfo.getTrack_2_eqv_data()) {
                // Track data is optional here; when it is absent the track and random fields stay
                // empty for the chip path.
                storeTrackData(transInfo.getTrack_2_eqv_data());
            }

            // The second issuance is answered locally with response code 00, and handler code 3
            // then hands the collected data to the upload screen.
            SecondIssuanceRequest request = new SecondIssuanceRequest();
            request.setAuthorisationResponseCode("00");
            controller.secondIssuance(request);
            handler.sendMessage(handler.obtainMessage(3));
        }

        @Override
        public void onRequestSelectApplication(EmvTransController emvTransController, EmvTransInfo emvTransInfo) throws Exception {
            // The application-selection, transfer-confirm and PIN-entry requests all cancel the
            // EMV flow, which then reports through onCancelled.
            emvTransController.cancelEmv(); //取消
        }

        @Override
        public void onRequestTransferConfirm(EmvTransController emvTransController, EmvTransInfo emvTransInfo) throws Exception {
            emvTransController.cancelEmv();
        }

        @Override
        public void onRequestPinEntry(EmvTransController emvTransController, EmvTransInfo emvTransInfo) throws Exception {
            emvTransController.cancelEmv();
        }

        @Override
        public void onCardSwiped(SwipResult swipResult, BigDecimal bigDecimal, int i) {
        }

        /**
         * Reports the cancel only; no retry is started here.
         */
        @Override
        public void onCancelled() {
            handler.sendMessage(handler.obtainMessage(1, "操作撤销"));
        }

        @Override
        public void onFallback(EmvTransInfo emvTransInfo) throws Exception {
            // Only reports the fallback; no swipe retry is started.
            handler.sendMessage(handler.obtainMessage(1, "交易失败onFallback"));

        }
    }
}
