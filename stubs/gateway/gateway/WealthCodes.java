/*
 * Part of the gateway replacement: the wealth product. Its principal is the user field USRBAL; buying
 * (800266) moves money from AVAILACASH into it, redeeming (800267) back, each an order (PAGEFLAGS 8,
 * FUND "1" in / "2" out). 800268 lists those orders, 900162 the daily income that the principal
 * earned at the catalogue's annual yield ([wealth] ANNUALIYEAR), 800269 the movements of the
 * available balance (CASTYPE "1" in, "2" out): an order's CASHFLOW field, else PAGEFLAGS 4 (recharge)
 * in and 3/7 (withdrawal) out.
 */
package gateway;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class WealthCodes {

    static final String BALANCE = "USRBAL";

    /** Days of income that 900162 lists at most. */
    private static final int INCOME_DAYS = 90;

    static void register(Gateway gateway) {
        gateway.on("800266", WealthCodes::buy);
        gateway.on("800267", WealthCodes::redeem);
        gateway.on("800268", WealthCodes::fundRecords);
        gateway.on("900162", WealthCodes::incomeDetail);
        gateway.on("800269", WealthCodes::cashRecords);
    }

    static Reply buy(Request request) throws Exception {
        Reply refused = AccountCodes.checkTransfer(request, "转入");
        if (refused != null) {
            return refused;
        }
        BigDecimal amount = Ledger.amount(request.get("TXAMT"));
        State.User user = request.user();
        if (!Ledger.take(user, amount)) {
            return Reply.fail(Gateway.REFUSED, "可用余额不足");
        }
        user.fields.put(BALANCE, Ledger.money(Ledger.balance(user, BALANCE).add(amount)));
        record(request, "1", "2", name(request) + "转入", amount);
        return Reply.ok("转入成功，" + Ledger.money(amount) + "元已转入" + name(request));
    }

    static Reply redeem(Request request) throws Exception {
        Reply refused = AccountCodes.checkTransfer(request, "转出");
        if (refused != null) {
            return refused;
        }
        BigDecimal amount = Ledger.amount(request.get("TXAMT"));
        State.User user = request.user();
        if (Ledger.balance(user, BALANCE).compareTo(amount) < 0) {
            return Reply.fail(Gateway.REFUSED, "转出金额超过" + name(request) + "余额");
        }
        user.fields.put(BALANCE, Ledger.money(Ledger.balance(user, BALANCE).subtract(amount)));
        Ledger.add(user, Ledger.AVAILABLE, amount);
        record(request, "2", "1", name(request) + "转出", amount);
        return Reply.ok("转出成功，" + Ledger.money(amount) + "元已转入可用余额");
    }

    private static void record(Request request, String fund, String cashFlow, String name, BigDecimal amount) {
        Map<String, String> order = Ledger.order(request.state(), request.user(), "8", name, amount);
        order.put("FUND", fund);
        order.put("CASHFLOW", cashFlow);
    }

    static Reply fundRecords(Request request) {
        return Ledger.page(request, Ledger.orders(request.state(), request.user(), "FUND", request.get("CASTYPE")),
                "GRP", "TXAMT=ORDAMT", "ACTDAT=ORDERDATE", "ORDSTATUS=ORDSTATUSNAME");
    }

    static Reply cashRecords(Request request) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Map<String, String> order : Ledger.orders(request.state(), request.user())) {
            String flow = order.get("CASHFLOW");
            if (flow == null) {
                String flags = order.get("PAGEFLAGS");
                flow = "4".equals(flags) ? "1" : "3".equals(flags) || "7".equals(flags) ? "2" : "";
            }
            if (flow.equals(request.get("CASTYPE"))) {
                rows.add(order);
            }
        }
        return Ledger.page(request, rows, "GRP", "TXAMT=ORDAMT", "ACTDAT=ORDERDATE", "ORDSTATUS=ORDSTATUSNAME");
    }

    static Reply incomeDetail(Request request) {
        Reply reply = Reply.ok();
        String rate = dailyRatePer10000(request.data()).toPlainString();
        for (String[] day : income(request.state(), request.data(), request.user())) {
            reply.item("GRP").put("PROFITDATE", day[0]).put("WHENDAYPRI", day[1]).put("DFEERAT", rate)
                    .put("PROFITMONEY", day[2]);
        }
        return reply;
    }

    /**
     * The user's daily income, newest first: {yyyyMMdd, principal held that day, income}, for each
     * day after the first transfer in up to yesterday (the principal of a day is what the orders of
     * the days before left).
     */
    static List<String[]> income(State state, Data data, State.User user) {
        List<Map<String, String>> orders = Ledger.orders(state, user, "PAGEFLAGS", "8");
        List<String[]> days = new ArrayList<String[]>();
        if (orders.isEmpty()) {
            return days;
        }
        BigDecimal yearly = new BigDecimal(data.row("wealth").get("ANNUALIYEAR"));
        LocalDate today = LocalDate.now();
        LocalDate first = date(orders.get(orders.size() - 1));
        for (LocalDate day = first.plusDays(1); day.isBefore(today) && days.size() < INCOME_DAYS; day = day.plusDays(1)) {
            BigDecimal principal = BigDecimal.ZERO;
            for (Map<String, String> order : orders) {
                if (date(order).isBefore(day)) {
                    BigDecimal amount = new BigDecimal(order.get("ORDAMT"));
                    principal = "1".equals(order.get("FUND")) ? principal.add(amount) : principal.subtract(amount);
                }
            }
            BigDecimal profit = principal.multiply(yearly).divide(new BigDecimal(36500), 2, RoundingMode.HALF_UP);
            days.add(0, new String[] {day.format(DateTimeFormatter.BASIC_ISO_DATE), Ledger.money(principal),
                Ledger.money(profit)});
        }
        return days;
    }

    /** Income of 10,000 yuan a day at the catalogue's annual yield. */
    static BigDecimal dailyRatePer10000(Data data) {
        return new BigDecimal(data.row("wealth").get("ANNUALIYEAR")).multiply(new BigDecimal(100))
                .divide(new BigDecimal(365), 4, RoundingMode.HALF_UP);
    }

    private static LocalDate date(Map<String, String> order) {
        return LocalDate.parse(order.get("ORDERDATE").substring(0, 10));
    }

    private static String name(Request request) {
        return request.data().row("wealth").get("FN00003");
    }
}
