/*
 * Runs the card-reading screen for an audio-jack card reader and then hands the collected card
 * data to the next payment step. Plugging in a headset fires the HeadsetReceiver, which opens the
 * reader on a worker thread. After the device info arrives, the flow either binds the reader or
 * waits for a card. A magnetic card goes through readCardData and an IC or RF card through
 * startEmvProcess. Both paths fill the shared cardData and end in jumpToNextActivity, which picks
 * the target screen by the order type. The progress dialog helpers keep a single ProgressDialog in
 * a field.
 */
package com.galriren.ry.pay.mobilepos;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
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
import com.galriren.ry.pay.util.ConvertUtil;
import com.landicorp.android.mpos.reader.LandiMPos;
import com.landicorp.android.mpos.reader.PBOCStartListener;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Drives the device callbacks in order: open, get device info, wait for a card, read the card,
 * jump. Each step's listener starts the next one.
 */
public class Pos07Activity extends BaseActivity {
    private LandiMPos landiMPos;
    private ProgressDialog progressDialog;
    private HeadsetReceiver headsetReceiver;
    private DeviceInfo deviceInfo;
    private OrderBean orderInfo;
    /**
     * Card data for this order. It is the same object that orderInfo holds, so every setter called
     * on it also changes orderInfo.
     */
    private EmvCardInfo cardData;
    private TextView statusText;
    private TextView statusIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pos_activity);
        headsetReceiver = new HeadsetReceiver();
        IntentFilter headsetfilter = new IntentFilter();
        headsetfilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Pairs with the unregisterReceiver call in onDestroy; the reader is only opened from this
        // receiver.
        this.registerReceiver(headsetReceiver, headsetfilter);
        landiMPos = LandiMPos.getInstance(this);
        initOrderInfo();
        initViews();
    }

    /**
     * Reads the serialized order passed in the launching intent; the rest of the activity assumes
     * it is present.
     */
    private void initOrderInfo() {
        orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
        cardData = (orderInfo.getEmvCardInfo() == null) ? new EmvCardInfo() : orderInfo.getEmvCardInfo();
        // Attaches a fresh EmvCardInfo when the order has none. This keeps cardData and orderInfo
        // pointing at one object, so card fields written later travel with orderInfo when it is
        // put into the next intent.
        if (orderInfo.getEmvCardInfo() == null) {
            cardData = new EmvCardInfo();
            orderInfo.setEmvCardInfo(cardData);
        } else {
            cardData = orderInfo.getEmvCardInfo();
        }
    }

    /**
     * Shows the loading dialog until the reader connects. It also shapes the layout by order type:
     * only "账户充值" orders show the clearing method, the amount and the wave view.
     */
    private void initViews() {
        showLoadingDialog("请稍后...");
        statusText = (TextView) findViewById(R.id.pa_tv_message);
        statusIcon = (TextView) findViewById(R.id.pa_iv);
        if (!"账户充值".equals(orderInfo.getOrderType())) {
            findViewById(R.id.pa_view_clear_form).setVisibility(View.GONE);
            findViewById(R.id.pa_view_money).setVisibility(View.GONE);
            findViewById(R.id.wave).setVisibility(View.GONE);
        } else {
            TextView tvClear = (TextView) findViewById(R.id.pa_tv_clear_method);
            String value = getIntent().getStringExtra("value");
            // Maps the "value" extra to a label: "01", "02", "04" and "06" each get their own
            // text. Any other value, or a missing one, leaves the view's text unchanged.
            if ("01".equals(value)) {
                tvClear.setText("隔日到账");
            } else if ("02".equals(value)) {
                tvClear.setText("当日到账");
            } else if ("04".equals(value)) {
                tvClear.setText("账户充值");
            } else if ("06".equals(value)) {
                tvClear.setText("活动刷卡");
            }
            TextView tvAmount = (TextView) findViewById(R.id.pa_tv_amount);
            tvAmount.setText(orderInfo.getAmountSum());
        }
        ((TextView) findViewById(R.id.pa_tv_title)).setText(orderInfo.getOrderType());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate, drops the dialog and closes the reader,
        // ignoring the close result.
        this.unregisterReceiver(headsetReceiver);
        dismissDialog();
        if (landiMPos != null) {
            landiMPos.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
                @Override
                public void closeSucc() {
                }
            });
        }
    }

    /**
     * Reacts to the headset plug broadcast, since the reader sits in the audio jack. Its "state"
     * extra is 0 for unplugged and 1 for plugged, and any other value is ignored.
     */
    class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    statusText.setText("未检测到设备，请插入设备");
                    statusIcon.setBackgroundResource(R.drawable.unconn);
                } else if (intent.getIntExtra("state", 0) == 1) {
                    statusText.setText("设备插入，请勿拔出");
                    // Every plug-in event starts a new open attempt, with a new DeviceInfo and a
                    // new thread.
                    openDevice();
                }
            }
        }
    }

    /**
     * Opens the reader over the audio jack in duplex mode. The SDK call runs on a new thread
     * rather than the calling one, and all later steps chain from the openSucc callback.
     */
    private void openDevice() {
        deviceInfo = new DeviceInfo();
        deviceInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
        showLoadingDialog("请稍后...");
        new Thread() {
            @Override
            public void run() {
                landiMPos.openDevice(CommunicationManagerBase.CommunicationMode.MODE_DUPLEX, deviceInfo, new BasicReaderListeners.OpenDeviceListener() {
                    @Override
                    public void openSucc() {
                        statusText.setText("设备连接成功,请稍后...");
                        updateDialogMessage("设备连接成功，" + "请稍后...");
                        // Device info is needed before anything else, because its clientSN becomes
                        // the terminal serial sent with every later request.
                        landiMPos.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
                            @Override
                            public void onError(int errorCode, String message) {
                                statusText.setText("获取设备信息失败！");
                                dismissDialog();
                            }

                            @Override
                            public void onGetDeviceInfoSucc(MPosDeviceInfo info) {
                                dismissDialog();
                                cardData.setTrmmodno(info.clientSN);
                                // For the "绑定刷卡器" order type only the serial is needed, so no card
                                // is read and the flow goes straight to the binding screen.
                                if ("绑定刷卡器".equals(orderInfo.getOrderType())) {
                                    statusText.setText("获取设备信息成功,正在跳转");
                                    openBoundMobilePos();
                                } else {
                                    statusText.setText("等待刷卡");
                                    // Accepts magnetic, contact IC or contactless cards, passing
                                    // the order amount, a prompt and the value 100 to the SDK.
                                    landiMPos.waitingCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD, orderInfo.getAmountSum(), "请刷卡1", 100, new BasicReaderListeners.WaitingCardListener() {
                                        @Override
                                        public void onError(int errorCode, String message) {
                                            statusText.setText("onError");
                                        }

                                        @Override
                                        public void onWaitingCardSucc(BasicReaderListeners.CardType cardType) {
                                            statusText.setText("刷卡成功，请稍后...");
                                            // Chooses the read path by card type. Magnetic cards
                                            // need only the PAN and encrypted track. IC and RF
                                            // cards need the EMV process, and any other type gets
                                            // no follow-up step.
                                            if (cardType.compareTo(BasicReaderListeners.CardType.MAGNETIC_CARD) == 0) {
                                                readCardData();
                                            } else if (cardType.equals(BasicReaderListeners.CardType.IC_CARD) || cardType.equals(BasicReaderListeners.CardType.RF_CARD)) {
                                                startEmvProcess();
                                            }
                                        }

                                        @Override
                                        public void onDataProgress(int step, String data) {
                                            statusText.setText(data);
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void openFail() {
                        statusText.setText("设备连接失败，请检查设备");
                        dismissDialog();
                    }
                });
            }
        }.start();
    }

    /**
     * Reads a magnetic card in two chained calls. The plain PAN comes first, then the encrypted
     * track data; jumpToNextActivity runs only after both succeed.
     */
    public void readCardData() {
        landiMPos.getPANPlain(new BasicReaderListeners.GetPANListener() {
            @Override
            public void onError(int errorCode, String message) {
                statusText.setText("获取卡号失败：" + errorCode);
            }

            @Override
            public void onGetPANSucc(String pan) {
                cardData.setCardNo(pan);
                landiMPos.getTrackDataCipher(new BasicReaderListeners.GetTrackDataCipherListener() {
                    @Override
                    public void onError(int errorCode, String message) {
                        statusText.setText("获取卡片数据失败" + errorCode);
                    }

                    @Override
                    public void onGetTrackDataCipherSucc(String cipher0, String encTrack, String cipher2, String cipher3, String random) {
                        // Only the second track value reported by the SDK is stored, behind the
                        // same fixed prefix the EMV path uses.
                        String track = "0|24|0|" + encTrack;
                        cardData.setTrack(track);
                        cardData.setEncTrackRandom(random);
                        // Media type "01" marks a magnetic read, while the EMV path sets "02";
                        // jumpToNextActivity passes this on as PAY_TYPE.
                        cardData.setMediaType("01");
                        jumpToNextActivity();
                    }
                });
            }
        });
    }

    /**
     * Builds the EMV start parameters: amount, no cashback, the current local date and time, and a
     * forced online transaction. It then runs the process with two listeners, one for the card
     * result and one for the start result.
     */
    public void startEmvProcess() {
        StartPBOCParam startPBOCParam = new StartPBOCParam();
        // The amount is sent in minor units as 12 zero-padded digits; an amount of "12.50" becomes
        // 1250, then "000000001250". The conversion to int drops anything past two decimals.
        String authorizedAmount = String.valueOf(BigDecimal.valueOf(new Double(orderInfo.getAmountSum())).movePointRight(2).intValue());
        while (authorizedAmount.length() < 12) {
            authorizedAmount = "0" + authorizedAmount;
        }
        startPBOCParam.setTransactionType((byte) 0);
        startPBOCParam.setAuthorizedAmount(authorizedAmount);
        startPBOCParam.setOtherAmount("000000000000");
        Calendar mc = Calendar.getInstance();
        // Each time field is prefixed with "0" and then cut to its last two characters, which pads
        // single digits. Month 3 gives "03" and month 11 gives "011", then "11". A four-digit year
        // keeps its last two digits.
        String systemYear = "0" + mc.get(Calendar.YEAR);
        String systemMonth = "0" + (mc.get(Calendar.MONTH) + 1);
        String systemDay = "0" + mc.get(Calendar.DAY_OF_MONTH);
        String systemHour = "0" + mc.get(Calendar.HOUR_OF_DAY);
        String systemMinute = "0" + mc.get(Calendar.MINUTE);
        String systemSecond = "0" + mc.get(Calendar.SECOND);

        // The date becomes YYMMDD and the time HHmmss, both six digits.
        String date = systemYear.substring(systemYear.length() - 2, systemYear.length()) + systemMonth.substring(systemMonth.length() - 2, systemMonth.length())
                + systemDay.substring(systemDay.length() - 2, systemDay.length());
        String time = systemHour.substring(systemHour.length() - 2, systemHour.length()) + systemMinute.substring(systemMinute.length() - 2, systemMinute.length())
                + systemSecond.substring(systemSecond.length() - 2, systemSecond.length());

        startPBOCParam.setDate(date);
        startPBOCParam.setTime(time);
        startPBOCParam.setForbidContactCard(false);
        startPBOCParam.setForceOnline(true);
        startPBOCParam.setForbidMagicCard(false);
        startPBOCParam.setForbidContactlessCard(false);
        // The EMV result listener stores the track, random factor, PAN serial and expiry. Only the
        // start listener's success calls jumpToNextActivity.
        landiMPos.startPBOC(startPBOCParam, new BasicReaderListeners.EMVProcessListener() {
            @Override
            public void onError(int errorCode, String message) {
                statusText.setText("获取卡片信息失败" + errorCode);
            }

            @Override
            public void onEMVProcessSucc(MPosEMVProcessResult t) {
                // The track here comes from the EMV result rather than from getTrackDataCipher,
                // but it uses the same prefix so later screens read both formats alike.
                String track = "0|24|0|" + t.getTrack2();
                cardData.setTrack(track);
                cardData.setEncTrackRandom(t.getRandom());
                cardData.setIcNumber(t.getPanSerial());
                cardData.setPeriod(t.getExpireData());
                cardData.setMediaType("02");
            }
        }, new PBOCStartListener() {
            @Override
            public void onError(int errorCode, String message) {
                statusText.setText("交易失败：" + errorCode);
            }

            @Override
            public void onPBOCStartSuccess(StartPBOCResult result) {
                // The IC card data bytes are sent on as a hex string in encBatch;
                // jumpToNextActivity reads it only for top-up orders.
                String encBatch = ConvertUtil.bytesToHexString(result.getICCardData());
                cardData.setEncBatch(encBatch);
                jumpToNextActivity();
                statusText.setText("交易成功，请稍后...");
            }
        });
    }

    /**
     * Passes the reader serial and type "07" to the binding screen and closes this one.
     */
    private void openBoundMobilePos() {
        Intent intent = new Intent(this, BoundMobilePos.class);
        intent.putExtra("TRMMODNO", cardData.getTrmmodno());
        intent.putExtra("POSTYPE", "07");
        startActivity(intent);
        finish();
    }

    /**
     * Routes by order type. A top-up sends the card fields as a flat Bundle and closes this
     * screen. Balance query, transfer and credit card repayment send the whole orderInfo, whose
     * EmvCardInfo carries the card data, and leave this screen open. Any other order type does
     * nothing.
     */
    private void jumpToNextActivity() {
        if ("账户充值".equals(orderInfo.getOrderType())) {
            Intent intent = new Intent(this, UploadSignActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("tratyp", "07");
            bundle.putString("TXAMT", orderInfo.getAmountSum());// 交易金额
            bundle.putString("trmmodno", cardData.getTrmmodno());// 序列号
            bundle.putString("PERIOD", "");// 有效期
            bundle.putString("PAY_TYPE", cardData.getMediaType());// 支持方式
            bundle.putString("ENCBATCH", cardData.getEncBatch());// 金融数据
            bundle.putString("PAYPWD", "");// 密码
            bundle.putString("cardNo", cardData.getCardNo());// 卡号
            bundle.putString("randomNum", cardData.getEncTrackRandom());// 随机因子
            bundle.putString("encTrackData", cardData.getTrack());// 磁道信息
            // RATE_TYPE and value are copied unchanged from the intent that started this activity.
            bundle.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
            bundle.putString("DCdata", "");
            bundle.putString("ICnumber", cardData.getIcNumber());
            intent.putExtra("CardPayData", bundle);
            intent.putExtra("value", getIntent().getStringExtra("value"));
            startActivity(intent);
            finish();
        } else if ("账户余额查询".equals(orderInfo.getOrderType())) {
            // These three branches only go on when a track was captured; otherwise they show a
            // retry toast and stay here.
            if (cardData.getTrack() != null && !"".equals(cardData.getTrack())) {
                Intent intent = new Intent(this, BalanceQueryActivity.class);
                // tratyp is set on cardData before orderInfo is put into the intent, so the
                // serialized order carries it.
                cardData.setTratyp("07");
                intent.putExtra("orderInfo", orderInfo);
                startActivity(intent);
            } else {
                Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
            }
        } else if ("转账汇款".equals(orderInfo.getOrderType())) {
            if (cardData.getTrack() != null && !"".equals(cardData.getTrack())) {
                Intent intent = new Intent(this, SignUploadActivity.class);
                cardData.setTratyp("07");
                intent.putExtra("orderInfo", orderInfo);
                startActivity(intent);
            } else {
                Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
            }
        } else if ("信用卡还款".equals(orderInfo.getOrderType())) {
            if (cardData.getTrack() != null && !"".equals(cardData.getTrack())) {
                Intent intent = new Intent(this, SignUploadActivity.class);
                cardData.setTratyp("07");
                intent.putExtra("orderInfo", orderInfo);
                startActivity(intent);
            } else {
                Toast.makeText(this, "获取磁道信息失败,请重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 更新dialog信息
     */
    private void updateDialogMessage(String message) {
        // A no-op when no dialog is showing, for example after dismissDialog has cleared the
        // field.
        if (!isFinishing() && progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    /**
     * 显示dialog
     */
    private void showLoadingDialog(String message) {
        // The dialog is created only when the field is null, so calling this again reuses the same
        // dialog and just changes its message. Nothing is shown once the activity is finishing.
        if (!isFinishing()) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    /**
     * 取消dialog
     */
    private void dismissDialog() {
        // Clearing the field after cancelling makes the next showLoadingDialog build a fresh
        // dialog, and makes repeated calls harmless.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }
}
