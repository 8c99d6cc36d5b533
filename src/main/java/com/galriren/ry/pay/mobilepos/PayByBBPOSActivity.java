/*
 * Reads a bank card through the EmvSwipeController reader for an order passed in the launching
 * intent, then forwards the order with the card data attached to the next screen. onCreate opens
 * the reader's audio link. initViews sets up the start button by order type: for repayment,
 * transfer and balance query it calls checkCard, and for reader binding it asks for device info.
 * The inner listener then drives the flow. A chip result starts EMV, onRequestOnlineProcess stores
 * the encrypted fields, onRequestPinEntry collects the PIN, and onReturnBatchData packs all of
 * these into an EmvCardInfo. A magnetic stripe result goes through goToNextPage instead. Card
 * number, track, random number and serial number live in shared instance fields, so each callback
 * relies on the ones that filled them earlier.
 */
package com.galriren.ry.pay.mobilepos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.emvswipe.EmvSwipeController;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BoundMobilePos;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.BalanceQueryActivity;
import com.galriren.ry.pay.bank.SignUploadActivity;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.util.PosErrorMessages;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;

public class PayByBBPOSActivity extends BaseActivity {
    /**
     * Built in onCreate with the inner listener, then stopped, reset and set to null in onDestroy;
     * every listener callback calls into it.
     */
    private EmvSwipeController swipeController;
    private boolean isSwiping = false;
    /**
     * Read from the order only for the three card order types and handed to the reader in
     * confirmAmount; it stays null for a binding order.
     */
    private String amount;
    private ProgressDialog progressDialog;
    private TextView noticeView;// 提示消息
    private String orderType;
    private OrderBean orderInfo;
    /**
     * Set only when the PIN dialog accepts an entry; onReturnBatchData treats null or empty as a
     * PIN that was never entered.
     */
    private String pin;
    private EmvCardInfo payInfo;

    /** 刷卡失败次数，达到4次时退出 **/
    private static int sessionCount;

    /**
     * The chip path (onRequestOnlineProcess) and the stripe path (the MCR branch) fill these
     * fields, and the EmvCardInfo builders read them; appExpiryDate is set only by the chip path
     * and expiryDate only by the stripe path.
     */
    private String maskedPan, encTracks, randomNumber, encOnlineMessage, appExpiryDate, serialNumber, iccData,
            panSequenceNo, track2Data, expiryDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any reader callback can call showProgress or dismissProgress, so those
        // calls find a dialog.
        progressDialog = new ProgressDialog(this);
        if (swipeController == null) {
            // The listener passed here is where all reader events arrive; startAudio opens the
            // link that the later checkCard and getDeviceInfo calls go through.
            swipeController = new EmvSwipeController(this, new EmvSwipeListener());
            swipeController.startAudio();
        } else {
            swipeController.startAudio();
        }
        // The layout must be set before initViews, because initViews looks up its views by id.
        setContentView(R.layout.pay_by_emv_card);
        initViews();

    }

    private void initViews() {
        findViewById(R.id.pbec_tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        noticeView = (TextView)findViewById(R.id.pbec_tv_notice);
        TextView payByCardTitleView = (TextView)findViewById(R.id.pbec_tv_pay_by_card_title);
        Button payByCardBrushView = (Button)findViewById(R.id.pbec_btn_pay_by_card_brush);
        // The launching intent must carry the order under "orderInfo"; if it is absent,
        // getSerializableExtra returns null and the next line throws a NullPointerException.
        orderInfo = (OrderBean)getIntent().getSerializableExtra("orderInfo");
        orderType = orderInfo.getOrderType();
        // These three order types share one card-reading flow; for any order type not handled here
        // or in the binding branch, the button gets no click listener.
        if ("信用卡还款".equals(orderType) || "转账汇款".equals(orderType) || "账户余额查询".equals(orderType)) {
            amount = orderInfo.getAmount();
            payByCardTitleView.setText(orderType);
            payByCardBrushView.setText("点击开始");
            payByCardBrushView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    noticeView.setText("驱动加载中，请稍后...");
                    Hashtable<String, Object> powerSettings = new Hashtable<String, Object>();
                    // Only starts waiting for a card; the outcome comes back through
                    // onReturnCheckCardResult.
                    swipeController.checkCard();
                }
            });
        } else if ("绑定刷卡器".equals(orderType)) {
            payByCardTitleView.setText(orderType);
            payByCardBrushView.setText("获取刷卡器序列号");
            payByCardBrushView.setText("点击开始");
            payByCardBrushView.setVisibility(View.VISIBLE);
            ImageView image = (ImageView)findViewById(R.id.pbec_im);
            payByCardBrushView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The reply arrives in onReturnDeviceInfo, which opens the binding screen with
                    // the reader's serial number.
                    swipeController.getDeviceInfo();
                    noticeView.setText("请稍后，获取刷卡器序列号中...");
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Resetting the static failure count here keeps goToNextPage's limit of four from carrying
        // over into the next instance of this screen.
        super.onDestroy();
        swipeController.stopAudio();
        swipeController.resetEmvSwipeController();
        swipeController = null;
        sessionCount = 0;
    }

    /**
     * Receives every event from the reader; the callbacks with empty bodies ignore their events,
     * so only the ones with code move the flow forward.
     */
    class EmvSwipeListener implements EmvSwipeController.EmvSwipeControllerListener {
        @Override
        public void onWaitingForCard() {
            // For binding, the reader waiting for a card is only a cue to press the button, since
            // the button asks for device info rather than a card.
            if ("绑定刷卡器".equals(orderType)) {
                noticeView.setText("点击开始按钮获取序列号");
            } else if ("信用卡还款".equals(orderType) || "转账汇款".equals(orderType) || "账户余额查询".equals(orderType)) {
                noticeView.setText("请刷卡或插卡");
            }
        }

        @Override
        public void onReturnCancelCheckCardResult(boolean arg0) {}

        @Override
        public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> arg0) {}

        @Override
        public void onReturnViposExchangeApduResult(String arg0) {

        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
            // The reader's online request is answered at once with a fixed result string, before
            // any of the returned TLV data is read here.
            swipeController.sendOnlineProcessResult("8A023030");
            // 解析TLV数据，输出指定字段信息
            Hashtable<String, String> decodeData = swipeController.decodeTlv(tlv);

            // Sorting the keys makes the built text list the decoded fields in key order.
            Object[] sortedKeys = decodeData.keySet().toArray();
            Arrays.sort(sortedKeys);

            String formattedTLVData = "";

            for (Object key : sortedKeys) {
                String outData = decodeData.get(key);
                formattedTLVData += key + ": " + outData + "\n";
            }
            // 获取磁道加密随机数
            randomNumber = decodeData.get("encTrack2EqRandomNumber");
            // 获取加密的二磁道等效数据
            String encTrack2EqIntro = decodeData.get("encTrack2Eq");
            // The chip path puts this prefix before the encrypted track 2 equivalent only; the
            // stripe path uses a different prefix and appends tracks 2 and 3.
            track2Data = "0|24|0|" + encTrack2EqIntro;
            // 获取银行卡号
            maskedPan = decodeData.get("maskedPAN");
            // 获取加密的联机报文
            encOnlineMessage = decodeData.get("encOnlineMessage");
            // 获取应用有效期(5F24)，只取前四位
            appExpiryDate = decodeData.get("5f24");
            // length() is called directly, so the decoded data must contain tag 5f24; a
            // six-character value such as "ABCDEF" is cut to "ABCD", and a value of four
            // characters or fewer is kept as it is.
            if (appExpiryDate.length() > 4) {
                appExpiryDate = appExpiryDate.substring(0, 4);
            }
            // 获取刷卡器序列号
            serialNumber = decodeData.get("onlineMessageKsn").toUpperCase();
            // The KSN is upper-cased first and then cut to its first 12 characters; a shorter KSN
            // is kept whole, and a missing onlineMessageKsn throws on toUpperCase.
            if (serialNumber.length() > 12) {
                serialNumber = serialNumber.substring(0, 12);
            }
            // 获取IC卡数据
            iccData = swipeController.viposGetIccData(tlv);
            // 获取卡片序列号(5F34)，不足三位时前补0
            panSequenceNo = decodeData.get("5f34");
            // Left-pads to three digits when present. "01" becomes "001", and "1" becomes "001".
            while (panSequenceNo != null && panSequenceNo.length() < 3) {
                String tempStr = panSequenceNo;
                panSequenceNo = "0" + tempStr;
            }
            // The spinner stays up until a later callback dismisses it: PIN confirmation, a
            // display-text request or the batch data.
            showProgress();
        }


        @Override
        public void onRequestPinEntry() {
            // Builds the PIN dialog from the pin_dialog layout; each button tells the reader the
            // outcome before closing it.
            final AlertDialog.Builder builder = new AlertDialog.Builder(PayByBBPOSActivity.this);
            final View pinView = LayoutInflater.from(PayByBBPOSActivity.this).inflate(R.layout.pin_dialog, null);
            builder.setView(pinView);
            final Dialog pinDialog = builder.create();
            // With cancelling turned off, the back key and outside touches cannot close the
            // dialog, so only confirm or cancel ends PIN entry.
            pinDialog.setCancelable(false);

            // 确认按钮点击事件
            pinView.findViewById(R.id.pd_btn_confirm_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText pdPinEt = (EditText)pinView.findViewById(R.id.pd_et_pin);
                    String pinStr = pdPinEt.getText().toString();
                    // Fewer than six characters keeps the dialog open and shows a toast; six or
                    // more is accepted, with no upper limit checked here.
                    if (pinStr.length() < 6) {
                        Toast.makeText(PayByBBPOSActivity.this, "密码输入不正确,请重新输入", Toast.LENGTH_SHORT).show();
                    } else {
                        // The reader gets the PIN first; the copy kept in pin is what lets
                        // onReturnBatchData go on past its timeout check.
                        swipeController.sendPinEntryResult(pinStr);
                        pin = pinStr;
                        if (pinDialog != null) {
                            pinDialog.cancel();
                        }
                        dismissProgress();
                    }
                }
            });
            // 取消按钮点击事件
            pinView.findViewById(R.id.pd_btn_cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancelling at the reader and then finishing the screen ends the whole
                    // payment attempt, not just PIN entry.
                    swipeController.cancelPinEntry();
                    if (pinDialog != null) {
                        pinDialog.cancel();
                        finish();
                    }
                }
            });
            pinDialog.show();
        }

        // 向POS机发送交易金额
        @Override
        public void onRequestSetAmount() {
            confirmAmount();
        }

        @Override
        public void onReturnBatchData(String arg0) {
            // Always removes the spinner first, so it is gone on both the early return and the
            // forward path.
            dismissProgress();
            // No stored PIN means the dialog was never confirmed, so the screen closes without
            // forwarding any card data.
            if (pin == null || "".equals(pin)) {
                Toast.makeText(PayByBBPOSActivity.this, "密码输入超时", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            Hashtable<String, String> decodeData = swipeController.decodeTlv(arg0);
            Object[] sortedKeys = decodeData.keySet().toArray();
            Arrays.sort(sortedKeys);

            Intent intent = new Intent();
            // Combines the fields stored by onRequestOnlineProcess with the PIN; this EmvCardInfo
            // is attached to the order that goes to the next screen.
            payInfo = new EmvCardInfo();
            payInfo.setCardNo(maskedPan);
            payInfo.setDcData(iccData);
            payInfo.setEncBatch(encOnlineMessage);
            payInfo.setIcNumber(panSequenceNo);
            payInfo.setMediaType("02");// 02 IC卡
            payInfo.setPayPwd(pin);
            payInfo.setPeriod(appExpiryDate);
            payInfo.setTrack(track2Data);
            payInfo.setTrmmodno(serialNumber);// 刷卡器序列号
            payInfo.setEncTrackRandom(randomNumber);
            payInfo.setTratyp("04");
            orderInfo.setEmvCardInfo(payInfo);

            // Repayment and transfer go to SignUploadActivity; balance query and every other order
            // type go to BalanceQueryActivity.
            if ("信用卡还款".equals(orderType) || "转账汇款".equals(orderType)) {
                intent.setClass(PayByBBPOSActivity.this, SignUploadActivity.class);
            } else if ("账户余额查询".equals(orderType)) {
                intent.setClass(PayByBBPOSActivity.this, BalanceQueryActivity.class);
            } else {
                intent.setClass(PayByBBPOSActivity.this, BalanceQueryActivity.class);
            }
            intent.putExtra("orderInfo", orderInfo);
            startActivity(intent);
            // Finishing here takes this screen off the back stack, so back from the next screen
            // does not return to the reader.
            finish();
        }

        @Override
        public void onRequestDisplayText(EmvSwipeController.DisplayText arg0) {
            // Turns each reader prompt into a notice, some from literal text and some from string
            // resources; a value with no branch leaves showText empty, which clears the notice.
            String showText = "";
            if (arg0 == EmvSwipeController.DisplayText.AMOUNT) {
                showText = "提款";
            } else if (arg0 == EmvSwipeController.DisplayText.AMOUNT_OK_OR_NOT) {
                showText = "金额OK？";
            } else if (arg0 == EmvSwipeController.DisplayText.APPROVED) {
                showText = "已批准";
            } else if (arg0 == EmvSwipeController.DisplayText.CALL_YOUR_BANK) {
                showText = "请致电您的银行";
            } else if (arg0 == EmvSwipeController.DisplayText.CANCEL_OR_ENTER) {
                showText = "输入或取消";
            } else if (arg0 == EmvSwipeController.DisplayText.CARD_ERROR) {
                showText = getString(R.string.card_error);
            } else if (arg0 == EmvSwipeController.DisplayText.DECLINED) {
                showText = "拒绝";
            } else if (arg0 == EmvSwipeController.DisplayText.ENTER_AMOUNT) {
                showText = getString(R.string.enter_amount);
            } else if (arg0 == EmvSwipeController.DisplayText.ENTER_PIN) {
                showText = "请输入密码";
            } else if (arg0 == EmvSwipeController.DisplayText.INCORRECT_PIN) {
                showText = getString(R.string.incorrect_pin);
            } else if (arg0 == EmvSwipeController.DisplayText.INSERT_CARD) {
                showText = getString(R.string.insert_card);
            } else if (arg0 == EmvSwipeController.DisplayText.NOT_ACCEPTED) {
                showText = getString(R.string.not_accepted);
            } else if (arg0 == EmvSwipeController.DisplayText.PIN_OK) {
                showText = getString(R.string.pin_ok);
            } else if (arg0 == EmvSwipeController.DisplayText.PLEASE_WAIT) {
                showText = getString(R.string.wait);
            } else if (arg0 == EmvSwipeController.DisplayText.PROCESSING_ERROR) {
                showText = getString(R.string.processing_error);
            } else if (arg0 == EmvSwipeController.DisplayText.REMOVE_CARD) {
                showText = getString(R.string.remove_card);
            } else if (arg0 == EmvSwipeController.DisplayText.USE_CHIP_READER) {
                showText = getString(R.string.use_chip_reader);
            } else if (arg0 == EmvSwipeController.DisplayText.USE_MAG_STRIPE) {
                showText = getString(R.string.use_mag_stripe);
            } else if (arg0 == EmvSwipeController.DisplayText.TRY_AGAIN) {
                showText = getString(R.string.try_again);
            } else if (arg0 == EmvSwipeController.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE) {
                showText = getString(R.string.refer_payment_device);
            } else if (arg0 == EmvSwipeController.DisplayText.TRANSACTION_TERMINATED) {
                showText = "操作被终止";
            } else if (arg0 == EmvSwipeController.DisplayText.TRY_ANOTHER_INTERFACE) {
                showText = getString(R.string.try_another_interface);
            } else if (arg0 == EmvSwipeController.DisplayText.ONLINE_REQUIRED) {
                showText = getString(R.string.online_required);
            } else if (arg0 == EmvSwipeController.DisplayText.PROCESSING) {
                showText = getString(R.string.processing);
            } else if (arg0 == EmvSwipeController.DisplayText.WELCOME) {
                showText = getString(R.string.welcome);
            } else if (arg0 == EmvSwipeController.DisplayText.PRESENT_ONLY_ONE_CARD) {
                showText = getString(R.string.present_one_card);
            } else if (arg0 == EmvSwipeController.DisplayText.CAPK_LOADING_FAILED) {
                showText = getString(R.string.capk_failed);
            } else if (arg0 == EmvSwipeController.DisplayText.LAST_PIN_TRY) {
                showText = getString(R.string.last_pin_try);
            }

            noticeView.setText(showText);
            // Any prompt from the reader hides the spinner, so the prompt is visible while the
            // reader waits on the user.
            dismissProgress();
        }

        @Override
        public void onReturnTransactionLog(String arg0) {}

        @Override
        public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult,
                Hashtable<String, String> decodeData) {}

        @Override
        public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult) {
            // The result value is not inspected; any result reported through this overload shows
            // the same failure toast.
            dismissProgress();
            Toast.makeText(PayByBBPOSActivity.this, "交易失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkResult,
                Hashtable<String, String> decodeData) {
            // NONE is handled as a timeout and closes the screen.
            if (EmvSwipeController.CheckCardResult.NONE == checkResult) {
                noticeView.setText("操作超时");
                finish();
            } else if (EmvSwipeController.CheckCardResult.ICC == checkResult) {
                // Only the three card order types start EMV; a binding order ignores a chip card.
                if ("信用卡还款".equals(orderType) || "转账汇款".equals(orderType) || "账户余额查询".equals(orderType)) {
                    // The pattern gives 12 digits: a two-digit year, then month, day, hour, minute
                    // and second.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
                    String terminalTime = dateFormat.format(Calendar.getInstance().getTime());
                    Hashtable<String, String> emvData = new Hashtable<String, String>();
                    emvData.put("terminalTime", terminalTime);
                    // All five stage timeouts get the same string value.
                    emvData.put("checkCardTimeout", "30");
                    emvData.put("setAmountTimeout", "30");
                    emvData.put("selectApplicationTimeout", "30");
                    emvData.put("finalConfirmTimeout", "30");
                    emvData.put("onlineProcessTimeout", "30");
                    emvData.put("randomNumber", PayByEmvCardActivity.newRandomNumber());
                    // Starting EMV leads to the later reader callbacks in this listener, and the
                    // spinner covers the screen while they run.
                    swipeController.startEmv(emvData);
                    showProgress();
                }

            } else if (checkResult == EmvSwipeController.CheckCardResult.NOT_ICC) {
                // A card that is not a chip card, and a failed swipe, both re-arm checkCard so the
                // user can try again; these branches set no retry limit.
                noticeView.setText("不是正确的ICC卡");
                Hashtable<String, Object> powerSettings = new Hashtable<String, Object>();
                swipeController.checkCard();
            } else if (checkResult == EmvSwipeController.CheckCardResult.BAD_SWIPE) {
                noticeView.setText("刷卡失败");
                swipeController.checkCard();
            } else if (checkResult == EmvSwipeController.CheckCardResult.MCR) {
                // MCR is the magnetic stripe path; its data goes to goToNextPage instead of
                // through the EMV callbacks.
                String cardFormatId = decodeData.get("formatID");
                String maskedPan = decodeData.get("maskedPAN");
                // The local maskedPan shadows the field, so the field is written through the outer
                // instance with X replaced by *; "1234XXXX5678" becomes "1234****5678".
                PayByBBPOSActivity.this.maskedPan = maskedPan.replace("X", "*");
                String pan = decodeData.get("PAN");
                expiryDate = decodeData.get("expiryDate");
                String cardHolderName = decodeData.get("cardholderName");
                String ksn = decodeData.get("ksn");
                // substring(0, 12) needs the KSN to have at least 12 characters and the ksn key to
                // be present.
                serialNumber = ksn.substring(0, 12).toUpperCase();
                String serviceCode = decodeData.get("serviceCode");
                randomNumber = decodeData.get("randomNumber");
                String track1Length = decodeData.get("track1Length");
                String track2Length = decodeData.get("track2Length");
                String track3Length = decodeData.get("track3Length");
                String encTracks = decodeData.get("encTracks");
                String encTrack1 = decodeData.get("encTrack1");
                String encTrack2 = decodeData.get("encTrack2");
                String encTrack3 = decodeData.get("encTrack3");
                String partialTrack = decodeData.get("partialTrack");
                String trackEncoding = decodeData.get("trackEncoding");
                String finalMessage = decodeData.get("finalMessage");
                PayByBBPOSActivity.this.encTracks = encTracks;
                String formattedMagneticStripeData = "";
                formattedMagneticStripeData += "card_swipedformat_id " + cardFormatId + "\n";
                formattedMagneticStripeData += "masked_pan " + maskedPan + "\n";
                formattedMagneticStripeData += "pan " + pan + "\n";
                // 加密的二、三磁道
                track2Data = "0|24|56|" + encTrack2 + encTrack3;
                // Only the three card order types move on; a binding order leaves the stripe data
                // in the fields.
                if ("信用卡还款".equals(orderType) || "转账汇款".equals(orderType) || "账户余额查询".equals(orderType)) {
                    goToNextPage();
                }
            } else if (checkResult == EmvSwipeController.CheckCardResult.NO_RESPONSE) {

            } else if (checkResult == EmvSwipeController.CheckCardResult.TRACK2_ONLY) {

            } else if (checkResult == EmvSwipeController.CheckCardResult.NFC_TRACK2) {

            } else if (checkResult == EmvSwipeController.CheckCardResult.USE_ICC_CARD) {

            }
        }

        @Override
        public void onRequestFinalConfirm() {
            // Final confirmation is always given as true.
            swipeController.sendFinalConfirmResult(true);
        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> data) {
            // The binding path: it reads "csn", upper-cases it, and passes its first 12 characters
            // as TRMMODNO, which needs csn to be present and at least 12 characters long.
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            String ksn = data.get("csn");
            serialNumber = ksn.toUpperCase();
            Intent intent = new Intent(PayByBBPOSActivity.this, BoundMobilePos.class);
            intent.putExtra("TRMMODNO", serialNumber.substring(0, 12));
            intent.putExtra("POSTYPE", "03");
            startActivity(intent);
            finish();
        }

        @Override
        public void onReturnKsn(Hashtable<String, String> data) {
            // A missing key is replaced by an empty string, so the joined text always has four
            // lines.
            String ksn1 = data.get("pinKsn") == null ? "" : data.get("pinKsn");
            String ksn2 = data.get("trackKsn") == null ? "" : data.get("trackKsn");
            String ksn3 = data.get("emvKsn") == null ? "" : data.get("emvKsn");
            String ksn4 = data.get("uid") == null ? "" : data.get("uid");
            ksn1 += "\n";
            ksn1 += ksn2 + "\n";
            ksn1 += ksn3 + "\n";
            ksn1 += ksn4 + "\n";
        }

        @Override
        public void onError(EmvSwipeController.Error arg0) {
            // Only TIMEOUT removes the spinner; any other error leaves it up, and every error
            // shows the text from PosErrorMessages.
            if (arg0 == EmvSwipeController.Error.TIMEOUT) {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }
            String text = PosErrorMessages.emvErrorMessage(arg0);
            Toast.makeText(PayByBBPOSActivity.this, text, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onBatteryLow(EmvSwipeController.BatteryStatus arg0) {}

        @Override
        public void onReturnEncryptPinResult(String arg0, String arg1) {}

        @Override
        public void onReturnEncryptDataResult(String arg0, String arg1) {}

        @Override
        public void onReturnUpdateTerminalSettingResult(
                EmvSwipeController.TerminalSettingStatus arg0) {}

        @Override
        public void onNoDeviceDetected() {
            // Hides any spinner so the "no device" notice can be seen.
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            noticeView.setText("未检测到装置");
        }

        @Override
        public void onDeviceHere(boolean arg0) {}

        @Override
        public void onReturnNfcDataResult(
                EmvSwipeController.NfcDataExchangeStatus nfcDataExchangeStatus, String data,
                int resultCode) {}

        @Override
        public void onDevicePlugged() {
            // Plugging in the reader starts waiting for a card at once, whatever the order type
            // and before the start button is pressed.
            swipeController.checkCard();
        }

        @Override
        public void onDeviceUnplugged() {
            noticeView.setText("请插入装置");
        }

        @Override
        public void onReturnPowerOnNfcResult(boolean isSuccess, String data, int resultCode) {}

        @Override
        public void onReturnPowerOffNfcResult(boolean isSuccess) {}

        @Override
        public void onRequestClearDisplay() {

        }

        @Override
        public void onRequestSelectApplication(ArrayList<String> appList) {}

        @Override
        public void onReturnReversalData(String arg0) {

        }

        @Override
        public void onPowerDown() {}

        @Override
        public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apduResponse) {

        }

        @Override
        public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean arg0) {

        }

        @Override
        public void onRequestVerifyID(String arg0) {
        }

        @Override
        public void onRequestTerminalTime() {
            // Uses the same 12-digit pattern as the terminalTime sent when EMV starts.
            String terminalTime = null;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
            terminalTime = dateFormat.format(Calendar.getInstance().getTime());
            swipeController.sendTerminalTime(terminalTime);
        }

        @Override
        public void onRequestReferProcess(String message) {
        }

        @Override
        public void onRequestAdviceProcess(String arg0) {
        }

        @Override
        public void onReturnStartEmvResult(EmvSwipeController.StartEmvResult result, String message) {
        }

        @Override
        public void onRequestCheckServerConnectivity() {
        }

        @Override
        public void onAutoConfigProgressUpdate(double arg0) {
        }

        @Override
        public void onAutoConfigError(EmvSwipeController.AutoConfigError arg0) {
        }

        @Override
        public void onAutoConfigCompleted(boolean arg0, String arg1) {

        }

        @Override
        public void onReturnEmvCardDataResult(boolean arg0, String arg1) {

        }

        @Override
        public void onReturnEmvCardNumber(String arg0) {
        }

        @Override
        public void onReturnReadTerminalSettingResult(
                EmvSwipeController.TerminalSettingStatus arg0, String arg1) {
        }
    }


    /**
     * Builds the stripe card's EmvCardInfo from the MCR fields, with expiryDate, media type "01"
     * and an empty encBatch and no PIN or chip data, then forwards it or asks for another swipe.
     */
    private void goToNextPage() {
        Intent intent = new Intent();
        payInfo = new EmvCardInfo();
        payInfo.setTratyp("04");
        payInfo.setTrmmodno(serialNumber);
        payInfo.setPeriod(expiryDate);
        payInfo.setMediaType("01");
        payInfo.setEncBatch("");
        payInfo.setCardNo(maskedPan);
        payInfo.setEncTrackRandom(randomNumber);
        payInfo.setTrack(track2Data);
        // The order is updated before the card number is checked, so a rejected swipe still leaves
        // this payInfo attached until the next swipe replaces it.
        orderInfo.setEmvCardInfo(payInfo);
        intent.putExtra("orderInfo", orderInfo);
        System.out.println("payByBBPOSActivity........................" + orderInfo);
        // A masked number starting with "00" counts as a failed read: the reader is re-armed and
        // the static count rises. Reads one to three keep the screen open, and the fourth finishes
        // it.
        if (maskedPan.startsWith("00")) {
            swipeController.checkCard();
            Toast.makeText(PayByBBPOSActivity.this, "获取卡号失败，请重新刷卡或退出重刷", Toast.LENGTH_SHORT).show();
            sessionCount++;
            if (sessionCount == 4) {
                finish();
            }
        } else {
            // goToNextPage is only called for the three card order types, so one of these two
            // branches always sets the target.
            if ("信用卡还款".equals(orderType) || "转账汇款".equals(orderType)) {
                intent.setClass(this, SignUploadActivity.class);
            } else if ("账户余额查询".equals(orderType)) {
                intent.setClass(this, BalanceQueryActivity.class);
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * An empty amount sends a false confirmation and anything else sends true. A null amount is
     * not equal to "" and takes the true branch. Either way the amount is then sent as a GOODS
     * transaction.
     */
    private void confirmAmount() {
        if ("".equals(amount)) {
            swipeController.sendFinalConfirmResult(false);
        } else {
            swipeController.sendFinalConfirmResult(true);
        }
        swipeController.setAmount(amount, "", "840", EmvSwipeController.TransactionType.GOODS);
    }

    /**
     * Recreates the dialog if it is missing and sets the message again before each show.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage("请稍后...");
        progressDialog.show();
    }

    /**
     * Uses dismiss, whereas the timeout, device-info and no-device paths call cancel on the same
     * dialog directly.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
