/*
 * Drives a Bluetooth card reader from device discovery through card reading and PIN entry, then
 * hands the captured card data to the next payment screen. Discovery results arrive through a
 * broadcast receiver into a device list; tapping a device connects on a background thread, reads
 * the device's CSN, and either opens the reader-binding screen or starts a swipe/insert
 * transaction. Magnetic swipes go to PIN entry through onCardSwiped, while chip cards go through
 * the EMV callbacks, which pack ICC data before asking for a PIN. Both paths write into one shared
 * EmvCardInfo held inside the OrderBean and pick the next screen by comparing the order title with
 * fixed strings. Worker threads report status only through uiHandler, which updates the hint text.
 */
package com.galriren.ry.pay.mobilepos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BoundMobilePos;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.BalanceQueryActivity;
import com.galriren.ry.pay.bank.SignUploadActivity;
import com.galriren.ry.pay.bank.UploadSignActivity;
import com.galriren.ry.pay.beans.DeviceItem;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.posutils.TransferListener;
import com.galriren.ry.pay.service.DeviceController;
import com.galriren.ry.pay.service.DeviceControllerFactory;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Worker threads touch payInfo and orderInfo without locking, so a new step that changes them must
 * run after the earlier writes in the same flow.
 */
public class PosL02Activity extends BaseActivity implements View.OnClickListener {
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Kept in step with deviceAdapter: each discovered device is appended to both at once, so a
     * list row position is also the index into this list.
     */
    private List<DeviceItem> devices = new ArrayList<>();
    private DeviceController deviceController = DeviceControllerFactory.create();
    private ArrayAdapter<String> deviceAdapter;
    private OrderBean orderInfo;

    private EmvCardInfo payInfo;
    private ListView deviceList;
    private Button searchButton;
    private Button stopButton;
    private TextView titleText, hintText;

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * it runs on the main looper and is where worker threads set hintText. Only what == 1 is
     * handled, and msg.obj must be non-null because toString() is called on it.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    hintText.setText(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered after the views exist, because it adds rows to deviceAdapter,
        // which initData creates.
        setContentView(R.layout.blue_tooth);
        initData();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(foundReceiver, filter);
    }

    private void initData() {
        // Needs an OrderBean under the "orderInfo" extra; without it the next line throws.
        orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
        // Card info already attached to the order is reused, and otherwise a new one is attached,
        // so later writes to payInfo travel with orderInfo when it is put into an Intent.
        if (orderInfo.getCardInfo() != null) {
            payInfo = orderInfo.getCardInfo();
        } else {
            payInfo = new EmvCardInfo();
            orderInfo.setCardInfo(payInfo);
        }

        payInfo.setPosType("L02");
        deviceAdapter = new ArrayAdapter<>(this, R.layout.blue_tooth_item_adapter);

        initViews();
    }

    private void initViews() {

        findViewById(R.id.back).setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.blue_tooth_title);
        hintText = (TextView) findViewById(R.id.hint_message);
        searchButton = (Button) findViewById(R.id.search_device);
        searchButton.setOnClickListener(this);
        stopButton = (Button) findViewById(R.id.stop_search);
        stopButton.setOnClickListener(this);
        deviceList = (ListView) findViewById(R.id.device_lv);
        deviceList.setAdapter(deviceAdapter);

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Connecting blocks, so it runs off the main thread; the index is copied to a
                // final local so the anonymous thread can read it.
                final int index = position;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            DeviceConnParams params = new BlueToothV100ConnParams(devices.get(index).getAddress());
                            connectDevice(params);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any connect failure is only logged here; the hint text is not
                            // updated.
                            System.out.println("initMe3xDeviceController::" + e.getMessage());
                        }

                    }
                }.start();
            }
        });

        titleText.setText(orderInfo.getTitle());
    }

    private void connectDevice(DeviceConnParams params) {
        // Connects with the named driver class and the chosen Bluetooth address, then reads device
        // info at once, so connect must finish before readDeviceInfo runs.
        deviceController.connect(PosL02Activity.this, "com.newland.me.ME3xDriver", params, new DeviceEventListener() {
            @Override
            public void onEvent(DeviceEvent event, Handler handler) {
                // Every event is cast to ConnectionCloseEvent, so this listener is only suited to
                // close events.
                handleCloseEvent((ConnectionCloseEvent) event, handler);
            }

            public void handleCloseEvent(ConnectionCloseEvent event, Handler handler) {
                // Messages are sent only when a non-null handler comes with the event;
                // getUIHandler below returns null.
                if (handler != null && event != null) {
                    if (event.isSuccess()) {
                        handler.sendMessage(handler.obtainMessage(1, "设备被客户主动断开"));
                    }
                    if (event.isFailed()) {
                        handler.sendMessage(handler.obtainMessage(1, "设备链接异常断开！"));
                    }
                }
            }

            @Override
            public Handler getUIHandler() {
                return null;
            }
        });

        readDeviceInfo();
    }

    private void readDeviceInfo() {
        new Thread() {
            @Override
            public void run() {
                // A result of 2 means powerOff threw; the failure text has already been posted, so
                // this thread just stops.
                if (openDeviceController() == 2) {
                    return;
                }
                DeviceInfo deviceInfo = null;
                try {
                    // Any exception is treated the same as a missing result, and both show the
                    // restart-and-reconnect hint.
                    deviceInfo = deviceController.getDeviceInfo2();
                } catch (Exception e) {
                    deviceInfo = null;
                }

                if (deviceInfo == null) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(1, "获取设备信息失败\r\n 请重启设备重新连接"));
                } else {
                    // The CSN is stored before branching, so both the binding path and the payment
                    // path carry it.
                    payInfo.setCsn(deviceInfo.getCSN());
                    // The exact order title chooses the branch: the reader-binding title opens the
                    // binding screen, and every other title starts a card transaction.
                    if ("绑定刷卡器".equals(orderInfo.getTitle())) {
                        startBoundMobilePos();
                    } else {
                        uiHandler.sendMessage(uiHandler.obtainMessage(1, "请刷卡或插卡"));
                        startSwipCard();
                    }
                }
            }
        }.start();
    }

    private void startBoundMobilePos() {
        Intent intent = new Intent(PosL02Activity.this, BoundMobilePos.class);
        // trim() throws if the terminal number was never set on payInfo.
        intent.putExtra("TRMMODNO", payInfo.getTerminalNo().trim());
        intent.putExtra("POSTYPE", "L02");
        startActivity(intent);
    }

    /**
     * Flattens the order and card fields into a Bundle for the signature-upload screen and then
     * finishes this activity, so nothing returns here.
     */
    private void goToRecharge() {
        Bundle bundle = new Bundle();
        bundle.putString("tratyp", payInfo.getTradeType());
        bundle.putString("TXAMT", orderInfo.getAmount());
        bundle.putString("trmmodno", payInfo.getTerminalNo());
        bundle.putString("PERIOD", payInfo.getPeriod());
        bundle.putString("PAY_TYPE", payInfo.getPayType());
        bundle.putString("ENCBATCH", payInfo.getEncBatch());
        // PIN block and its KSN go in one field joined by a comma, for example
        // "ABCD...,0123456789ABCDEF".
        bundle.putString("PAYPWD", payInfo.getPinData() + "," + payInfo.getPinKsn());
        bundle.putString("cardNo", "");
        bundle.putString("randomNum", payInfo.getRandomNum());
        bundle.putString("encTrackData", payInfo.getEncTrackData());
        // RATE_TYPE and value are passed on unchanged from the Intent that opened this screen.
        bundle.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
        bundle.putString("DCdata", "");
        bundle.putString("ICnumber", payInfo.getIcNumber());

        Intent intent = new Intent(PosL02Activity.this, UploadSignActivity.class);
        intent.putExtra("CardPayData", bundle);
        intent.putExtra("value", getIntent().getStringExtra("value"));
        startActivity(intent);
        finish();
    }

    // 余额查询
    private void goToBalanceQuery() {
        Intent intent = new Intent(PosL02Activity.this, BalanceQueryActivity.class);
        payInfo.setPosType("L02");
        // payInfo is stored inside orderInfo, so passing the order also carries the card data read
        // here.
        intent.putExtra("orderInfo", orderInfo);
        startActivity(intent);
        finish();
    }

    // 转账汇款
    private void goToTransferSign() {
        // Continues only when track data was captured; an empty or null value keeps the user here
        // with a retry hint.
        if (payInfo.getEncTrackData() != null && !"".equals(payInfo.getEncTrackData())) {
            Intent intent = new Intent(PosL02Activity.this, SignUploadActivity.class);
            payInfo.setPosType("L02");
            intent.putExtra("orderInfo", orderInfo);
            startActivity(intent);
            finish();
        } else {
            uiHandler.sendMessage(uiHandler.obtainMessage(1, "获取磁道信息失败,请重试"));
        }
    }

    // 信用卡还款
    private void goToCreditRepaySign() {
        // Same track-data check and target screen as the transfer path, with the same retry hint
        // when data is missing.
        if (payInfo.getEncTrackData() != null && !"".equals(payInfo.getEncTrackData())) {
            Intent intent = new Intent(PosL02Activity.this, SignUploadActivity.class);
            payInfo.setPosType("L02");
            intent.putExtra("orderInfo", orderInfo);
            startActivity(intent);
            finish();
        } else {
            uiHandler.sendMessage(uiHandler.obtainMessage(1, "获取磁道信息失败,请重试"));
        }
    }

    /**
     * Sends the connecting hint, then calls powerOff on the controller; returns 1 when that call
     * succeeds and 2 when it throws, after posting the matching status text.
     */
    public int openDeviceController() {
        uiHandler.sendMessage(uiHandler.obtainMessage(1, "设备连接中..."));
        try {
            deviceController.powerOff();
            uiHandler.sendMessage(uiHandler.obtainMessage(1, "设备连接成功，请稍后..."));
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            uiHandler.sendMessage(uiHandler.obtainMessage(1, "设备连接异常断开"));
            return 2;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; cancel is then called on the controller when
        // the screen closes.
        unregisterReceiver(foundReceiver);
        deviceController.cancel();
    }

    /**
     * Linear search by MAC address, used to keep one row per device, since discovery can report
     * the same device more than once.
     */
    public boolean containsAddress(String value) {
        boolean found = false;
        for (DeviceItem item : devices) {
            if (value.equals(item.getAddress())) {
                found = true;
                break;
            }
        }
        return found;
    }

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice mdev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Devices without a name are listed by address instead. The row text adds a second
                // line asking the user to tap to connect.
                if (!containsAddress(mdev.getAddress())) {
                    DeviceItem item = new DeviceItem(mdev.getName() == null ? mdev.getAddress() : mdev.getName(),
                            mdev.getAddress());
                    devices.add(item);
                    deviceAdapter.add(item.getName() + "\n点击链接设备");
                }
            }
        }
    };

    private void startSwipCard() {
        try {
            // A non-numeric amount throws here, and the catch below shows the swipe-failed hint.
            BigDecimal amount = new BigDecimal(orderInfo.getAmount());
            // Turns on both the magnetic swiper and the IC card module with a 60-second wait, so
            // either a swipe or a chip insertion can finish the request.
            deviceController.startTransferWithModules(
                    new ModuleType[]{ModuleType.COMMON_SWIPER, ModuleType.COMMON_ICCARD},
                    "交易金额为:" + amount + "\n请刷卡或者插入IC卡", amount, 60L, TimeUnit.SECONDS,
                    new PayTransferListener());
        } catch (Exception e) {
            e.printStackTrace();
            uiHandler.sendMessage(uiHandler.obtainMessage(1, "刷卡失败,请选择设备重试"));
        }
    }

    /**
     * Receives reader callbacks for one transaction. Chip cards go through onRequestOnline and
     * onEmvFinished, and magnetic swipes through onCardSwiped.
     */
    private class PayTransferListener implements TransferListener {

        @Override
        public void onEmvFinished(boolean arg0, EmvTransInfo emvtransinfo) throws Exception {
            // On failure the hint is posted after 500 ms; on success the order title picks the
            // next screen. Titles matching none of the four leave the user on this screen.
            if (!arg0) {
                uiHandler.sendMessageDelayed(uiHandler.obtainMessage(1, "刷卡失败,请重新连接"), 500);
                return;
            } else {
                uiHandler.sendMessage(uiHandler.obtainMessage(1, "交易结束"));
                if ("账户充值".equals(orderInfo.getTitle())) {// 充值交易
                    goToRecharge();
                } else if ("账户余额查询".equals(orderInfo.getTitle())) {// 余额查询
                    goToBalanceQuery();
                } else if ("转账汇款".equals(orderInfo.getTitle())) {// 转账汇款
                    goToTransferSign();
                } else if ("信用卡还款".equals(orderInfo.getTitle())) {// 信用卡还款
                    goToCreditRepaySign();
                }
            }
        }

        @Override
        public void onError(EmvTransController arg0, Exception e) {
            uiHandler.sendMessage(uiHandler.obtainMessage(1, "交易失败"));
        }

        @Override
        public void onFallback(EmvTransInfo arg0) throws Exception {
            System.out.println("交易降级");
        }

        /**
         * Packs the listed EMV tag values from the card session into a TLV block, stores it as hex
         * IC data, sets pay type "02", then reads card data for PIN entry and completes the second
         * issuance.
         */
        @Override
        public void onRequestOnline(EmvTransController controller, EmvTransInfo emvtransinfo) throws Exception {
            System.out.println("开启联机交易");
            // EMV tags packed for the online request
            List<Integer> tags = new ArrayList<Integer>();
            tags.add(0x9F26);
            tags.add(0x9F27);
            tags.add(0x9F10);
            tags.add(0x9F37);
            tags.add(0x9F36);
            tags.add(0x95);
            tags.add(0x9A);
            tags.add(0x9C);
            tags.add(0x9F02);
            tags.add(0x5F2A);
            tags.add(0x82);
            tags.add(0x9F1A);
            tags.add(0x9F03);
            tags.add(0x9F33);
            tags.add(0x9F34);
            tags.add(0x9F35);
            tags.add(0x9F1E);
            tags.add(0x84);
            tags.add(0x9F09);
            tags.add(0x9F41);
            tags.add(0x9F63);
            TLVPackage tlvp = emvtransinfo.setExternalInfoPackage(tags);

            payInfo.setIcData("" + ISOUtils.hexString(tlvp.pack()));
            // The card sequence number gets a "00" prefix, for example 1 becomes "001".
            payInfo.setCardSequence("00" + emvtransinfo.getCardSequenceNumber());
            // Pay type "02" marks the chip path; doPinInput navigates only for "01", so chip
            // transactions move on from onEmvFinished.
            payInfo.setPayType("02");
            if (emvtransinfo.getTrack_2_eqv_data() != null) {
                saveEncryptedData(emvtransinfo.getTrack_2_eqv_data());
            } else {
                Log.i("posL02Actiity", "info.getTrack_2_eqv_data is null");
            }
            Log.i("posL02Activity", "芯片卡交易397：" + payInfo.getEncBatch());
            Log.i("posL02Activity", "芯片卡交易398"+payInfo.getIcNumber());
            // A null swipe result cancels the EMV session and skips both PIN entry and second
            // issuance.
            SwipResult result = deviceController.swipeCard(1);
            if (result == null) {
                Log.i("PosL02Activity", "swipResult is nulll");
                controller.cancelEmv();
                return;
            }
            doPinInput(result);

            SecondIssuanceRequest request = new SecondIssuanceRequest();
            // The second issuance is given response code "00" here rather than a value returned by
            // a host.
            request.setAuthorisationResponseCode("00");
            controller.secondIssuance(request);

        }

        /**
         * Expects at least 32 bytes: bytes 0–23 become the track field and bytes 24–31 the random
         * number; shorter input is logged and leaves both fields unchanged.
         */
        private void saveEncryptedData(byte[] enrdata) {
            if (enrdata.length < 32) {
                Log.i("posL02Activity", "data.length < 32___" + Dump.getHexDump(enrdata));
                return;
            } else {
                byte[] secondTrack24 = new byte[24];
                for (int i = 0; i < secondTrack24.length; i++) {
                    secondTrack24[i] = enrdata[i];
                }
                // 24 bytes give 48 hex characters once spaces are removed, stored after the
                // "0|24|0|" prefix.
                payInfo.setEncTrackData("0|24|0|" + Dump.getHexDump(secondTrack24).replace(" ", ""));
                Log.i("PosL02Activity", payInfo.getEncTrackData());
                // the 8 bytes after the track data are the random number
                byte[] randomNumHex = new byte[8];
                for (int i = 0; i < randomNumHex.length; i++) {
                    randomNumHex[i] = enrdata[24 + i];
                }
                // 8 bytes give exactly 16 hex characters, so the substring keeps all of them.
                payInfo.setRandomNum(Dump.getHexDump(randomNumHex).replace(" ", "").substring(0, 16));
                Log.i("PosL02Activity", payInfo.getRandomNum());
                Log.i("posL02Activity", payInfo.getEncTrackData() + ";;;;;;" + payInfo.getRandomNum());
            }
        }

        @Override
        public void onRequestPinEntry(EmvTransController arg0, EmvTransInfo arg1) throws Exception {
            System.out.println("错误的事件返回，不可能要求密码输入");
            arg0.cancelEmv();
        }

        @Override
        public void onRequestSelectApplication(EmvTransController arg0, EmvTransInfo arg1) throws Exception {
            System.out.println("错误的事件返回，不可能要求应用选择！");
            arg0.cancelEmv();
        }

        @Override
        public void onRequestTransferConfirm(EmvTransController arg0, EmvTransInfo arg1) throws Exception {
            arg0.cancelEmv();

        }

        @Override
        public void onCancelled() {
            System.out.println("用户撤销刷卡操作！");
        }

        @Override
        public void onCardSwiped(SwipResult swipResult, BigDecimal balance, int cardType) {

            Log.e("PosL02Activity", "onSwipMagneticCard");
            startSwipTransfer(swipResult, balance, cardType);
        }

        /**
         * Sets pay type "01" and, only when cardType is 0, runs PIN entry on a new thread, since
         * the PIN prompt blocks.
         */
        public void startSwipTransfer(final SwipResult swipResult, final BigDecimal balance, final int cardType) {
            Log.e("startSwipTransfer11111", "startSwipTransfer111");
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        payInfo.setPayType("01");
                        if (cardType == 0) {
                            Log.e("doPinInput", "doPinInput");
                            doPinInput(swipResult);
                        } else {
                            Log.e("me15doPinInput", "me15doPinInput");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        /**
         * Does nothing when there are no connection parameters or the connection type is
         * IM81CONNECTOR_V100. Otherwise it asks for a PIN against the card's account hash id and
         * stores the encrypted PIN and KSN.
         */
        public void doPinInput(SwipResult swipResult) throws Exception {
            Log.e("doPinInput", "doPinInput");
            DeviceConnParams connParams = deviceController.getConnParams();
            if (connParams != null && DeviceConnType.IM81CONNECTOR_V100 != connParams.getConnectType()) {
                BigDecimal amount = new BigDecimal(orderInfo.getAmount());
                Log.i("PosL02Activity", "DeviceConnType.IM81CONNECTOR_V100 != connParams.getConnectType()");
                PinInputEvent inputEvent = requestPinInput(swipResult.getAccount().getAcctHashId(), amount, swipResult,
                        null);
                if (inputEvent == null) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(1, "输入密码有误"));
                    return;
                } else {
                    Log.i("posL02Activity", "加密随机数" + Dump.getHexDump(inputEvent.getKsn()));
                    payInfo.setPinData(Dump.getHexDump(inputEvent.getEncrypPin()).replace(" ", ""));
                    // Only the first 16 hex characters of the KSN are kept, which is 8 bytes.
                    payInfo.setPinKsn(Dump.getHexDump(inputEvent.getKsn()).replace(" ", "").substring(0, 16));
                    // Only the magnetic path ("01") moves on from here; the chip path has set "02"
                    // and moves on in onEmvFinished after second issuance.
                    if ("01".equals(payInfo.getPayType())) {
                        if ("账户充值".equals(orderInfo.getTitle())) {// 充值交易
                            goToRecharge();
                        } else if ("账户余额查询".equals(orderInfo.getTitle())) {// 余额查询
                            goToBalanceQuery();
                        } else if ("转账汇款".equals(orderInfo.getTitle())) {// 转账汇款
                            goToTransferSign();
                        } else if ("信用卡还款".equals(orderInfo.getTitle())) {// 信用卡还款
                            goToCreditRepaySign();
                        }
                    }
                }
            }
        }

    }

    /**
     * Saves track data and the first 16 hex characters of the swipe KSN as the random number, then
     * asks for a 6-digit PIN. With a null listener, inputPin returns the event directly; with a
     * listener, requestPin is called and null is returned. Callers in this class always pass null.
     */
    private PinInputEvent requestPinInput(String pinData, BigDecimal amount, SwipResult swipResult,
                                          DeviceEventListener<PinInputEvent> listener) throws Exception {
        String displayamt = "消费金额为:" + amount.toString() + "\n请输入交易密码:";
        Log.i("PosL02Activity", displayamt);
        Log.i("PosL02Activity", Dump.getHexDump(swipResult.getKsn()) + "311随机数");
        Log.i("PosL02Activity", Dump.getHexDump(swipResult.getSecondTrackData()) + "312磁道信息");
        // Replaces any track data that saveEncryptedData stored on the chip path, using the swipe
        // result's second track data.
        payInfo.setEncTrackData("0|24|0|" + Dump.getHexDump(swipResult.getSecondTrackData()).replace(" ", ""));
        payInfo.setRandomNum(Dump.getHexDump(swipResult.getKsn()).replace(" ", "").substring(0, 16));
        PinInputEvent event = null;
        if (null == listener) {
            event = deviceController.inputPin(pinData, 6, displayamt);
        } else {
            deviceController.requestPin(pinData, 6, displayamt, listener);
        }
        return event;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the enable-Bluetooth request in onClick; discovery starts only if
        // the user turned Bluetooth on.
        if (resultCode == RESULT_OK && requestCode == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.startDiscovery();
                }
            }).start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.search_device:
                // Discovery starts at once when Bluetooth is already on; otherwise it starts later
                // in onActivityResult.
                if (bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.startDiscovery();
                } else {
                    Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enabler, 0);
                }
                break;
            case R.id.stop_search:
                new Thread() {
                    @Override
                    public void run() {

                    }
                }.start();
                break;

            default:
                break;
        }
    }

}
