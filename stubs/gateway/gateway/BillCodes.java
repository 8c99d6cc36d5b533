/*
 * Part of the gateway replacement: paying from the balance. 800235 phone attribution and face values,
 * 800237 phone top-up, 800254/800255/800256 utility provinces, cities and pay units, 800257 a bill,
 * 800258 paying it, 511010 the records of both (BUSITYPE 1 top-ups, 2 bills). The bills due are in the
 * catalogue; a paid one is kept in the table "paidBills". A top-up paid by card is RechargeCodes'
 * card order, checked and recorded here.
 */
package gateway;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class BillCodes {

    static void register(Gateway gateway) {
        gateway.on("800235", BillCodes::phoneInfo);
        gateway.on("800237", BillCodes::phoneTopUp);
        gateway.on("800254", request -> units(request, "PROVINCEID", "PROVINCENAME"));
        gateway.on("800255", request -> units(request, "CITYID", "CITYNAME", "PROVINCEID"));
        gateway.on("800256", request -> units(request, "PAYUNITID", "PAYUNITNAME", "PROVINCEID", "CITYID"));
        gateway.on("800257", BillCodes::bill);
        gateway.on("800258", BillCodes::payBill);
        gateway.on("511010", BillCodes::records);
    }

    /** The carrier of a phone number by its first three digits; null if none. */
    static Map<String, String> carrier(Request request, String phone) {
        if (!phone.matches("1\\d{10}")) {
            return null;
        }
        for (Map<String, String> row : request.data().rows("phonecarriers")) {
            if (("," + row.get("PREFIXES") + ",").contains("," + phone.substring(0, 3) + ",")) {
                return row;
            }
        }
        return null;
    }

    static Reply phoneInfo(Request request) {
        String phone = request.get("REG_PHONE");
        Map<String, String> carrier = carrier(request, phone);
        if (carrier == null) {
            return Reply.fail(Gateway.REFUSED, "暂不支持该号码充值");
        }
        Reply reply = Reply.ok().put("BELONG", request.data().find("phoneregions", "DIGIT", phone.substring(3, 4))
                .get("BELONG")).put("CARD_TYPE", carrier.get("CARD_TYPE")).put("OPERATORID", carrier.get("OPERATORID"));
        for (Map<String, String> value : request.data().rows("phonevalues")) {
            if (value.get("OPERATORID").equals(carrier.get("OPERATORID"))) {
                reply.item("DATA").put("ACTPRICE", value.get("ACTPRICE")).put("TXAMT", value.get("TXAMT"));
            }
        }
        return reply;
    }

    /** Takes the face value's catalogue price from the balance and records the top-up. */
    static Reply phoneTopUp(Request request) throws Exception {
        Reply refused = checkTopUp(request);
        if (refused != null) {
            return refused;
        }
        BigDecimal price = Ledger.amount(request.get("TXAMT"));
        refused = AccountCodes.payFromBalance(request, price, "可用余额不足");
        if (refused != null) {
            return refused;
        }
        return topUp(request, request.get("REG_PHONE"), request.get("CARDNUM"), price);
    }

    /**
     * null when the request's number (REG_PHONE) has a carrier whose face value CARDNUM is priced at
     * TXAMT, as 800235 quoted it (so also for 800220 of a top-up paid by card); else the refusal.
     */
    static Reply checkTopUp(Request request) {
        Map<String, String> carrier = carrier(request, request.get("REG_PHONE"));
        if (carrier == null) {
            return Reply.fail(Gateway.REFUSED, "暂不支持该号码充值");
        }
        Map<String, String> value = null;
        for (Map<String, String> row : request.data().rows("phonevalues")) {
            if (row.get("OPERATORID").equals(carrier.get("OPERATORID")) && row.get("ACTPRICE").equals(request.get("CARDNUM"))) {
                value = row;
            }
        }
        if (value == null) {
            return Reply.fail(Gateway.REFUSED, "请选择充值面额");
        }
        BigDecimal sent = Ledger.amount(request.get("TXAMT"));
        if (sent == null || sent.compareTo(new BigDecimal(value.get("TXAMT"))) != 0) {
            return Reply.fail(Gateway.REFUSED, "充值价格已变动，请重新选择面额");
        }
        return null;
    }

    /** Tops the number up by the face value, paid at the price, and records it for 511010. */
    static Reply topUp(Request request, String phone, String faceValue, BigDecimal price) {
        String name = carrier(request, phone).get("CARD_TYPE") + "话费充值" + faceValue + "元";
        record(request, request.user(), "1", phone, name, price);
        return Reply.ok("充值成功，" + phone + "已充值" + faceValue + "元");
    }

    private static void record(Request request, State.User user, String busiType, String majorNo, String name,
            BigDecimal amount) {
        Map<String, String> order = Ledger.order(request.state(), user, "", name, amount);
        order.put("LIST", "511010");
        order.put("BUSITYPE", busiType);
        order.put("MAJORNO", majorNo);
    }

    static Reply records(Request request) {
        return Ledger.page(request, Ledger.orders(request.state(), request.user(), "LIST", "511010", "BUSITYPE",
                request.get("BUSITYPE")), "GRP", "ADATE=ORDERDATE", "MAJORNO", "TXAMT=ORDAMT", "PRDNAME", "ORDSTATUSNAME");
    }

    /**
     * The distinct (id, name) pairs of the project's pay units whose fields match the request's (the
     * parents' ids), as RESULTS items.
     */
    static Reply units(Request request, String idField, String nameField, String... parents) {
        List<String> ids = new ArrayList<String>();
        Reply reply = Reply.ok();
        for (Map<String, String> unit : request.data().rows("payunits")) {
            boolean match = unit.get("PAYPROJECTID").equals(request.get("PAYPROJECTID"));
            for (String parent : parents) {
                match = match && unit.get(parent).equals(request.get(parent));
            }
            if (match && !ids.contains(unit.get(idField))) {
                ids.add(unit.get(idField));
                reply.item("RESULTS").put(idField, unit.get(idField)).put(nameField, unit.get(nameField));
            }
        }
        return ids.isEmpty() ? Reply.fail(Gateway.REFUSED, "该地区暂未开通此项缴费") : reply;
    }

    /** The bill due of the unit's customer number; null when there is none or it is paid. */
    static Map<String, String> dueBill(Request request) {
        Map<String, String> key = new LinkedHashMap<String, String>();
        key.put("PAYUNITID", request.get("PAYUNITID"));
        key.put("ACCOUNT", request.get("ACCOUNT"));
        if (request.state().table("paidBills").contains(key)) {
            return null;
        }
        for (Map<String, String> bill : request.data().rows("bills")) {
            if (bill.get("PAYUNITID").equals(key.get("PAYUNITID")) && bill.get("ACCOUNT").equals(key.get("ACCOUNT"))) {
                return bill;
            }
        }
        return null;
    }

    /** BALANCE is what paying the bill costs: the amount due and the fee. */
    static Reply bill(Request request) {
        Map<String, String> bill = dueBill(request);
        if (bill == null) {
            return Reply.fail(Gateway.REFUSED, "该账号暂无待缴账单");
        }
        return Reply.ok().put("BALANCE", cost(bill)).put("CONTRACTNO", bill.get("CONTRACTNO"))
                .put("USERCODE", bill.get("USERCODE")).put("ACCOUNTNAME", bill.get("ACCOUNTNAME"))
                .put("TXNAMT", bill.get("TXNAMT")).put("FEETYPE", bill.get("FEETYPE")).put("FEE", bill.get("FEE"));
    }

    private static String cost(Map<String, String> bill) {
        return Ledger.money(new BigDecimal(bill.get("TXNAMT")).add(new BigDecimal(bill.get("FEE"))));
    }

    static Reply payBill(Request request) throws Exception {
        State.User user = request.user();
        Map<String, String> bill = dueBill(request);
        if (bill == null) {
            return Reply.fail(Gateway.REFUSED, "该账号暂无待缴账单");
        }
        if (!cost(bill).equals(request.get("ACTPRICE"))) {
            return Reply.fail(Gateway.REFUSED, "账单金额已变动，请重新查询");
        }
        BigDecimal amount = new BigDecimal(cost(bill));
        Reply refused = AccountCodes.payFromBalance(request, amount, "可用余额不足");
        if (refused != null) {
            return refused;
        }
        Map<String, String> paid = new LinkedHashMap<String, String>();
        paid.put("PAYUNITID", bill.get("PAYUNITID"));
        paid.put("ACCOUNT", bill.get("ACCOUNT"));
        request.state().table("paidBills").add(paid);
        Map<String, String> unit = request.data().find("payunits", "PAYUNITID", bill.get("PAYUNITID"));
        record(request, user, "2", bill.get("ACCOUNT"), unit.get("PAYUNITNAME") + "缴费", amount);
        return Reply.ok("缴费成功，已缴纳" + Ledger.money(amount) + "元");
    }
}
