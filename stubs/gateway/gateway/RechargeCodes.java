/*
 * Part of the gateway replacement: recharging the account by swiping a bank card on the bound reader.
 * 800245 fee channels and 900157 the cash-recharge rate (catalogue [ratechannels]); 800220 creates the
 * card order from the signature and the track (table "cardOrders", keeping the signature SIGN_PIC,
 * a zone key ZMKDEKEY of its own and the card: the track's, or where the track names none the card
 * number 800222 sends); 800332 the order's photo (PIC_STR); 800222 charges the test bank's card,
 * checks its PIN where the keys let it, credits the account less the fee and records the order
 * (PAGEFLAGS 4) with its review and clearing states. A phone top-up paid by card (BIZTYPE D6, with
 * 800237's fields, no fee channel) keeps its number and face value on the order; 800222 then tops
 * that number up at the price instead of crediting the account, recorded as BillCodes records a
 * balance-paid top-up.
 */
package gateway;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

class RechargeCodes {

    /** The channel CashRechargeActivity pays with. */
    static final String CASH_CHANNEL = "CHNEL05";
    /** The settlement type credited at once (T+0); the others go to the frozen (swipe) account. */
    static final String SAME_DAY = "02";
    /** The BIZTYPE of a phone top-up. */
    static final String PHONE_TOP_UP = "D6";
    /** What a phone top-up's card order keeps besides the card. */
    private static final String[] TOP_UP_FIELDS = {"BIZTYPE", "REG_PHONE", "CARDNUM", "BELONG", "OPERATORID"};
    /**
     * Reader types whose PIN data the confirm screen deciphers with the order's zone key: it takes
     * the data as enciphered under the zone key's decryption of the track random (for 08 and X08
     * only a chip card's).
     */
    private static final List<String> ZONE_KEY_TYPES = Arrays.asList("L01", "L04", "L08", "L09", "L02");

    static void register(Gateway gateway) {
        gateway.on("800245", RechargeCodes::channels);
        gateway.on("900157", RechargeCodes::cashRate);
        gateway.on("800220", RechargeCodes::createOrder);
        gateway.on("800332", RechargeCodes::uploadPhoto);
        gateway.on("800222", RechargeCodes::pay);
    }

    static Reply channels(Request request) {
        Reply reply = Reply.ok();
        for (Map<String, String> channel : request.data().rows("ratechannels")) {
            reply.item("NODE").put("CHANNELNAME", channel.get("CHANNELNAME"))
                    .put("CHANNELVALUE", channel.get("CHANNELVALUE")).put("CHANNELCODE", channel.get("CHANNELCODE"));
        }
        return reply;
    }

    static Reply cashRate(Request request) {
        Map<String, String> channel = request.data().find("ratechannels", "CHANNELCODE", CASH_CHANNEL);
        return Reply.ok().put("TDS_RATE_VALUE", "充值费率" + channel.get("CHANNELVALUE"));
    }

    /** The signed card payment of the bound reader becomes an order awaiting its photo and payment. */
    static Reply createOrder(Request request) {
        State.User user = request.user();
        BigDecimal amount = Ledger.amount(request.get("TXAMT"));
        String bound = user.get("TER_ACTION");
        String cardNo = cardOfTrack(request.get("TracKInf"));
        if (amount == null) {
            return Reply.fail(Gateway.REFUSED, "交易金额不正确");
        }
        if (!RecordCodes.isPicture(request.get("SIGN_PIC"))) {
            return Reply.fail(Gateway.REFUSED, "请持卡人签名");
        }
        if (bound.isEmpty() || !request.get("TERMID").toUpperCase().startsWith(bound)) {
            return Reply.fail(Gateway.REFUSED, "刷卡器未绑定");
        }
        boolean topUp = PHONE_TOP_UP.equals(request.get("BIZTYPE"));
        Reply refused = topUp ? BillCodes.checkTopUp(request) : null;
        if (refused != null) {
            return refused;
        }
        if (!topUp && request.data().find("ratechannels", "CHANNELCODE", request.get("RATE_TYPE")) == null) {
            return Reply.fail(Gateway.REFUSED, "请选择费率类型");
        }
        Map<String, String> order = request.state().newRecord("cardOrders", user);
        order.put("ORD_ID", request.state().nextId("P"));
        order.put("TXAMT", Ledger.money(amount));
        order.put("CARDNO", Cards.bankCard(request, cardNo) == null ? "" : cardNo);
        order.put("TERMID", request.get("TERMID"));
        order.put("TRATYP", request.get("TRATYP"));
        order.put("RATE_TYPE", request.get("RATE_TYPE"));
        order.put("TXNTYPE", request.get("TXNTYPE"));
        order.put("ZMKDEKEY", ReaderCodes.newKey());
        order.put("SIGN_PIC", request.get("SIGN_PIC"));
        order.put("PIC_STR", "");
        order.put("PAID", "0");
        for (String field : TOP_UP_FIELDS) {
            order.put(field, request.get(field));
        }
        return Reply.ok().put("ORD_ID", order.get("ORD_ID")).put("ZMKDEKEY", order.get("ZMKDEKEY"))
                .put("BANKPAYACNO", order.get("CARDNO"));
    }

    static Reply uploadPhoto(Request request) {
        Map<String, String> order = request.state().record("cardOrders", request.user(), "ORD_ID", request.get("ORDER_ID"));
        if (order == null) {
            return Reply.fail(Gateway.REFUSED, "订单不存在");
        }
        if (!RecordCodes.isPicture(request.get("PIC_STR"))) {
            return Reply.fail(Gateway.REFUSED, "请上传照片");
        }
        order.put("PIC_STR", request.get("PIC_STR"));
        return Reply.ok("照片上传成功");
    }

    /** Charges the order's card and credits the account less the fee. */
    static Reply pay(Request request) throws Exception {
        Map<String, String> order = request.state().record("cardOrders", request.user(), "ORD_ID", request.get("ORD_ID"));
        if (order == null || "1".equals(order.get("PAID"))) {
            return Reply.fail(Gateway.REFUSED, "订单不存在或已支付");
        }
        BigDecimal amount = new BigDecimal(order.get("TXAMT"));
        if (order.get("PIC_STR").isEmpty() || Ledger.amount(request.get("AMOUNT")) == null
                || amount.compareTo(Ledger.amount(request.get("AMOUNT"))) != 0) {
            return Reply.fail(Gateway.REFUSED, "订单信息不完整");
        }
        if (order.get("CARDNO").isEmpty()) {
            order.put("CARDNO", Cards.cardNoOfTrack(request.get("CRDNO")));
        }
        String cardNo = order.get("CARDNO");
        if (Cards.bankCard(request, cardNo) == null) {
            return Reply.fail(Gateway.REFUSED, "无法识别的银行卡");
        }
        String pin = pin(request, order);
        Gateway.log("800222 PIN " + (pin == null ? "not readable with the keys held" : "read from the block"));
        if (pin != null && !pin.equals(Cards.bankCard(request, cardNo).get("PIN"))) {
            return Reply.fail(Gateway.WRONG_PIN, "密码错误");
        }
        if (Cards.bankBalance(request, cardNo).compareTo(amount) < 0) {
            return Reply.fail(Gateway.REFUSED, "银行卡余额不足");
        }
        Cards.addBankBalance(request, cardNo, amount.negate());
        order.put("PAID", "1");
        if (PHONE_TOP_UP.equals(order.get("BIZTYPE"))) {
            return BillCodes.topUp(request, order.get("REG_PHONE"), order.get("CARDNUM"), amount);
        }
        Map<String, String> channel = request.data().find("ratechannels", "CHANNELCODE", order.get("RATE_TYPE"));
        BigDecimal fee = amount.multiply(new BigDecimal(channel.get("RATE"))).setScale(2, RoundingMode.HALF_UP);
        State.User user = request.user();
        boolean sameDay = SAME_DAY.equals(order.get("TXNTYPE"));
        Ledger.add(user, sameDay ? Ledger.AVAILABLE : Ledger.FROZEN, amount.subtract(fee));
        Map<String, String> record = Ledger.order(request.state(), user, "4", "刷卡充值", amount);
        record.put("PRDORDNO", order.get("ORD_ID"));
        record.put("TXNTYPE", order.get("TXNTYPE"));
        record.put("RATE_TYPE", order.get("RATE_TYPE"));
        record.put("FEE", Ledger.money(fee));
        record.put("BANKPAYACNO", cardNo);
        record.put("TERMID", order.get("TERMID"));
        settle(record, sameDay);
        return Reply.ok("交易成功，到账" + Ledger.money(amount.subtract(fee)) + "元");
    }

    /**
     * The review and clearing states of a swipe recharge's record, as the record screens name them:
     * reviewed and paid out (T+0 at once, the others when 511001 takes them out of the frozen
     * account), or not yet.
     */
    static void settle(Map<String, String> record, boolean cleared) {
        record.put("TAUDITSTATUSCODE", cleared ? "01" : "00");
        record.put("TAUDITSTATUSNAME", cleared ? "审核通过" : "未审核");
        record.put("LIQSTATUS", cleared ? "02" : "00");
        record.put("LIQSTATUENAME", cleared ? "付款成功" : "未处理");
    }

    /**
     * The PIN the cardholder gave, from PINBLK as the confirm screen sends it: P84 sends the block
     * of its reader, which is under the user's PIN key as the app holds it (PINKEY of 800011);
     * the readers of ZONE_KEY_TYPES (and 08, X08 with a chip card) send their own PIN block
     * deciphered under the zone key's decryption of the track random, which enciphering undoes,
     * and a QPOS reader's block is then under the PIN key issued to it; the others send the ISO
     * format-0 block of the PIN typed on the phone, in clear. null when the block is no format-0
     * block of the card's number, so the keys don't let it be read.
     */
    static String pin(Request request, Map<String, String> order) throws Exception {
        String block = request.get("PINBLK");
        String type = request.get("TRATYP");
        if (!block.matches("[0-9A-Fa-f]{16}")) {
            return null;
        }
        if ("P84".equals(type)) {
            block = AccountCodes.hex(AccountCodes.tripleDes(Cipher.DECRYPT_MODE, AccountCodes.pinKey(request.user()),
                    Request.hex(block)));
        }
        boolean chip = "02".equals(request.get("MEDIATYPE"));
        if (ZONE_KEY_TYPES.contains(type) || chip && ("08".equals(type) || "X08".equals(type))) {
            String random = request.get("CARD_RANDOM");
            if (!random.matches("([0-9A-Fa-f]{16}){1,3}")) {
                return null;
            }
            String sessionKey = AccountCodes.hex(AccountCodes.tripleDes(Cipher.DECRYPT_MODE, order.get("ZMKDEKEY"),
                    Request.hex(random)));
            block = AccountCodes.hex(des(Cipher.ENCRYPT_MODE, sessionKey, Request.hex(block)));
            Map<String, String> keys = ReaderCodes.keysOf(request.state(), order.get("TERMID"));
            if (keys != null) {
                block = AccountCodes.hex(AccountCodes.tripleDes(Cipher.DECRYPT_MODE, keys.get("PINKEY"),
                        Request.hex(block)));
            }
        }
        String pin = isoPin(block, request.get("CRDNO"));
        return pin != null ? pin : isoPin(block, order.get("CARDNO"));
    }

    /** The PIN of an ISO 9564 format-0 block over the card number; null when it is none. */
    static String isoPin(String block, String cardNo) {
        String digits = cardNo.replaceAll("\\D", "");
        String account = digits.length() > 1 ? digits.substring(Math.max(0, digits.length() - 13), digits.length() - 1) : "";
        StringBuilder panField = new StringBuilder(account);
        while (panField.length() < 16) {
            panField.insert(0, '0');
        }
        byte[] pinField = Request.hex(block);
        byte[] pan = Request.hex(panField.toString());
        for (int i = 0; i < 8; i++) {
            pinField[i] ^= pan[i];
        }
        String field = AccountCodes.hex(pinField);
        int length = Character.digit(field.charAt(1), 16);
        if (field.charAt(0) != '0' || length < 4 || length > 12
                || !field.matches("0.\\d{" + length + "}F{" + (14 - length) + "}")) {
            return null;
        }
        return field.substring(2, 2 + length);
    }

    /** The card number of track data as the reader screens send it ("0|24|0|" and the track). */
    static String cardOfTrack(String track) {
        return Cards.cardNoOfTrack(track.substring(track.lastIndexOf('|') + 1));
    }

    /** DES (8-byte key) or 3DES (16-byte key), ECB without padding, as the app's CipherUtil. */
    static byte[] des(int mode, String hexKey, byte[] data) throws Exception {
        return hexKey.length() == 16 ? AccountCodes.tripleDes(mode, hexKey + hexKey, data)
                : AccountCodes.tripleDes(mode, hexKey, data);
    }
}
