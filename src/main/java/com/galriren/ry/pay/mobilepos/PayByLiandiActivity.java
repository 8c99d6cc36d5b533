/*
 * Runs a card payment through a Landi mobile POS reader that is opened over the audio jack and
 * driven entirely through asynchronous SDK callbacks. A button opens the reader; another either
 * reads a magnetic stripe (plain PAN, then encrypted track data) or runs an IC/contactless PBOC
 * transaction, and each path stores its results in shared fields before startUploadSign packs them
 * into a Bundle for the signature-upload screen. In bind mode the reader's serial number is
 * instead handed to the binding screen. The order type from the launching intent decides which of
 * the two button sets is visible.
 */
package com.galriren.ry.pay.mobilepos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BoundMobilePos;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.UploadSignActivity;
import com.galriren.ry.pay.beans.OrderBean;
import com.landicorp.android.mpos.reader.LandiMPos;
import com.landicorp.android.mpos.reader.PBOCStartListener;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.mpos.reader.BasicReaderListeners.CardType;
import com.landicorp.mpos.reader.BasicReaderListeners.CloseDeviceListener;
import com.landicorp.mpos.reader.BasicReaderListeners.EMVProcessListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetDeviceInfoListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetPANListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetTrackDataCipherListener;
import com.landicorp.mpos.reader.BasicReaderListeners.OpenDeviceListener;
import com.landicorp.mpos.reader.BasicReaderListeners.WaitCardType;
import com.landicorp.mpos.reader.BasicReaderListeners.WaitingCardListener;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.Calendar;

/**
 * 联迪刷卡程序
 */
public class PayByLiandiActivity extends BaseActivity implements
        OnClickListener {
    /**
     * The four buttons all route to this activity's onClick; which ones stay visible is decided in
     * initViews.
     */
    private Button boundMposButton;// 绑定
    private Button clipOptButton;// 刷磁条卡
    private Button emvOptButton;// 插IC卡
    private Button initDriverButton;// 打开设备
    private String deviceType;
    private TextView statusText;//状态显示

    /**
     * Card fields below are filled by the reader callbacks and read only by startUploadSign; any a
     * path never sets are passed on as null.
     */
    private String trackData; // 加密磁道数据
    private String randomNumber; // 随机数
    private String cardNumber;// 卡号
    private String expireDate;// 有效期
    /**
     * Comes straight from the TXAMT extra; readIcCard parses it as a Double, so the IC path
     * requires a numeric string.
     */
    private String amount;// 交易金额，单位为元
    private String iccData;// IC卡数据
    /**
     * Refreshed from the reader's clientSN each time a card read starts.
     */
    private String deviceSerial;// 终端设备号
    private String payType;// 01：磁条卡；02：IC卡
    private String panSerial;//IC卡序列号
    private String dcData;
    /**
     * Obtained once in onCreate and used for every reader call, including the close in onDestroy.
     */
    private LandiMPos landiMpos;
    private DeviceInfo deviceInfo;
    private OrderBean orderInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lian_id_activity);
        // Requires the launching intent to carry TXAMT and an OrderBean under orderInfo;
        // loadOrderInfo dereferences that bean directly, so a missing extra fails here.
        landiMpos = LandiMPos.getInstance(PayByLiandiActivity.this);
        amount = getIntent().getStringExtra("TXAMT");

        loadOrderInfo();
        initViews();
    }

    private void loadOrderInfo() {
        Intent intent = getIntent();
        orderInfo = (OrderBean) intent.getSerializableExtra("orderInfo");
        deviceType = orderInfo.getOrderType();

    }

    private void initViews() {
        initDriverButton = (Button) findViewById(R.id.ld_btn_init_driver);
        clipOptButton = (Button) findViewById(R.id.lia_btn_clip_opt);
        boundMposButton = (Button) findViewById(R.id.lia_btn_bound_mpos);
        emvOptButton = (Button) findViewById(R.id.lia_btn_emv_opt);
        statusText = (TextView) findViewById(R.id.ld_tv_msg);
        initDriverButton.setOnClickListener(this);
        boundMposButton.setOnClickListener(this);
        clipOptButton.setOnClickListener(this);
        emvOptButton.setOnClickListener(this);
        // In bind mode the whole operations container is hidden so only binding is possible; in
        // every other mode the bind button is hidden instead.
        if ("绑定刷卡器".equals(deviceType)) {// 绑定刷卡器：隐藏交易操作
            findViewById(R.id.lia_ll_opt).setVisibility(View.GONE);
        } else {// 其他：隐藏绑定按钮
            boundMposButton.setVisibility(View.GONE);

        }
    }

    @Override
    public void onClick(View v) {
        // Each check compares against a different id, so at most one action runs per click.
        int i = v.getId();
        if (i == R.id.ld_btn_init_driver) {
            openDevice();
        }
        if (i == R.id.lia_btn_bound_mpos) {
            bindMobilePos();
        }
        if (i == R.id.lia_btn_clip_opt) {
            readMagneticCard();
        }
        if (i == R.id.lia_btn_emv_opt) {
            readIcCard();
        }
    }

    /**
     * 读取磁条卡数据
     */
    private void readMagneticCard() {
        // The reader's serial is fetched first so deviceSerial is known before any card data
        // arrives; the wait for a card only starts on success.
        landiMpos.getDeviceInfo(new GetDeviceInfoListener() {
            @Override
            public void onGetDeviceInfoSucc(MPosDeviceInfo mPosDeviceInfo) {
                deviceSerial = mPosDeviceInfo.clientSN;
                landiMpos.waitingCard(WaitCardType.MAGNETIC_IC_CARD_RFCARD,
                        amount, "请刷卡1", 100, new WaitingCardListener() {

                    @Override
                    public void onError(int code, String errorMsg) {
                        statusText.setText("刷卡错误：" + code);
                    }

                    @Override
                    public void onWaitingCardSucc(CardType cardType) {
                        // Only a magnetic stripe continues this path; any other card type reported
                        // here leaves the callback without action.
                        if (cardType.compareTo(CardType.MAGNETIC_CARD) == 0) {
                            landiMpos
                                    .getPANPlain(new GetPANListener() {
                                                     @Override
                                                     public void onError(int code,
                                                                         String errorMsg) {
                                                         statusText
                                                                 .setText("获取卡号失败：" + code);
                                                     }

                                                     @Override
                                                     public void onGetPANSucc(String pan) {
                                                         cardNumber = pan;

                                                         landiMpos
                                                                 .getTrackDataCipher(
                                                                         new GetTrackDataCipherListener() {
                                                                             @Override
                                                                             public void onError(int code,
                                                                                                 String errorMsg) {
                                                                                 statusText
                                                                                         .setText("获取卡片数据失败"
                                                                                                 + code);

                                                                             }

                                                                             @Override
                                                                             public void onGetTrackDataCipherSucc(
                                                                                     String part1, String encryptedTrack,
                                                                                     String part3, String part4,
                                                                                     String random) {
                                                                                 // The encrypted track is stored behind a fixed
                                                                                 // pipe-separated prefix; only the second of the
                                                                                 // callback's strings is used.
                                                                                 trackData = "0|24|56" + "|" + encryptedTrack;
                                                                                 randomNumber = random;
                                                                                 payType = "01";
                                                                                 // Hands off to the upload screen and finishes this
                                                                                 // activity, so this is the end of the magnetic path.
                                                                                 startUploadSign();
                                                                             }
                                                                         });
                                                     }
                                                 }
                                    );
                        }
                    }

                    @Override
                    public void onDataProgress(int code, String msg) {
                        // This specific progress code gets its own message; any other code shows
                        // the reader's text as is.
                        if (52754 == code) {
                            statusText.setText("该卡只支持芯片卡交易");
                        } else {
                            statusText.setText("磁条卡交易提示信息：" + msg);
                        }
                    }
                });
            }

            @Override
            public void onError(int code, String msg) {
                statusText.setText("设备打开错误");
            }
        });

    }

    /**
     * 刷IC卡
     */
    private void readIcCard() {
        landiMpos.getDeviceInfo(new GetDeviceInfoListener() {
            @Override
            public void onGetDeviceInfoSucc(MPosDeviceInfo mPosDeviceInfo) {
                deviceSerial = mPosDeviceInfo.clientSN;
                // Unlike the magnetic path, the reader is shown a fixed "0000" amount and a 60000
                // timeout; the real amount goes into the PBOC parameters below.
                landiMpos.waitingCard(WaitCardType.MAGNETIC_IC_CARD_RFCARD,
                        "0000", "请刷卡", 60000, new WaitingCardListener() {

                    @Override
                    public void onError(int code, String errorMsg) {
                        statusText.setText("刷卡错误：" + code);
                    }

                    @Override
                    public void onWaitingCardSucc(CardType cardType) {
                        statusText.setText("请稍后");
                        // Contact and contactless cards share the same PBOC flow; a magnetic swipe
                        // reported here is ignored.
                        if (cardType.equals(CardType.IC_CARD) || cardType.equals(CardType.RF_CARD)) {
                            StartPBOCParam mStartPBOCParam = new StartPBOCParam();
                            // Converts yuan to cents and left-pads to 12 digits, e.g. "12.5" gives
                            // 1250, then "000000001250".
                            String amountValue = String.valueOf(Math.round(new Double(amount).doubleValue()*100)) ;
                            while(amountValue.length() < 12){
                                amountValue = "0" + amountValue;
                            }
                            mStartPBOCParam.setTransactionType((byte) 0x00);
                            mStartPBOCParam.setAuthorizedAmount(amountValue);
                            mStartPBOCParam.setOtherAmount("000000000000");
                            Calendar cal = Calendar.getInstance();
                            // Each part gets a leading zero and then keeps its last two
                            // characters, so month 3 becomes "03", month 11 becomes "011" then
                            // "11", and a four-digit year keeps its last two digits.
                            String mYear = "0"+ cal.get(Calendar.YEAR);
                            String mMonth = "0"+ (cal.get(Calendar.MONTH) + 1);
                            String mDay = "0"+cal.get(Calendar.DAY_OF_MONTH);
                            String mHour ="0"+ cal.get(Calendar.HOUR_OF_DAY);
                            String mMin = "0"+cal.get(Calendar.MINUTE);
                            String mSecond ="0"+ cal.get(Calendar.SECOND);
                            // Date is built as yyMMdd and time below as HHmmss, both six
                            // characters.
                            String mDate = mYear.substring(mYear.length()-2,mYear.length())+mMonth.substring(mMonth.length()-2,mMonth.length())+mDay.substring(mDay.length()-2,mDay.length());//yyMMdd
                            String mTime = mHour.substring(mHour.length()-2,mHour.length()) + mMin.substring(mMin.length()-2,mMin.length()) + mSecond.substring(mSecond.length()-2,mSecond.length());
                            Log.i("PAyBYLIANDIACTIVITY...", mDate);
                            mStartPBOCParam.setDate(mDate);
                            mStartPBOCParam.setTime(mTime);
                            mStartPBOCParam.setForbidContactCard(false);// 禁止 接触 IC 卡交易
                            // The three forbid flags are false so contact, contactless and
                            // fallback-to-stripe transactions stay allowed, while online
                            // processing is forced.
                            mStartPBOCParam.setForceOnline(true);// 强制 联机
                            mStartPBOCParam.setForbidMagicCard(false);// 禁止 降级磁条卡交易
                            mStartPBOCParam.setForbidContactlessCard(false);// 禁止 非接触 交易

                            landiMpos.startPBOC(mStartPBOCParam,
                                    new EMVProcessListener() {
                                        @Override
                                        public void onEMVProcessSucc(MPosEMVProcessResult result) {
                                            // Uses the same fixed prefix as the magnetic path, but
                                            // with the plain track 2 from the EMV result.
                                            trackData = "0|24" + "|56|" + result.getTrack2();
                                            randomNumber = result.getRandom();
                                            panSerial = result.getPanSerial();
                                            expireDate = result.getExpireData();
                                            // This listener only stores results; the upload is
                                            // triggered from the PBOC start listener, which passes
                                            // on whatever these fields hold at that moment.
                                            payType = "02";
                                        }

                                        @Override
                                        public void onError(int code,
                                                            String msg) {
                                            statusText
                                                    .setText("获取卡片信息失败" + code);
                                        }
                                    }, new PBOCStartListener() {
                                        @Override
                                        public void onError(int code,
                                                            String msg) {
                                            statusText.setText("交易失败："
                                                    + code);
                                        }

                                        @Override
                                        public void onPBOCStartSuccess(
                                                StartPBOCResult startPBOCResult) {
                                            // The IC card data bytes become an uppercase hex
                                            // string sent as ENCBATCH; null or empty data becomes
                                            // "".
                                            iccData = bytesToHex(startPBOCResult.getICCardData());
                                            startUploadSign();
                                            statusText.setText("交易成功，请稍后...");
                                        }
                                    });
                        }

                    }

                    @Override
                    public void onDataProgress(int code, String data) {
                        statusText.setText("芯片卡交易提示信息：" + data);
                    }
                });
            }

            @Override
            public void onError(int code, String msg) {
                statusText.setText("获取设备信息失败");
            }
        });
    }

    /**
     * 绑定移动POS
     */
    private void bindMobilePos() {
        landiMpos.getDeviceInfo(new GetDeviceInfoListener() {
            @Override
            public void onGetDeviceInfoSucc(MPosDeviceInfo mPosDeviceInfo) {
                // Binding needs only the reader serial, passed as TRMMODNO together with POSTYPE
                // "07"; this activity then finishes.
                Intent intent = new Intent(PayByLiandiActivity.this,
                        BoundMobilePos.class);
                intent.putExtra("TRMMODNO", mPosDeviceInfo.clientSN);
                intent.putExtra("POSTYPE", "07");
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(int code, String msg) {
                Toast.makeText(PayByLiandiActivity.this, "获取设备信息失败", Toast.LENGTH_SHORT).show();
                statusText.setText("获取设备信息失败");
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Closes the reader before the activity is torn down; the close callback does nothing.
        landiMpos.closeDevice(new CloseDeviceListener() {
            @Override
            public void closeSucc() {

            }
        });
        super.onDestroy();
    }

    /**
     * 初始化设备
     */
    private void openDevice() {
        // A fresh DeviceInfo on each open selects the audio jack channel, used in duplex mode
        // below.
        deviceInfo = new DeviceInfo();
        deviceInfo
                .setDevChannel(DeviceCommunicationChannel.AUDIOJACK);
        // 创建Loading对话框
        final ProgressDialog dialog = new ProgressDialog(
                PayByLiandiActivity.this);
        dialog.setMessage("请稍后...");
        // The dialog is cancelled in both open callbacks, so it never outlives the open attempt.
        dialog.show();
        landiMpos.openDevice(
                CommunicationMode.MODE_DUPLEX,
                deviceInfo, new OpenDeviceListener() {
                    @Override
                    public void openSucc() {
                        statusText.setText("打开设备成功,请选择操作");
                        dialog.cancel();
                    }

                    @Override
                    public void openFail() {
                        statusText.setText("打开设备失败"
                                + "\n" + "请确认设备是否正确插入");
                        dialog.cancel();
                    }

                });
    }

    /**
     * 跳转到签名上传页面
     */
    private void startUploadSign() {
        // All card results travel inside one Bundle under the CardPayData extra; the key names are
        // what the upload screen reads.
        Intent intent = new Intent(PayByLiandiActivity.this,
                UploadSignActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("tratyp", "07");
        bundle.putString("TXAMT", amount);
        bundle.putString("trmmodno", deviceSerial);
        bundle.putString("PERIOD", expireDate);
        bundle.putString("PAY_TYPE", payType);
        bundle.putString("ENCBATCH", iccData);
        // The payment password is always sent empty from this screen.
        bundle.putString("PAYPWD", "");
        bundle.putString("cardNo", cardNumber);
        bundle.putString("randomNum", randomNumber);
        bundle.putString("encTrackData", trackData);
        // RATE_TYPE is forwarded unchanged from the intent that started this activity.
        bundle.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
        bundle.putString("DCdata", dcData);
        bundle.putString("ICnumber", panSerial);
        intent.putExtra("CardPayData", bundle);
        startActivity(intent);
        // Finishing removes this screen, so returning from the upload screen does not come back to
        // the card reader.
        finish();
    }

    /**
     * Null and empty input both give "", never an exception; otherwise the whole array is
     * converted.
     */
    public static String bytesToHex(byte[] data) {

        if (data == null || data.length == 0) {
            return "";
        }

        return bytesToHexRange(data, 0, data.length);
    }

    /**
     * Converts len bytes starting at start, two uppercase hex characters each; start + len must
     * stay within the array or indexing throws. Null, empty or len 0 gives "".
     */
    public static String bytesToHexRange(byte[] data, int start, int len) {

        if (data == null || data.length == 0) {
            return "";
        }

        StringBuilder str = new StringBuilder();

        for (int i = 0; i < len; i++, start++) {
            str.append(byteToHex(data[start]));
        }

        return str.toString();
    }

    public static final String byteToHex(byte data) {
        // Masking with 0xff treats the byte as unsigned, so -1 gives "ff" rather than a
        // sign-extended value; it is then uppercased to "FF".
        String value = Integer.toHexString(data & 0xff);
        value = value.toUpperCase();
        // Single-digit results are zero-padded, e.g. 10 gives "a", then "A", then "0A", so every
        // byte is exactly two characters.
        return value.length() == 1 ? "0" + value : value;
    }
}
