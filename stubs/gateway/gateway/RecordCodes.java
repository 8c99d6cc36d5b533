/*
 * Part of the gateway replacement: the record lists and order details, read from the orders of the
 * table "orders" (Ledger). 800017 swipe (BUSITYPE 1: PAGEFLAGS 2 and 4) and clearing records
 * (BUSITYPE 2: withdrawals, PAGEFLAGS 3 and 7) with their filters, 800029 order detail, 800027
 * withdrawal detail, 900017 orders waiting for material (QMSTATUS or FKSTATUS "2"), 800666 that
 * material, 511015 transfer and repayment records (QUERYTYPE "0" / "1").
 * Order fields read besides Ledger.order's: TXNTYPE (settlement type), TAUDITSTATUSCODE (review),
 * LIQSTATUS and LIQSTATUENAME (clearing), BANKPAYACNO, BANKNAME, TGETACCNO, SMSCONTENT, FAILSMR,
 * REFUSESMR, FORZSTATUENAME, TRANSORTNAME, QMSTATUS, FKSTATUS, MESSAGE, QUERYTYPE.
 */
package gateway;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

class RecordCodes {

    /** Review states of a card order (TAUDITSTATUSCODE), as the record screens name them. */
    private static final String[][] AUDIT_NAMES = {{"00", "未审核"}, {"01", "审核通过"}, {"02", "审核拒绝"},
        {"03", "审核中"}, {"04", "重新审核"}, {"12", "转至待付款"}};

    private static final String[] ROW = {"PRDORDNO", "PAGEFLAGS", "PRDNAME", "ORDAMT", "ORDERDATE", "ORDSTATUS",
        "ORDSTATUSNAME", "LIQSTATUENAME"};

    static void register(Gateway gateway) {
        gateway.on("800017", RecordCodes::records);
        gateway.on("800029", RecordCodes::orderDetail);
        gateway.on("800027", RecordCodes::withdrawalDetail);
        gateway.on("900017", RecordCodes::ordersWaitingForMaterial);
        gateway.on("800666", RecordCodes::supplyMaterial);
        gateway.on("511015", RecordCodes::transferRecords);
    }

    static Reply records(Request request) {
        boolean clearing = "2".equals(request.get("BUSITYPE"));
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Map<String, String> order : Ledger.orders(request.state(), request.user())) {
            String flags = order.get("PAGEFLAGS");
            boolean listed = clearing ? "3".equals(flags) || "7".equals(flags) : "2".equals(flags) || "4".equals(flags);
            if (listed && matches(request, "TXNTYPE", order, "TXNTYPE")
                    && matches(request, "TAUDITSTATUSCODE", order, "TAUDITSTATUSCODE")
                    && matches(request, "ORDSTATUS", order, clearing ? "LIQSTATUS" : "ORDSTATUS")) {
                rows.add(order);
            }
        }
        return Ledger.page(request, rows, "GRP", ROW);
    }

    /** An empty filter lets every order through. */
    private static boolean matches(Request request, String filter, Map<String, String> order, String field) {
        return !request.has(filter) || request.get(filter).equals(order.get(field));
    }

    static Reply orderDetail(Request request) {
        Map<String, String> order = Ledger.findOrder(request.state(), request.user(), request.get("prdOrdNo"));
        if (order == null) {
            return Reply.fail(Gateway.REFUSED, "订单不存在");
        }
        Reply reply = Reply.ok().put("TRANSORTNAME", transactionName(order)).put("TAUDITSTATUS", auditName(order));
        for (String field : new String[] {"PRDORDNO", "ORDAMT", "ORDERDATE", "ORDSTATUSNAME", "BANKPAYACNO",
            "LIQSTATUENAME", "FORZSTATUENAME", "SMSCONTENT", "REFUSESMR", "FAILSMR", "QMSTATUS", "FKSTATUS", "MESSAGE"}) {
            reply.put(field, order.get(field));
        }
        return reply;
    }

    static Reply withdrawalDetail(Request request) {
        Map<String, String> order = Ledger.findOrder(request.state(), request.user(), request.get("prdOrdNo"));
        if (order == null || !("3".equals(order.get("PAGEFLAGS")) || "7".equals(order.get("PAGEFLAGS")))) {
            return Reply.fail(Gateway.REFUSED, "提现订单不存在");
        }
        return Reply.ok().put("TRANSORTNAME", transactionName(order)).put("ORDSTATUSNAME", order.get("ORDSTATUSNAME"))
                .put("CASHAMT", order.get("ORDAMT")).put("PRDORDNO", order.get("PRDORDNO"))
                .put("BANKNAME", order.get("BANKNAME")).put("BANKNO", order.get("BANKPAYACNO"))
                .put("ORDERDATE", order.get("ORDERDATE")).put("FAILSMR", order.get("FAILSMR"));
    }

    static Reply ordersWaitingForMaterial(Request request) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Map<String, String> order : Ledger.orders(request.state(), request.user())) {
            if ("2".equals(order.get("QMSTATUS")) || "2".equals(order.get("FKSTATUS"))) {
                rows.add(order);
            }
        }
        return Ledger.page(request, rows, "GRP", ROW);
    }

    /** A new signature (QMSTATUS "2") and/or risk photo (FKSTATUS "2") for an order; both kept with it. */
    static Reply supplyMaterial(Request request) {
        Map<String, String> order = Ledger.findOrder(request.state(), request.user(), request.get("PRDORDNO"));
        if (order == null) {
            return Reply.fail(Gateway.REFUSED, "订单不存在");
        }
        boolean sign = "2".equals(order.get("QMSTATUS"));
        boolean photo = "2".equals(order.get("FKSTATUS"));
        if (!sign && !photo) {
            return Reply.fail(Gateway.REFUSED, "该订单无需补充材料");
        }
        if (sign && !isPicture(request.get("SIGN_PIC"))) {
            return Reply.fail(Gateway.REFUSED, "请重新上传持卡人签名");
        }
        if (photo && !isPicture(request.get("PIC_STR"))) {
            return Reply.fail(Gateway.REFUSED, "请上传风控照片");
        }
        if (sign) {
            Images.store(request.state(), order.get("PRDORDNO") + "_sign.jpg", request.get("SIGN_PIC"));
            order.put("QMSTATUS", "1");
        }
        if (photo) {
            Images.store(request.state(), order.get("PRDORDNO") + "_risk.jpg", request.get("PIC_STR"));
            order.put("FKSTATUS", "1");
        }
        return Reply.ok("资料已提交，请等待审核");
    }

    static Reply transferRecords(Request request) {
        return Ledger.page(request, Ledger.orders(request.state(), request.user(), "QUERYTYPE", request.get("QUERYTYPE")),
                "GRP", "ORDNO=PRDORDNO", "ORDSTATUS=ORDSTATUSNAME", "TXAMT=ORDAMT", "ACTDAT=ORDERDATE", "BANKPAYACNO",
                "TGETACCNO", "SMSCONTENT");
    }

    /** Base64 text that decodes to something. */
    static boolean isPicture(String base64) {
        try {
            return Base64.getMimeDecoder().decode(base64).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String transactionName(Map<String, String> order) {
        String name = order.get("TRANSORTNAME");
        return name == null ? order.get("PRDNAME") : name;
    }

    private static String auditName(Map<String, String> order) {
        for (String[] audit : AUDIT_NAMES) {
            if (audit[0].equals(order.get("TAUDITSTATUSCODE"))) {
                return audit[1];
            }
        }
        return "";
    }
}
