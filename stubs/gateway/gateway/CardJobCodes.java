/*
 * Part of the gateway replacement: the bank-card jobs done with the bound reader. 800701 resolves
 * the swiped card of a balance query (ACCOUNT, and PINKEY: the card's own PIN key, table "cardKeys"),
 * 800702 gives the test bank's balance of the card once its PIN is checked; 800721 / 800711 quote a
 * transfer / credit-card repayment (the fee, catalogue [transferfees], as RSPMSG); 800722 / 800712
 * keep the signature and make the order (table "transferOrders"; ORD_ID, BANKPAYACNO and the card's
 * PIN key under the master key); 800723 / 800713 check the PIN, debit the swiped card by the amount
 * and the fee, pay the target card (credited where the test bank holds it) and record the order
 * (QUERYTYPE "0" / "1", BANKPAYACNO, TGETACCNO, SMSCONTENT the signed slip's address) for 511015.
 */
package gateway;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;

class CardJobCodes {

    static void register(Gateway gateway) {
        gateway.on("800701", CardJobCodes::resolveCard);
        gateway.on("800702", CardJobCodes::balance);
        gateway.on("800721", CardJobCodes::quote);
        gateway.on("800711", CardJobCodes::quote);
        gateway.on("800722", CardJobCodes::createOrder);
        gateway.on("800712", CardJobCodes::createOrder);
        gateway.on("800723", CardJobCodes::pay);
        gateway.on("800713", CardJobCodes::pay);
    }

    /** The card of the track the bound reader read, with its PIN key. */
    static Reply resolveCard(Request request) {
        String cardNo = RechargeCodes.cardOfTrack(request.get("TracKInf"));
        if (!boundReader(request, request.get("TERMID"))) {
            return Reply.fail(Gateway.REFUSED, "刷卡器未绑定");
        }
        if (Cards.bankCard(request, cardNo) == null) {
            return Reply.fail(Gateway.REFUSED, "无法识别的银行卡");
        }
        return Reply.ok().put("ACCOUNT", cardNo).put("PINKEY", cardKey(request, cardNo));
    }

    static Reply balance(Request request) throws Exception {
        String cardNo = request.get("CRDNO");
        if (Cards.bankCard(request, cardNo) == null || !boundReader(request, request.get("TRMMODNO"))) {
            return Reply.fail(Gateway.REFUSED, "无法识别的银行卡");
        }
        String pin = balancePin(request, cardNo);
        if (!Cards.bankCard(request, cardNo).get("PIN").equals(pin)) {
            return Reply.fail(Gateway.WRONG_PIN, "密码错误");
        }
        return Reply.ok().put("BALINF", "可用余额" + Ledger.money(Cards.bankBalance(request, cardNo)) + "元");
    }

    /** The fee of a transfer (800721) or a repayment (800711) of TXAMT, as the text the screen shows. */
    static Reply quote(Request request) {
        BigDecimal amount = Ledger.amount(request.get("TXAMT"));
        if (amount == null) {
            return Reply.fail(Gateway.REFUSED, "交易金额不正确");
        }
        if ("800711".equals(request.code()) && !request.get("TGETACCNO").matches("\\d{12,19}")) {
            return Reply.fail(Gateway.REFUSED, "信用卡卡号不正确");
        }
        return Reply.ok("手续费" + Ledger.money(fee(request, amount)) + "元");
    }

    /** The signed card payment of the bound reader becomes a transfer (800722) or repayment (800712) order. */
    static Reply createOrder(Request request) throws Exception {
        BigDecimal amount = Ledger.amount(request.get("TXAMT"));
        String cardNo = RechargeCodes.cardOfTrack(request.get("TracKInf"));
        if (amount == null) {
            return Reply.fail(Gateway.REFUSED, "交易金额不正确");
        }
        if (!RecordCodes.isPicture(request.get("SIGN_PIC"))) {
            return Reply.fail(Gateway.REFUSED, "请持卡人签名");
        }
        if (!boundReader(request, request.get("TERMID"))) {
            return Reply.fail(Gateway.REFUSED, "刷卡器未绑定");
        }
        if (Cards.bankCard(request, cardNo) == null) {
            return Reply.fail(Gateway.REFUSED, "无法识别的银行卡");
        }
        Map<String, String> order = new LinkedHashMap<String, String>();
        order.put("ORD_ID", request.state().nextId("T"));
        order.put("USRMP", request.user().phone);
        order.put("QUERYTYPE", "800712".equals(request.code()) ? "1" : "0");
        order.put("TXAMT", Ledger.money(amount));
        order.put("FEE", Ledger.money(fee(request, amount)));
        order.put("CARDNO", cardNo);
        order.put("TERMID", request.get("TERMID"));
        order.put("PAID", "0");
        request.state().table("transferOrders").add(order);
        Images.store(request.state(), order.get("ORD_ID") + "_sign.jpg", request.get("SIGN_PIC"));
        String pinKey = AccountCodes.hex(AccountCodes.tripleDes(Cipher.ENCRYPT_MODE, AccountCodes.MASTER_KEY,
                Request.hex(cardKey(request, cardNo))));
        return Reply.ok().put("ORD_ID", order.get("ORD_ID")).put("BANKPAYACNO", cardNo).put("PINKEY", pinKey);
    }

    /** Debits the order's card by the amount and the fee and pays the target card. */
    static Reply pay(Request request) throws Exception {
        String queryType = "800713".equals(request.code()) ? "1" : "0";
        Map<String, String> order = null;
        for (Map<String, String> row : request.state().table("transferOrders")) {
            if (row.get("ORD_ID").equals(request.get("ORD_ID")) && row.get("USRMP").equals(request.user().phone)
                    && row.get("QUERYTYPE").equals(queryType) && "0".equals(row.get("PAID"))) {
                order = row;
            }
        }
        if (order == null) {
            return Reply.fail(Gateway.REFUSED, "订单不存在或已支付");
        }
        BigDecimal amount = new BigDecimal(order.get("TXAMT"));
        BigDecimal total = amount.add(new BigDecimal(order.get("FEE")));
        String cardNo = order.get("CARDNO");
        String target = request.get("TGETACCNO");
        if (Ledger.amount(request.get("TXAMT")) == null || amount.compareTo(Ledger.amount(request.get("TXAMT"))) != 0
                || !target.matches("\\d{12,19}") || !request.has("TGETACCNAME")) {
            return Reply.fail(Gateway.REFUSED, "订单信息不完整");
        }
        String pin = payPin(request, order);
        if (!Cards.bankCard(request, cardNo).get("PIN").equals(pin)) {
            return Reply.fail(Gateway.WRONG_PIN, "密码错误");
        }
        if (Cards.bankBalance(request, cardNo).compareTo(total) < 0) {
            return Reply.fail(Gateway.REFUSED, "银行卡余额不足");
        }
        Cards.addBankBalance(request, cardNo, total.negate());
        if (Cards.bankCard(request, target) != null) {
            Cards.addBankBalance(request, target, amount);
        }
        order.put("PAID", "1");
        Map<String, String> record = Ledger.order(request.state(), request.user(), "5",
                "1".equals(queryType) ? "信用卡还款" : "转账汇款", amount);
        record.put("PRDORDNO", order.get("ORD_ID"));
        record.put("QUERYTYPE", queryType);
        record.put("FEE", order.get("FEE"));
        record.put("BANKPAYACNO", cardNo);
        record.put("TGETACCNO", target);
        record.put("TGETACCNAME", request.get("TGETACCNAME"));
        record.put("TERMID", order.get("TERMID"));
        record.put("SMSCONTENT", request.gateway().baseUrl() + "img/" + order.get("ORD_ID") + "_sign.jpg");
        return Reply.ok("交易成功，" + Ledger.money(amount) + "元已转入尾号" + target.substring(target.length() - 4) + "的银行卡");
    }

    /** The fee of the code's job (catalogue [transferfees]: a share RATE of the amount, at least MIN). */
    private static BigDecimal fee(Request request, BigDecimal amount) {
        Map<String, String> fee = request.data().find("transferfees", "QUERYTYPE",
                request.code().startsWith("80071") ? "1" : "0");
        BigDecimal share = amount.multiply(new BigDecimal(fee.get("RATE"))).setScale(2, RoundingMode.HALF_UP);
        return share.max(new BigDecimal(fee.get("MIN")));
    }

    /** Whether the serial names the user's bound reader (the screens may send it cut to 12 digits). */
    private static boolean boundReader(Request request, String serial) {
        String bound = request.user().get("TER_ACTION");
        return !bound.isEmpty() && serial.toUpperCase().startsWith(bound);
    }

    /** The PIN key of the user's card (hex), made at its first use. */
    private static String cardKey(Request request, String cardNo) {
        for (Map<String, String> key : request.state().table("cardKeys")) {
            if (key.get("USRMP").equals(request.user().phone) && key.get("CARDNO").equals(cardNo)) {
                return key.get("PINKEY");
            }
        }
        Map<String, String> key = new LinkedHashMap<String, String>();
        key.put("USRMP", request.user().phone);
        key.put("CARDNO", cardNo);
        key.put("PINKEY", ReaderCodes.newKey());
        request.state().table("cardKeys").add(key);
        return key.get("PINKEY");
    }

    /**
     * The PIN of 800702's PINBLK as BalanceQueryActivity makes it: under the user's working key, the
     * ISO block of the PIN typed on the phone, or the reader's own PIN block enciphered (single DES)
     * under the card's PIN key enciphered under the master key, XOR the PIN random (CARD_RANDOM: the
     * readers that take the PIN give the track and the PIN one random). null when it reads none.
     */
    private static String balancePin(Request request, String cardNo) throws Exception {
        String block = workingKeyBlock(request);
        String pin = block == null ? null : RechargeCodes.isoPin(block, cardNo);
        String random = request.get("CARD_RANDOM");
        if (pin != null || block == null || !random.matches("[0-9A-Fa-f]{16}")) {
            return pin;
        }
        String cardKey = AccountCodes.hex(AccountCodes.tripleDes(Cipher.ENCRYPT_MODE, AccountCodes.MASTER_KEY,
                Request.hex(cardKey(request, cardNo))));
        String readerBlock = AccountCodes.hex(RechargeCodes.des(Cipher.DECRYPT_MODE, xor(cardKey, random),
                Request.hex(block)));
        return readerPin(request, readerBlock, cardNo, request.get("TRMMODNO"));
    }

    /**
     * The PIN of 800723 / 800713's PINBLK as AccountTransferConfirmActivity makes it: under the
     * user's working key, the ISO block of the PIN typed on the phone (or taken in clear by the
     * reader screen), or the reader's own PIN block enciphered (single DES) under the order's PIN
     * key: for L01 that key enciphers the PIN random (CARD_RANDOM), for the QPOS readers the PIN
     * random is enciphered under the key deciphered under the master key. null when it reads none.
     */
    private static String payPin(Request request, Map<String, String> order) throws Exception {
        String block = workingKeyBlock(request);
        String cardNo = order.get("CARDNO");
        String pin = block == null ? null : RechargeCodes.isoPin(block, cardNo);
        String random = request.get("CARD_RANDOM");
        if (pin != null || block == null || !random.matches("[0-9A-Fa-f]{16}")) {
            return pin;
        }
        String key = cardKey(request, cardNo);
        if (!"L01".equals(request.get("TRATYP"))) {
            key = AccountCodes.hex(AccountCodes.tripleDes(Cipher.DECRYPT_MODE, AccountCodes.MASTER_KEY, Request.hex(key)));
        }
        String pinKey = AccountCodes.hex(AccountCodes.tripleDes(Cipher.ENCRYPT_MODE, key, Request.hex(random)));
        String readerBlock = AccountCodes.hex(RechargeCodes.des(Cipher.ENCRYPT_MODE, pinKey, Request.hex(block)));
        return readerPin(request, readerBlock, cardNo, order.get("TERMID"));
    }

    /** The PIN of a reader's PIN block: ISO format 0 over the card, in clear or under the PIN key issued to the reader. */
    private static String readerPin(Request request, String block, String cardNo, String serial) throws Exception {
        String pin = RechargeCodes.isoPin(block, cardNo);
        Map<String, String> keys = ReaderCodes.keysOf(request.state(), serial);
        if (pin == null && keys != null) {
            pin = RechargeCodes.isoPin(AccountCodes.hex(AccountCodes.tripleDes(Cipher.DECRYPT_MODE, keys.get("PINKEY"),
                    Request.hex(block))), cardNo);
        }
        return pin;
    }

    /** Byte-wise XOR of two hex texts, as long as the shorter. */
    private static String xor(String a, String b) {
        byte[] x = Request.hex(a);
        byte[] y = Request.hex(b);
        byte[] out = new byte[Math.min(x.length, y.length)];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (x[i] ^ y[i]);
        }
        return AccountCodes.hex(out);
    }

    /** PINBLK deciphered under the user's working PIN key (the PINKEY of 800011 holds it); null if no block. */
    private static String workingKeyBlock(Request request) throws Exception {
        String block = request.get("PINBLK");
        if (!block.matches("[0-9A-Fa-f]{16}")) {
            return null;
        }
        return AccountCodes.hex(AccountCodes.tripleDes(Cipher.DECRYPT_MODE, request.user().get("WORKKEY"),
                Request.hex(block)));
    }
}
