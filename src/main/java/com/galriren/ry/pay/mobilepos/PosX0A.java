/*
 * Finds a Bluetooth card reader through ZxbManager, connects to it, reads the terminal serial and
 * then the card data, and passes the filled order to the next screen chosen by order type. Control
 * moves through listener callbacks: a connection leads to getDeviceInfo, then onGetDeviceInfo,
 * then openCardReader, then onOpenCardReader. From there a swipe goes through readTrackData to
 * onReadTrackData, and a chip card goes through getPbocTradeData to onGetPbocTradeData. Both card
 * paths end in routeByOrderType. The callbacks share paymentData and orderInfo, which they fill
 * step by step. A cached reader MAC, together with the autoConnect and targetAddress fields,
 * decides whether a reader is connected without the user picking it.
 */
package com.galriren.ry.pay.mobilepos;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BoundMobilePos;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.BalanceQueryActivity;
import com.galriren.ry.pay.bank.SignUploadActivity;
import com.galriren.ry.pay.bank.UploadSignActivity;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.cache.Cache;
import com.icardpay.zxbbluetooth.api.ZxbListener;
import com.icardpay.zxbbluetooth.api.ZxbManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PosX0A extends BaseActivity implements View.OnClickListener {

    TextView titleView;
    TextView hintView;
    ListView deviceList;
    Button searchButton;
    ZxbManager zxbManager;

    private List<BluetoothDevice> devices;
    private ArrayAdapter<String> deviceAdapter;

    private BluetoothDevice selectedDevice;


    /**
     * Taken from orderInfo, or created and attached to it in initData; the callbacks fill it
     * before orderInfo is passed on.
     */
    private EmvCardInfo paymentData;
    private OrderBean orderInfo;

    /**
     * While true, the first discovered device whose address equals the cached MAC is connected
     * automatically; a manual pick or an automatic connect clears it, so only one connect is
     * started.
     */
    AtomicBoolean autoConnect = new AtomicBoolean(true);
    /**
     * Set only when the user picks a row, and null otherwise; when it is non-null the address is
     * written to the cache on connect and again on routing.
     */
    String targetAddress = null;
    /**
     * Kept in step with devices and the adapter rows, and used to skip devices that are reported
     * again; onItemClick relies on row position matching the index in devices.
     */
    private List<String> deviceAddresses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blue_tooth);
        // Must run before initViews, which uses orderInfo, deviceAdapter and zxbManager.
        initData();
        initViews();
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.stop_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zxbManager.cancelDiscovery();
            }
        });

        deviceList = (ListView) findViewById(R.id.device_lv);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //用户手动选择连接设备后,停止自动连接
                autoConnect.set(false);
                selectedDevice = devices.get(position);
                targetAddress = selectedDevice.getAddress();
                connectDevice(selectedDevice);
            }
        });

        titleView = (TextView) findViewById(R.id.blue_tooth_title);
        hintView = (TextView) findViewById(R.id.hint_message);
        searchButton = (Button) findViewById(R.id.search_device);
        searchButton.setOnClickListener(this);
        titleView.setText(orderInfo.getOrderType());

        //判断当前是否已经连接了支付通设备
        String connectedDevice = Cache.getAndroidBluetoothMac(getApplicationContext());
        // When the manager reports state 2 (the state that onConnectStateChanged shows as
        // connected) and a MAC is cached, the bonded device with that address is connected without
        // a search. If no bonded device matches, neither a connect nor a search is started.
        if (zxbManager.getConnectState() == 2 && !connectedDevice.equals(""))
        {
            for (BluetoothDevice device : zxbManager.getBondedDevices())
            {
                if (device.getAddress().equals(connectedDevice))
                {
                    System.out.println("已连接到支付通设备,主动交易");
                    //进入自动交易流程
                    autoConnect.set(false);
                    connectDevice(device);
                    break;
                }
            }
        }
        else
        {
            // Searching goes through onClick with the search button, so it takes the same path as
            // a tap.
            autoConnect.set(true);
            //主动搜索设备
            onClick(findViewById(R.id.search_device));
        }
    }

    private void initData() {
        // orderInfo must be present in the intent, since its members are read right away.
        orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
        if(orderInfo.getEmvCardInfo() != null)
        {
            paymentData = orderInfo.getEmvCardInfo();
        }
        else
        {
            paymentData = new EmvCardInfo();
            orderInfo.setEmvCardInfo(paymentData);
        }


        zxbManager = ZxbManager.getInstance(this);
        zxbManager.setZxbListener(zxbListener);
        // The listener must be set before any discovery or connect, because every later step
        // arrives through its callbacks.
        zxbManager.setDebug(true);

        deviceAdapter = new ArrayAdapter<String>(this, R.layout.blue_tooth_item_adapter);
        devices = new ArrayList<BluetoothDevice>();
        deviceAddresses = new ArrayList<String>();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search_device) {
            hintView.setText("正在搜索附近设备，请稍后...");
            if (zxbManager.isEnabled()) {
                zxbManager.startDiscovery();
            } else {
                // When Bluetooth is off, discovery is started later, by onStateChanged once
                // Bluetooth reports that it is on.
                zxbManager.openBluetooth();
            }
        }
    }

    private void connectDevice(BluetoothDevice device) {
        // Discovery is cancelled first so that scanning does not run alongside the connection
        // attempt.
        zxbManager.cancelDiscovery();
        zxbManager.connect(device);
        hintView.setText("连接中,请稍后...");
    }

    private void addDevice(BluetoothDevice device) {
        // The adapter row, the device and its address are appended together, so one index refers
        // to the same device in all three.
        deviceAdapter.add(device.getName() + "\n点击链接");
        devices.add(device);
        deviceAddresses.add(device.getAddress());
    }

    private void startUploadSignActivity() {
        Bundle bundle = new Bundle();
        // Card data from the reader is packed into a Bundle under "CardPayData". RATE_TYPE and
        // value are passed through from this activity's intent, and the password, card number and
        // DCdata fields are sent as empty strings.
        bundle.putString("tratyp", "X0A");
        bundle.putString("TXAMT", orderInfo.getAmountSum()); //交易金额
        bundle.putString("trmmodno", paymentData.getTrmmodno()); //设备终端号
        bundle.putString("PERIOD", paymentData.getPeriod()); //有效期
        bundle.putString("PAY_TYPE", paymentData.getMediaType());//卡类型
        bundle.putString("ENCBATCH", paymentData.getEncBatch());  //密文批次号
        bundle.putString("PAYPWD", "");//支付密码
        bundle.putString("cardNo", "");//卡号
        bundle.putString("randomNum", paymentData.getEncTrackRandom());   //随机数
        bundle.putString("encTrackData", paymentData.getTrack());//磁道信息
        bundle.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
        bundle.putString("DCdata", "");
        bundle.putString("ICnumber", paymentData.getIcNumber());

        Intent intent = new Intent(PosX0A.this, UploadSignActivity.class);
        intent.putExtra("CardPayData", bundle);
        intent.putExtra("value", getIntent().getStringExtra("value"));
        startActivity(intent);
        // finish removes this screen, so going back from the next screen skips it.
        finish();
    }

    private void startBalanceQueryActivity() {
        Intent intent = new Intent(PosX0A.this, BalanceQueryActivity.class);
        paymentData.setTratyp("X0A");
        intent.putExtra("orderInfo", orderInfo);
        startActivity(intent);
        finish();
    }

    private void startSignUploadForTransfer() {
        // Transfers need the track string filled by a card callback; without it a toast is shown
        // and the user stays on this screen.
        if (paymentData.getTrack() == null || "".equals(paymentData.getTrack())) {
            Toast.makeText(PosX0A.this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(PosX0A.this, SignUploadActivity.class);
        paymentData.setTratyp("X0A");
        intent.putExtra("orderInfo", orderInfo);
        startActivity(intent);
        finish();
    }

    private void startSignUploadForRepayment() {
        if (paymentData.getTrack() == null || "".equals(paymentData.getTrack())) {
            Toast.makeText(PosX0A.this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(PosX0A.this, SignUploadActivity.class);
        paymentData.setTratyp("X0A");
        intent.putExtra("orderInfo", orderInfo);
        startActivity(intent);
        finish();
    }

    private void startBoundMobilePosActivity() {
        // The serial number comes from onGetDeviceInfo; when it is missing or empty, the bind
        // screen is not opened.
        if (paymentData.getTrmmodno() == null || "".equals(paymentData.getTrmmodno())) {
            Toast.makeText(PosX0A.this, "获取终端号失败", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(PosX0A.this, BoundMobilePos.class);
        intent.putExtra("TRMMODNO", paymentData.getTrmmodno());
        intent.putExtra("POSTYPE", "X0A");
        startActivity(intent);
        finish();
    }

    private void routeByOrderType() {
        //缓存支付通Mac地址
        if(targetAddress != null)
        {
            // The MAC is cached only when the user picked the reader by hand; a reader found
            // through the cache leaves the cache unchanged.
            Cache.addAndroidBluetoothMac(getApplicationContext(),targetAddress);
        }
        // Order types other than these four start no activity, so the screen stays open after the
        // card is read.
        if ("账户充值".equals(orderInfo.getOrderType())) {
            startUploadSignActivity();
        } else if ("账户余额查询".equals(orderInfo.getOrderType())) {
            startBalanceQueryActivity();
        } else if ("转账汇款".equals(orderInfo.getOrderType())) {
            startSignUploadForTransfer();
        } else if ("信用卡还款".equals(orderInfo.getOrderType())) {
            startSignUploadForRepayment();
        }
    }

    @Override
    protected void onDestroy() {
        // The manager is released before the activity finishes tearing down.
        zxbManager.destroy();
        super.onDestroy();
    }

    private ZxbListener zxbListener = new ZxbListener() {

        @Override
        public void onError(int error) {
            Toast.makeText(PosX0A.this, "错误代码：" + error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDiscoveryStarted() {
        }

        @Override
        public void onDiscoveryFinished() {
            hintView.setText("搜索完成");
        }

        @Override
        public void onDeviceFound(BluetoothDevice device, short rssi) {
            // Devices already listed are skipped, so repeated discovery reports add no duplicate
            // rows.
            if (!deviceAddresses.contains(device.getAddress())) {
                addDevice(device);
            }

            //查找缓存中是有需要连接的Mac地址.
            String targetAddress = Cache.getAndroidBluetoothMac(getApplicationContext());
            if(targetAddress.equals(device.getAddress()) && autoConnect.get() )
            {
                System.out.println("匹配到支付通设备,自动连接");
                autoConnect.set(false);
                connectDevice(device);
            }
        }

        @Override
        public void onStateChanged(int state) {
            //蓝牙已打开
            if (state == 12) {
                zxbManager.startDiscovery();
            }
        }

        @Override
        public void onConnectStateChanged(BluetoothDevice device, int state) {

            switch (state) {
                case 0:
                    hintView.setText("未连接设备");
                    break;
                case 1:
                    hintView.setText("正在连接设备...");
                    break;
                case 2:
                    hintView.setText("已连接设备");

                    //连接成功,缓存Mac地址
                    if(targetAddress != null && device.getAddress().equals(targetAddress))
                    {
                        Cache.addAndroidBluetoothMac(getApplicationContext(), device.getAddress());
                    }
                    // Asking for device info starts the card flow, which continues in
                    // onGetDeviceInfo.
                    zxbManager.getDeviceInfo();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onBondStateChanged(BluetoothDevice device, int bondState) {
            // While bonding, setPairingConfirmation(true) is called through reflection to confirm
            // pairing. The three caught exceptions are only printed, so on failure the bond
            // follows the system's normal handling.
            if (bondState == BluetoothDevice.BOND_BONDING) {
                Method m;
                try {
                    m = device.getClass()
                            .getMethod("setPairingConfirmation", boolean.class);
                    m.invoke(device, true);
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                } catch (InvocationTargetException e2) {
                    e2.printStackTrace();
                } catch (NoSuchMethodException e3) {
                    e3.printStackTrace();
                }
            }
        }

        @Override
        public void onGetDeviceInfo(String name, String version, String sn, int batteryLevel) {
            // The reader's serial number is stored as the terminal number, which later goes into
            // the payment data or to the bind screen.
            paymentData.setTrmmodno(sn);
            if("绑定刷卡器".equals(orderInfo.getOrderType()))
            {
                startBoundMobilePosActivity();
            }
            else
            {
                hintView.setText("请刷卡或插卡");
                // A reader result arrives in onOpenCardReader, which either reads the card or
                // calls openCardReader again with the same arguments.
                zxbManager.openCardReader(0, 3);
            }
        }

        @Override
        public void onGetPbocTradeData(String s, String randomNumber,
                                       String encryptTracksNumber, String track,
                                       String extra7, String pan, String trackUnencrypted,
                                       String encryptPBOCData) {

            paymentData.setCardNo(track);
            paymentData.setMediaType("01");
            // The track string joins fixed leading fields with "|" and then appends the
            // unencrypted track.
            paymentData.setTrack("0" + "|" + "24" + "|" + "0" + "|" + trackUnencrypted);
            paymentData.setTratyp("X0A");
            paymentData.setEncTrackRandom(encryptTracksNumber);
            paymentData.setEncBatch(encryptPBOCData);
            paymentData.setIcNumber("0" + extra7);
            // This later assignment replaces the "01" set above, so chip reads keep media type
            // "02", while swipes in onReadTrackData keep "01".
            paymentData.setMediaType("02");

            routeByOrderType();
        }

        @Override
        public void onReadTrackData(String track1, String track2, String track3, String encryptTrackNumber, String randomNumber, String pan) {
            paymentData.setCardNo(track1);
            paymentData.setMediaType("01");
            // The fourth field is track3 followed directly by encryptTrackNumber, and the random
            // value stored below is track2.
            paymentData.setTrack("0" + "|" + "24" + "|" + "0" + "|" + track3 + encryptTrackNumber);
            paymentData.setTratyp("X0A");
            paymentData.setEncTrackRandom(track2);

            routeByOrderType();
        }

        @Override
        public void onWriteMainKey() {

        }

        @Override
        public void onWriteDeviceId() {

        }

        @Override
        public void onCloseCardReader() {

        }

        @Override
        public void onExecutePbocSecondAuth(String status, String track, String encryptTrackNumber, String encryptPBOCData, String track1) {

        }

        @Override
        public void onEncryptPin(String status, String pinBlock) {

        }

        @Override
        public void onCalculateMac(String status, String encryptData) {

        }

        @Override
        public void onUpdateKey() {

        }

        @Override
        public void onTestCommunicate() {

        }

        @Override
        public void onChangeToUpgradeMode() {

        }

        @Override
        public void onUpgradeProgress(int step) {

        }

        @Override
        public void onUpgradeFirmware(boolean success, String hardwareVersion) {

        }

        @Override
        public void onOpenCardReader(String state) {
            // "00" reads swipe data, codes "01" to "04" show a message and reopen the reader, "05"
            // starts a chip trade, and any other code changes nothing.
            if (state.equals("00")) {
                hintView.setText("刷卡成功");
                zxbManager.readTrackData();
            } else if (state.equals("01")) {
                hintView.setText("请重新使用芯片卡");
                zxbManager.openCardReader(0, 3);
            } else if (state.equals("02")) {
                hintView.setText("刷卡失败，请重新刷卡");
                zxbManager.openCardReader(0, 3);
            } else if (state.equals("03")) {
                hintView.setText("刷卡超时，请重新刷卡");
                zxbManager.openCardReader(0, 3);
            } else if (state.equals("04")) {
                hintView.setText("芯片卡读卡失败，请重试");
                zxbManager.openCardReader(0, 3);
            } else if (state.equals("05")) {
                hintView.setText("IC卡已插入");

                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                // The trade time is the current local time formatted as yyyyMMddHHmmss, which is
                // passed to getPbocTradeData; the result arrives in onGetPbocTradeData.
                String pbocTradeTime = format.format(new Date(System.currentTimeMillis()));
                zxbManager.getPbocTradeData("1", pbocTradeTime, 60);

            }
        }

        @Override
        public void onSetFactor() {
        }

        @Override
        public void onGetCheckcode(String checkcode) {
        }

        @Override
        public void onReadCardNumber(String cardNumber, String pciPCDType) {

        }
    };
}
