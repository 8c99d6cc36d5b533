/*
 * Part of the gateway replacement: money. Each user's accounts are user fields (AVAILACASH available,
 * FROZCASH frozen, CLEARCASH clearing; CASH is their sum), and every movement is an order record in the
 * table "orders" (reply fields: PRDORDNO, USRMP, PAGEFLAGS, PRDNAME, ORDAMT, ORDERDATE, ORDSTATUS, ...).
 */
package gateway;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Ledger {

    public static final String AVAILABLE = "AVAILACASH";
    public static final String FROZEN = "FROZCASH";
    public static final String CLEARING = "CLEARCASH";

    /** Rows a paged list sends per page. */
    public static final int PAGE_SIZE = 10;

    /** A positive amount of yuan with at most two decimals; null when the text is not one. */
    public static BigDecimal amount(String text) {
        try {
            BigDecimal amount = new BigDecimal(text.trim());
            return amount.signum() > 0 && amount.scale() <= 2 ? amount.setScale(2) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    public static BigDecimal balance(State.User user, String account) {
        String value = user.get(account);
        return value.isEmpty() ? BigDecimal.ZERO.setScale(2) : new BigDecimal(value);
    }

    /** Adds delta (negative: takes) to one account of the user and updates the total CASH. */
    public static void add(State.User user, String account, BigDecimal delta) {
        user.fields.put(account, money(balance(user, account).add(delta)));
        user.fields.put("CASH", money(balance(user, AVAILABLE).add(balance(user, FROZEN)).add(balance(user, CLEARING))));
    }

    /** Takes amount from the user's available balance; false (and nothing taken) when it is short. */
    public static boolean take(State.User user, BigDecimal amount) {
        if (balance(user, AVAILABLE).compareTo(amount) < 0) {
            return false;
        }
        add(user, AVAILABLE, amount.negate());
        return true;
    }

    /** Records a new successful order of the user and returns it (callers add their own fields). */
    public static Map<String, String> order(State state, State.User user, String pageFlags, String name,
            BigDecimal amount) {
        Map<String, String> order = new LinkedHashMap<String, String>();
        order.put("PRDORDNO", state.nextId("P"));
        order.put("USRMP", user.phone);
        order.put("PAGEFLAGS", pageFlags);
        order.put("PRDNAME", name);
        order.put("ORDAMT", money(amount));
        order.put("ORDERDATE", now("yyyy-MM-dd HH:mm:ss"));
        order.put("ORDSTATUS", "01");
        order.put("ORDSTATUSNAME", "成功");
        state.table("orders").add(order);
        return order;
    }

    /** The user's orders whose fields have the given values (field, value, field, value, ...), newest first. */
    public static List<Map<String, String>> orders(State state, State.User user, String... filters) {
        return state.records("orders", user, filters);
    }

    /** The user's order with this id; null if none. */
    public static Map<String, String> findOrder(State state, State.User user, String orderNo) {
        return state.record("orders", user, "PRDORDNO", orderNo);
    }

    /**
     * One page (PAGENUM, 1-based) of rows as repeated items, with ALLPAGENUM; each row sends the given
     * fields (the row's own field name, or "REPLYNAME=FIELD" to send it under another name).
     */
    public static Reply page(Request request, List<Map<String, String>> rows, String item, String... fields) {
        int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int pageNum;
        try {
            pageNum = Integer.parseInt(request.get("PAGENUM"));
        } catch (NumberFormatException e) {
            pageNum = 1;
        }
        Reply reply = Reply.ok().put("ALLPAGENUM", pages);
        for (int i = (pageNum - 1) * PAGE_SIZE; i >= 0 && i < rows.size() && i < pageNum * PAGE_SIZE; i++) {
            Reply row = reply.item(item);
            for (String field : fields) {
                int eq = field.indexOf('=');
                String value = rows.get(i).get(eq < 0 ? field : field.substring(eq + 1));
                row.put(eq < 0 ? field : field.substring(0, eq), value);
            }
        }
        return reply;
    }

    public static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
