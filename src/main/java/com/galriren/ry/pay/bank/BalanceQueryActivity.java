/*
 * Lets the user check a bank card's balance after a card read. loadIntentData collects the card
 * data passed in the Intent into shared fields and starts CardAccountTask (request code 800701)
 * straight away. That response writes the account number and PIN key back into cardInfo, and
 * submitQuery depends on both. The confirm button runs submitQuery, which encodes the PIN
 * according to the card's trade type and starts BalanceQueryTask (800702). On success the result
 * screen opens and this one finishes; code 099990 opens the session-expired dialog in either task.
 */
package com.galriren.ry.pay.bank;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.LoadingDialog;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.ShowMsgActivity;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.service.BalanceQueryResult;
import com.galriren.ry.pay.util.CipherUtil;
import com.galriren.ry.pay.util.ConvertUtil;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 余额查询界面
 * <p/>
 * 用户输入银行卡密码，请求余额
 */
public class BalanceQueryActivity extends BaseActivity {

    /**
     * PIN typed by the user; it is read only when cardInfo carries no PIN of its own.
     */
    private EditText cardPwdInput;
    private TextView bankNoView;
    // 用户身份ID
    private String userMp;
    // 终端编号
    private String terminalId;
    // 支付密码
    private String payPwd;
    // 交易类型
    private String transType;
    // 交易金额，余额查询交易默认为0
    private String txAmount;
    // 磁道加密字符串
    private String trackInfo;
    /**
     * Random value from the card read that came with the encrypted track; sent as RANDOM on the
     * account request and as CARD_RANDOM on the balance request.
     */
    private String random;
    // Emv信息
    private String macData;
    /**
     * Sent as DCData in the balance request.
     */
    private String dcData;
    /**
     * Sent as ICNumber in the balance request.
     */
    private String icNumber;
    // 设备类型
    private String mediaType;
    // 批次号
    private String encBatch;
    // 客户端版本
    private String version;
    // 当次刷卡获得的金融IC卡信息
    private EmvCardInfo cardInfo;
    /**
     * Order passed in the Intent; when it is absent, one is built around the card taken from the
     * CardPayData bundle.
     */
    private OrderBean orderInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before loadIntentData because the account task it starts calls
        // refreshCardView on success, which writes into bankNoView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_query);
        bankNoView = (TextView) findViewById(R.id.bq_tv_bank_no);
        cardPwdInput = (EditText) findViewById(R.id.et_balance_query_card_pwd);
        loadIntentData();
    }

    /**
     * 更新主界面银行卡信息
     */
    private void refreshCardView() {
        // Masks the middle of the card number while keeping four characters at each end, as the 4,
        // 4 arguments request.
        bankNoView.setText(StringUtil.maskMiddle(cardInfo.getCardNo(), 4, 4));
        cardPwdInput = (EditText) findViewById(R.id.et_balance_query_card_pwd);
        // A card read that already supplied a PIN hides the PIN row, and submitQuery then uses
        // that PIN instead of the input field.
        if (cardInfo.getPayPwd() != null && !"".equals(cardInfo.getPayPwd())) {
            findViewById(R.id.bq_ll_pwd).setVisibility(View.GONE);
        }

    }

    private void loadIntentData() {
        userMp = ((AppContext) getApplicationContext()).getUserMp();
        orderInfo = (OrderBean) getIntent().getSerializableExtra("orderInfo");
        if (orderInfo == null) {
            // The EMV audio screens hand the card on as the CardPayData bundle instead
            orderInfo = new OrderBean();
            orderInfo.setEmvCardInfo(cardOf(getIntent().getBundleExtra("CardPayData")));
        }
        // Guarantees cardInfo is non-null; an empty EmvCardInfo is attached so the getters below
        // return unset values rather than failing.
        if (orderInfo.getEmvCardInfo() == null) {
            cardInfo = new EmvCardInfo();
            orderInfo.setEmvCardInfo(cardInfo);
        } else {
            cardInfo = orderInfo.getEmvCardInfo();
        }

        // Values are copied into fields once here and these copies are what the requests send;
        // submitQuery reads only the card number, PIN, PIN key and PIN random from cardInfo
        // directly.
        terminalId = cardInfo.getTrmmodno();
        random = cardInfo.getEncTrackRandom();
        trackInfo = cardInfo.getTrack();
        macData = cardInfo.getPeriod();
        dcData = cardInfo.getDcData();
        icNumber = cardInfo.getIcNumber();
        mediaType = cardInfo.getMediaType();
        encBatch = cardInfo.getEncBatch();
        payPwd = cardInfo.getPayPwd();
        // 交易金额，余额查询交易默认为0
        txAmount = "0";
        // 交易类型，余额查询交易请使用EMV读卡的交易类型
        transType = cardInfo.getTratyp();
        version = getVersionCode() + "";
        // The account lookup starts as the screen loads, before confirm can be pressed; the array
        // order must match indexes 0 to 5 in requestAccount.
        new CardAccountTask().execute(new String[]{userMp, txAmount, trackInfo, random, terminalId, version});
        findViewById(R.id.btn_balance_query_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitQuery();
            }
        });
    }

    /**
     * Maps the bundle keys written by the card-reader screens onto a new EmvCardInfo;
     * Bundle.getString returns null for any key that is missing, leaving that field unset.
     */
    private static EmvCardInfo cardOf(Bundle data) {
        EmvCardInfo card = new EmvCardInfo();
        card.setTratyp(data.getString("tratyp"));
        card.setTrmmodno(data.getString("trmmodno"));
        card.setCardNo(data.getString("cardNo"));
        card.setTrack(data.getString("encTrackData"));
        card.setEncTrackRandom(data.getString("randomNum"));
        card.setPeriod(data.getString("PERIOD"));
        card.setMediaType(data.getString("PAY_TYPE"));
        card.setEncBatch(data.getString("ENCBATCH"));
        card.setDcData(data.getString("DCdata"));
        card.setIcNumber(data.getString("ICnumber"));
        card.setPayPwd(data.getString("PAYPWD"));
        return card;
    }

    /**
     * 启动余额查询
     */
    private void submitQuery() {
        // The card number arrives with the account response; until a non-empty one is stored,
        // confirm does nothing.
        if (cardInfo.getCardNo() == null || "".equals(cardInfo.getCardNo())) {
            return;
        }
        // A PIN carried on the card takes priority; otherwise the typed PIN must be at least 6
        // characters, so "12345" shows a toast and clears payPwd.
        if (cardInfo.getPayPwd() != null && !"".equals(cardInfo.getPayPwd())) {
            payPwd = cardInfo.getPayPwd();
        } else {
            payPwd = cardPwdInput.getText().toString().trim();
            if (payPwd.length() < 6) {
                Toast.makeText(this, "请输入6位银行卡密码", 0).show();
                payPwd = "";// 必须输入密码后才能进行查询余额
                return;
            }
        }
        // Terminal ID from the application context as a string, passed as the second argument to
        // every makePinBlock call below.
        String pinKey = ((AppContext)getApplicationContext()).getTerminalId()+"";
        // L01 needs at least 8 characters: the last 8 sit between "FF" and "313233", and
        // everything before them is encrypted. A 24-character payPwd gives a 16-character pinKK
        // and a 2+8+6 = 16-character pinTDK.
        if ("L01".equals(cardInfo.getTratyp())) {
            if (payPwd.length() < 8) {
                Toast.makeText(this, "密码格式错误", 0).show();
                payPwd = "";
                return;
            }
            String pinTDK = "FF"
                    + payPwd.substring(payPwd.length() - 8, payPwd.length())
                    + "313233";
            String pinKK = payPwd.substring(0, payPwd.length() - 8);
            // The PIN key from the account response is encrypted under the fixed constant,
            // upper-cased, XORed with pinTDK and used to encrypt pinKK; makePinBlock then wraps
            // the result.
            String pinKey1 = CipherUtil.encrypt("0123456789ABCDEF1111111111111111", cardInfo.getPinkey()).toUpperCase();
            pinTDK = CipherUtil.xor(pinKey1, pinTDK);
            payPwd = CipherUtil.encrypt(pinTDK, pinKK);
            payPwd = ConvertUtil.makePinBlock("0123456789ABCDEF1111111111111111", pinKey, payPwd);
        } else if ("L04".equals(cardInfo.getTratyp())) {
            String pinTDK = cardInfo.getPinRandom();
            String pinKey1 = CipherUtil.encrypt("0123456789ABCDEF1111111111111111", cardInfo.getPinkey()).toUpperCase();
            pinTDK = CipherUtil.xor(pinKey1, pinTDK);
            payPwd = CipherUtil.encrypt(pinTDK, payPwd);
            payPwd = ConvertUtil.makePinBlock("0123456789ABCDEF1111111111111111", pinKey, payPwd);
        } else if ("L08".equals(cardInfo.getTratyp()) || ("X08".equals(cardInfo.getTratyp()) && cardInfo.getPayPwd() != null && !"".equals(cardInfo.getPayPwd()))) {
            String pinTDK = cardInfo.getPinRandom();
            payPwd = cardInfo.getPayPwd();
            String pinKK = payPwd;
            String pinKey1 = CipherUtil.encrypt("0123456789ABCDEF1111111111111111", cardInfo.getPinkey())
                    .toUpperCase();

            pinTDK = CipherUtil.xor(pinKey1, pinTDK);
            payPwd = CipherUtil.encrypt(pinTDK, pinKK);
            payPwd = ConvertUtil.makePinBlock("0123456789ABCDEF1111111111111111", pinKey, payPwd);
        } else if ("08".equals(cardInfo.getTratyp()) && cardInfo.getPayPwd() != null && !"".equals(cardInfo.getPayPwd())) {
            String pinTDK = cardInfo.getPinRandom();
            payPwd = cardInfo.getPayPwd();
            String pinKK = payPwd;
            String pinKey1 = CipherUtil.encrypt("0123456789ABCDEF1111111111111111", cardInfo.getPinkey())
                    .toUpperCase();
            pinTDK = CipherUtil.xor(pinKey1, pinTDK);
            payPwd = CipherUtil.encrypt(pinTDK, pinKK);
            payPwd = ConvertUtil.makePinBlock("0123456789ABCDEF1111111111111111", pinKey, payPwd);
        } else {
            // Every other trade type, including 08 or X08 without a card PIN, builds the block
            // from the card number and the plain PIN with the four-argument makePinBlock; the log
            // masks the number.
            Log.i("BalanceQueryActivity", "emvCardNo:" + StringUtil.maskMiddle(cardInfo.getCardNo(), 4, 4));
            payPwd = ConvertUtil.makePinBlock("0123456789ABCDEF1111111111111111", pinKey, cardInfo.getCardNo(), payPwd);
        }
        // Positions are fixed: requestBalance reads index 0 as USRMP through index 13 as VERSION,
        // so reordering changes which value goes into which field; MAC and signData are sent
        // empty.
        new BalanceQueryTask().execute(new String[]{userMp, // USRMP:用户名
                terminalId, // TRMMODNO:终端编号
                transType, // TRATYP:交易类型
                cardInfo.getCardNo(), // CRDNO:加密帐号
                payPwd, // PINBLK:加密支付密码
                trackInfo, // TRACK:加密磁道
                random, // CARD_RANDOM:磁道加密密钥加密随机数
                "", // MAC:报文MAC
                "", // signData:签名域
                mediaType, // MEDIATYPE:读卡器类型
                encBatch, // ENCBATCH:批次号
                dcData, // DCData:二磁信息
                icNumber, // ICNumber:金融交易信息
                version // VERSION:客户端版本
        });

    }

    /**
     * 显示查询结果信息
     *
     * @param status
     * @param msg
     */
    private void showResultMessage(String status, String msg) {
        // The status code and message go to ShowMsgActivity under the keys "code" and "msg".
        Intent intent = new Intent(this, ShowMsgActivity.class);
        intent.putExtra("code", status);
        intent.putExtra("msg", msg);
        startActivity(intent);
    }

    /**
     * 查询银行卡账号
     */
    class CardAccountTask extends AsyncTask {
        /**
         * Created in onPreExecute and cleared in handleAccountResponse once the result arrives.
         */
        LoadingDialog queryDialog = null;

        @Override
        protected Object doInBackground(Object... params) {
            // Runs off the main thread; execute is given one String[], which Java passes as the
            // params array itself, so the cast holds.
            return requestAccount((String[]) params);
        }

        @Override
        protected void onPostExecute(Object obj) {

            handleAccountResponse((Map) obj);
        }

        @Override
        protected void onPreExecute() {
            queryDialog = new LoadingDialog(BalanceQueryActivity.this);
            queryDialog.setCanceledOnTouchOutside(false);
            queryDialog.show();
            super.onPreExecute();
        }

    /**
     * A null map from fetchDocumentMap is treated by handleAccountResponse as a network failure.
     */
    protected Map<String, Object> requestAccount(String... args) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("USRMP", args[0]);
        params.put("TXAMT", args[1]);
        params.put("TracKInf", args[2]);
        params.put("RANDOM", args[3]);
        params.put("TERMID", args[4]);
        params.put("VERSION", args[5]);
        String url = RequestBuilder.buildUrl(BalanceQueryActivity.this, "800701");
        Map<String, Object> map = NetCommunicate.fetchDocumentMap(url,
                params);
        return map;
    }

    protected void handleAccountResponse(Map<String, Object> map) {

            // The dialog closes before the result is read, whatever the outcome.
            synchronized (queryDialog) {
                queryDialog.dismiss();
                queryDialog = null;
            }
        if (map != null) {
            // Code 000000 stores the account number and PIN key in cardInfo; submitQuery and the
            // PIN chains need both values.
            if ("000000".equals(map.get("RSPCOD"))) {
                cardInfo.setCardNo(StringUtil.toText(map.get("ACCOUNT")));
                cardInfo.setPinkey(StringUtil.toText(map.get("PINKEY")));
                refreshCardView();
            } else if ("099990".equals(map
                    .get("RSPCOD"))) {
                showSessionExpiredDialog();
            } else {
                // Any other code shows the server's RSPMSG text.
                Toast.makeText(BalanceQueryActivity.this,
                        map.get("RSPMSG").toString(), 0).show();
            }
        } else {
            Toast.makeText(BalanceQueryActivity.this, "网络信号差", 0).show();
        }
        super.onPostExecute(map);
    }
}

    /**
     * 余额查询
     */
    private class BalanceQueryTask extends AsyncTask {
        /**
         * Created with the task, so each execute gets its own dialog.
         */
        ProgressDialog progressDialog = new ProgressDialog(BalanceQueryActivity.this);

        @Override
        protected Object doInBackground(Object... params) {
            return requestBalance((String[]) params);
        }

        @Override
        protected void onPostExecute(Object obj) {
            handleBalanceResponse((Map<String, Object>) obj);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("查询中，请稍后...");
            progressDialog.show();
            super.onPreExecute();
        }

    protected Map<String, Object> requestBalance(String... args) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("USRMP", args[0]);
        params.put("TRMMODNO", args[1]);
        params.put("TRATYP", args[2]);
        params.put("CRDNO", args[3]);
        params.put("PINBLK", args[4]);
        params.put("TRACK", args[5]);
        params.put("CARD_RANDOM", args[6]);
        params.put("MAC", args[7]);
        params.put("signData", args[8]);
        params.put("MEDIATYPE", args[9]);
        params.put("ENCBATCH", args[10]);
        params.put("DCData", args[11]);
        params.put("ICNumber", args[12]);
        params.put("VERSION", args[13]);
        String url = RequestBuilder.buildUrl(BalanceQueryActivity.this,
                "800702");
        Map<String, Object> map = NetCommunicate.fetchDocumentMap(url,
                params);
        return map;
    }

    protected void handleBalanceResponse(Map<String, Object> map) {
            // Cancelled before branching, so the dialog never outlives the response.
            progressDialog.cancel();
        if (map != null) {
            if ("000000".equals(map.get("RSPCOD"))) {
                // On success the masked number and BALINF go to BalanceQueryResult, and this
                // screen finishes so Back does not return to PIN entry.
                Intent intent = new Intent(BalanceQueryActivity.this, BalanceQueryResult.class);
                intent.putExtra("cardNo", StringUtil.maskMiddle(cardInfo.getCardNo(), 4, 4));
                intent.putExtra("BALINF", StringUtil.toText(map.get("BALINF")));
                startActivity(intent);
                finish();
            } else if ("099990".equals(map.get("RSPCOD"))) {
                showSessionExpiredDialog();
            } else {
                // Other codes pass the raw code and message to ShowMsgActivity; this screen stays
                // open so the user can retry.
                showResultMessage(StringUtil.toText(map.get("RSPCOD")), StringUtil.toText(map.get("RSPMSG")));
            }
        } else {
            Toast.makeText(BalanceQueryActivity.this,
                    "网络异常，请稍后重试", 0).show();
        }
    }

    }// end class BalanceQueryTask
}
