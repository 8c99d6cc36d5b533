/*
 * An Android screen that runs an elvotro card reader to either bind the device or take a card
 * payment, depending on the BRUSH_INTENT extra. In bind mode the button starts PollResultThread,
 * which posts the reader's returned string as OP_DEIVCE_BOUND. In pay mode the button starts
 * either SwipeReaderThread or PayTransactionRunnable, and the reader's card-data callback fills
 * resultData and posts OP_PAY. Every view change from callbacks and worker threads goes through
 * uiHandler. The volatile threadStarted flag is shared by the worker threads and the buttons to
 * keep reader commands from overlapping.
 */
package com.galriren.ry.pay.mobilepos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BoundMobilePos;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.UploadSignActivity;
import com.elvotro.cswiper4.CSwiperStateChangedListener;
import com.elvotro.cswiper4.f;
import com.elvotro.protol.android.i;
import com.elvotro.protol.android.j;
import com.elvotro.protol.android.k;
import com.elvotro.protol.android.l;
import com.elvotro.protol.android.m;
import com.elvotro.protol.android.n;

import java.util.HashMap;
import java.util.Map;

/**
 * Drives an elvotro card reader in one of two modes, chosen by the BRUSH_INTENT extra: binding the
 * reader or paying by card. The result is handed to BoundMobilePos or UploadSignActivity, and then
 * this screen closes.
 */
public class PayByAiShuaRadioActivtiy extends BaseActivity {
    // Handler message types
    private static final int OP_NOTICETV = 1;
    /**
     * For this message the obj is the string returned by the reader in bind mode; a null or empty
     * value shows an error text instead of opening the bind screen.
     */
    private static final int OP_DEIVCE_BOUND = 2;
    private static final int OP_PAY = 3;
    private static final int OP_SHOWPROGRESSDIALOG = 5;
    private static final int OP_CLOSEPROGRESSDIALOG = 6;

    /**
     * Created in initSwiper and set to null in onDestroy; SwipeReaderThread and
     * PayTransactionRunnable copy it into a local before their null check, so a concurrent null
     * cannot fall between the check and the call.
     */
    public com.elvotro.cswiper4.a swiper;
    /**
     * Shared by the UI thread and the worker threads: set true while a reader command is claimed
     * and reset to false when it ends; startPayFlow and SwipeReaderThread decline to start while
     * it is true.
     */
    volatile boolean threadStarted = false;
    boolean pending = false;
    boolean swiping = false;
    boolean cancelled = false;
    boolean payActive = false;
    /**
     * Written by the card-data callback before it posts OP_PAY, so the Handler hand-off makes
     * these values visible when handleMessage reads them.
     */
    private Map<String, String> resultData;
    private SwiperStateListener swiperListener;
    private String amount;
    private String brushMode;
    /**
     * Built with the no-argument Handler constructor while the activity is constructed, so it is
     * bound to the main looper; every msg.obj is cast to String whatever the message type.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            TextView noticeTV = (TextView) findViewById(R.id.pbaec_tv_notice);
            int type = msg.what;
            String showText = (String) msg.obj;
            if (type == OP_NOTICETV) {
                noticeTV.setText(showText);
            } else if (type == OP_DEIVCE_BOUND) {
                // Passes the reader's string as TRMMODNO with a fixed POSTYPE, then finishes so
                // Back does not return to this screen.
                if (showText != null && !"".equals(showText)) {
                    Intent intent = new Intent(PayByAiShuaRadioActivtiy.this, BoundMobilePos.class);
                    intent.putExtra("TRMMODNO", showText);
                    intent.putExtra("POSTYPE", "05");
                    startActivity(intent);
                    finish();
                } else {
                    noticeTV.setText("异常操作");
                }
            } else if (type == OP_PAY) {
                // The obj here is the comma-led summary from the card callback and is never empty
                // when sent from there; the fields themselves are read from resultData.
                if (showText != null && !"".equals(showText)) {
                    String ksn = resultData.get("ksn");
                    String encTrack = resultData.get("encTracks");
                    String randomStr = resultData.get("randomNumber");
                    String period = resultData.get("expiryDate");
                    String ic55 = resultData.get("ic55DataStr");
                    String icnumber = resultData.get("ICNUMBER");
                    // Left-pads with zeros to at least three characters: "5" becomes "005" and ""
                    // becomes "000"; longer values are unchanged.
                    while (icnumber.length() < 3) {
                        icnumber = '0' + icnumber;
                    }
                    Bundle bundle = new Bundle();
                    // tratyp, TXAMT, RATE_TYPE and value are copied unchanged from the launching
                    // intent.
                    bundle.putString("tratyp", getIntent().getStringExtra("tratyp"));
                    bundle.putString("TXAMT", getIntent().getStringExtra("TXAMT"));
                    bundle.putString("trmmodno", ksn);
                    bundle.putString("PERIOD", period);
                    // PAY_TYPE is "02" when the callback produced a non-empty OutData string and
                    // "01" otherwise; ENCBATCH carries that same string in both cases.
                    if (ic55 != null && !"".equals(ic55)) {
                        bundle.putString("PAY_TYPE", "02");
                    } else {
                        bundle.putString("PAY_TYPE", "01");
                    }
                    bundle.putString("ENCBATCH", ic55);
                    bundle.putString("PAYPWD", "");
                    bundle.putString("cardNo", "");
                    bundle.putString("randomNum", randomStr);
                    bundle.putString("encTrackData", encTrack);
                    bundle.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
                    bundle.putString("DCdata", "");
                    bundle.putString("ICnumber", icnumber);

                    Intent intent = new Intent(PayByAiShuaRadioActivtiy.this, UploadSignActivity.class);
                    intent.putExtra("CardPayData", bundle);
                    intent.putExtra("value", getIntent().getStringExtra("value"));
                    startActivity(intent);
                    finish();
                }
            } else if (type == OP_SHOWPROGRESSDIALOG) {
                // A reused dialog keeps the message it was given when first created, so later
                // message text is not applied.
                if (progressDialog != null) {
                    progressDialog.show();
                } else {
                    progressDialog = new ProgressDialog(PayByAiShuaRadioActivtiy.this);
                    progressDialog.setMessage(showText);
                    progressDialog.show();
                }
            } else if (type == OP_CLOSEPROGRESSDIALOG) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    };
    /**
     * Created lazily by the handler and only touched on the main thread.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initSwiper has to run before setupButtons, because setupButtons branches on brushMode,
        // which initSwiper reads.
        this.setContentView(R.layout.pay_by_aishua_emv_card);
        initSwiper();
        setupButtons();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initSwiper() {
        resultData = new HashMap<String, String>();
        brushMode = getIntent().getStringExtra("BRUSH_INTENT");
        swiperListener = new SwiperStateListener();
        // The reader comes from a static factory given this activity and the listener, so its
        // callbacks arrive in SwiperStateListener.
        swiper = com.elvotro.cswiper4.a.a(PayByAiShuaRadioActivtiy.this, swiperListener);
    }

    private void setupButtons() {
        // Bind mode hides the card-type row. A BRUSH_INTENT value that matches neither branch
        // leaves the button exactly as the layout defines it.
        if ("绑定刷卡头".equals(brushMode)) {
            Button bindDeviceBtn = (Button) findViewById(R.id.pbaec_btn_pay_by_card_brush);
            bindDeviceBtn.setText("点击绑定刷卡器");
            bindDeviceBtn.setVisibility(View.VISIBLE);
            findViewById(R.id.pbaec_ll_type_card).setVisibility(View.GONE);
            bindDeviceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    TextView tv = (TextView) findViewById(R.id.pbaec_tv_notice);
                    // The notice text acts as device state here: the listener's h() callback posts
                    // exactly this text, and any later notice replaces it.
                    if ("设备拔出".equals(tv.getText().toString())) {
                        Toast.makeText(PayByAiShuaRadioActivtiy.this, "请先插入刷卡器", Toast.LENGTH_SHORT).show();
                    } else {
                        startPayFlow();
                    }
                }
            });
        } else if ("刷卡支付".equals(brushMode)) {
            amount = getIntent().getStringExtra("TXAMT");
            Button doPayBtn = (Button) findViewById(R.id.pbaec_btn_pay_by_card_brush);
            doPayBtn.setText("点击刷卡");
            doPayBtn.setVisibility(View.VISIBLE);
            doPayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A checked radio button runs the swipe command; otherwise the fixed-message
                    // command runs. Both paths set the notice first.
                    RadioButton rbtn = (RadioButton) findViewById(R.id.pbaec_rb_card_type);
                    if (rbtn.isChecked()) {
                        ((TextView) findViewById(R.id.pbaec_tv_notice)).setText("请稍后");
                        new SwipeReaderThread().start();
                    } else {
                        ((TextView) findViewById(R.id.pbaec_tv_notice)).setText("请稍后");
                        new Thread(new PayTransactionRunnable()).start();
                    }
                }
            });
        }
    }

    /**
     * The flag is set before the thread starts, so PollResultThread sees it as true at its own
     * check; a second press while it runs only shows a toast.
     */
    private void startPayFlow() {
        if (!threadStarted) {
            payActive = true;
            threadStarted = true;
            new PollResultThread().start();
        } else {
            Toast.makeText(this, "线程已经启动", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (swiper != null)
            swiper.h();
    }

    @Override
    protected void onStop() {
        super.onStop();
        swiper.i();
    }

    @Override
    protected void onDestroy() {
        // Once swiper is null, the null checks in the worker threads skip their reader calls.
        if (swiper != null) {
            swiper.e();
            swiper = null;
        }
        onRelease();
        super.onDestroy();
    }

    /**
     * Empty here; onDestroy calls it after the reader has been released and before
     * super.onDestroy.
     */
    public void onRelease() {
    }

    /**
     * Every callback posts its text through uiHandler instead of setting the view directly, so the
     * view changes run on the handler's thread.
     */
    class SwiperStateListener implements CSwiperStateChangedListener {
        @Override
        public void a() {
            uiHandler.sendMessage(uiHandler.obtainMessage(OP_NOTICETV, "用户已刷卡"));
        }

        @Override
        public void b() {
            uiHandler.sendMessage(uiHandler.obtainMessage(OP_NOTICETV, "操作中断"));
        }

        @Override
        public void c() {
            uiHandler.sendMessage(uiHandler.obtainMessage(OP_NOTICETV, "通讯超时，刷卡超时"));
        }

        @Override
        public void d() {
            uiHandler.sendMessage(uiHandler.obtainMessage(OP_NOTICETV, "请稍后"));
        }

        @Override
        public void e() {
            uiHandler.sendMessage(uiHandler.obtainMessage(OP_NOTICETV, "请刷卡或者插卡"));
        }

        @Override
        public void f() {
            uiHandler.sendMessage(uiHandler.obtainMessage(OP_NOTICETV, "请刷卡或插卡"));
        }

        @Override
        public void g() {
            uiHandler.sendMessage(uiHandler.obtainMessage(OP_NOTICETV, "设备插入"));
        }

        @Override
        public void h() {
            uiHandler.sendMessage(uiHandler.obtainMessage(OP_NOTICETV, "设备拔出"));
        }

        /**
         * Card-data callback: of its parameters only serialNo, encTracks, randomNumber,
         * expiryDate, aODCNo and OutData are used.
         */
        @Override
        public void a(String maskingPAN, String serialNo, String encTracks, int minSignCoordinate, int maxSignCoordinate, int dropInterval, String randomNumber, String asyncCheck,
                      String checkValue, String expiryDate, String magneticMerchandise,
                      String inputValue, int responseCode, byte[] aODCNo, byte[] OutData) {
            String icNumberStr = "";
            String ic55Str = "";
            // A null byte array leaves its field as "", which makes OP_PAY choose PAY_TYPE "01"
            // and pad ICNUMBER to "000".
            if (aODCNo != null) {
                icNumberStr = com.elvotro.android.b.a.a(aODCNo, 0, aODCNo.length);
            }
            if (OutData != null) {
                // IC卡返回TLV格式内容
                ic55Str = com.elvotro.android.b.a.a(OutData, 0, OutData.length);
            }

            resultData.put("ksn", serialNo);
            // The stored values carry these fixed prefix and suffix strings, and
            // UploadSignActivity receives them in this form.
            resultData.put("encTracks", "0|24|0|" + encTracks);
            resultData.put("randomNumber", randomNumber + "FF313233");
            resultData.put("expiryDate", expiryDate);
            resultData.put("ic55DataStr", ic55Str);
            resultData.put("ICNUMBER", icNumberStr);

            // Because each part starts with a comma, the text is never empty; with all three
            // values null it is ",nullFF313233,null,", so OP_PAY always proceeds.
            StringBuffer buffer = new StringBuffer();
            buffer.append("," + randomNumber + "FF313233");
            buffer.append("," + expiryDate);
            buffer.append("," + ic55Str);
            uiHandler.sendMessage(uiHandler.obtainMessage(OP_PAY, buffer.toString()));
        }

        @Override
        public void a(int errorCode, String errorMessage) {
            uiHandler.sendMessage(uiHandler.obtainMessage(OP_NOTICETV, errorMessage));
        }

        /**
         * Every state other than DECODE_SWIPE_FAIL first triggers swiper.f(); only the four states
         * checked below show any text.
         */
        @Override
        public void a(f decodeState) {
            if (decodeState != f.DECODE_SWIPE_FAIL) {
                swiper.f();
            }

            if (decodeState == f.DECODE_SWIPE_FAIL) {
                uiHandler.sendMessage(uiHandler.obtainMessage(OP_NOTICETV, "请重新刷卡"));
            }

            if (decodeState == f.DECODE_CRC_ERROR) {
                uiHandler.sendMessage(uiHandler.obtainMessage(OP_NOTICETV, "校验和错误"));
            }

            if (decodeState == f.DECODE_UNKNOWN_ERROR) {
                uiHandler.sendMessage(uiHandler.obtainMessage(OP_NOTICETV, "未知错误"));
            }

            if (decodeState == f.DECODE_COMM_ERROR) {
                uiHandler.sendMessage(uiHandler.obtainMessage(OP_NOTICETV, "通讯错误"));
            }
        }

        @Override
        public void i() {
            uiHandler.sendMessage(uiHandler.obtainMessage(OP_NOTICETV, "IC卡插入，请勿拔出"));
        }

    }

    /**
     * Builds a j message from four parts with fixed values plus an n part set to "00", then issues
     * a single reader command; the parts are added in the order 23, 25, 26, 24, not the order in
     * which they were created.
     */
    private class PayTransactionRunnable implements Runnable {
        @Override
        public void run() {
            String receivingInstitutionCode = "140930";
            String systemTraceAuditNumber = "105130";
            String terminalCode = "0156";
            String messageReferenceNumber = "00000001";

            j tMsg = new j();
            i m23 = new i();
            m23.a(receivingInstitutionCode); // 接收业务机构代号
            m m24 = new m();
            m24.a(systemTraceAuditNumber); // 系统追踪审计号
            k m25 = new k();
            m25.a(terminalCode);
            l m26 = new l();
            m26.a(messageReferenceNumber); // 报文参考号
            n tmd = new n();
            tmd.a("00");

            tMsg.a(m23); // 接收业务机构代号
            tMsg.a(m25); // 终端代号
            tMsg.a(m26); // 报文参考号
            tMsg.a(m24); // 系统追踪审计号

            tMsg.a(tmd);

            String encTypeStr = "10100101";

            // The helper's int result is narrowed to its low byte and becomes the first byte of
            // the four-byte array passed to the reader.
            final int encType = com.elvotro.android.b.a.a(encTypeStr);
            String dataStr = "123";
            final byte dataType = 0;
            // Skipped entirely while a command is marked as running; otherwise it waits 800 ms,
            // issues the command and then clears the flag.
            if (!threadStarted) {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                com.elvotro.cswiper4.a reader = swiper;
                if (reader != null) {
                    reader.a(
                            dataType,
                            new byte[]{(byte) encType,
                                    (byte) 0x02, 0x00, 0x00}, dataStr.getBytes(), "100",
                            null, 50, tMsg);
                }

                threadStarted = false;
            }
        }
    }

    /**
     * The flag is claimed under the activity's monitor, so when two presses race, only one thread
     * sees it as false and sets it.
     */
    class SwipeReaderThread extends Thread {
        public void run() {
            boolean claimed;
            synchronized (PayByAiShuaRadioActivtiy.this) {
                claimed = !threadStarted;
                if (claimed) {
                    threadStarted = true;
                }
            }
            if (claimed) {

                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                com.elvotro.cswiper4.a reader = swiper;
                swiping = true;
                // An IllegalStateException from the reader call becomes notice text, and the
                // thread then carries on to reset the flag.
                try {
                    if (reader != null) {
                        reader.a(1,
                                "123".getBytes(), null,
                                30);
                    }
                    swiping = false;
                } catch (IllegalStateException e) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(OP_NOTICETV, "请在IDLE状态操作此命令"));
                    swiping = false;
                }
            }

            // Reset only by the thread that set it, so a skipped press leaves a running command alone.
            if (claimed) {
                threadStarted = false;
            }
        }
    }

    /**
     * Calls swiper.c() on this worker thread rather than the UI thread. A null result is still
     * posted, because "".equals(null) is false, and the handler then shows its error text.
     */
    class PollResultThread extends Thread {
        public void run() {
            if (threadStarted) {
                swiping = true;
                String result = swiper.c();
                swiping = false;
                if (!"".equals(result)) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(OP_DEIVCE_BOUND, result));
                }
            }

            if (!cancelled) {

            }

            // Cleared whether or not a result was posted, so the bind button can be pressed again.
            threadStarted = false;
        }
    }

}
