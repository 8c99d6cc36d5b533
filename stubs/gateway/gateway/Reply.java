/*
 * Part of the gateway replacement: one reply, written as the one-line XML that the app's parsers read
 * (XML declaration, ROOT, RSPCOD and RSPMSG, leaf fields, list items repeated under their parent).
 */
package gateway;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Reply {

    private final String name;
    private final List<Object[]> entries = new ArrayList<Object[]>();

    private Reply(String name) {
        this.name = name;
    }

    public static Reply ok() {
        return ok("交易成功");
    }

    public static Reply ok(String message) {
        return fail(Gateway.OK, message);
    }

    public static Reply fail(String code, String message) {
        return new Reply("ROOT").put("RSPCOD", code).put("RSPMSG", message);
    }

    public Reply put(String field, Object value) {
        entries.add(new Object[] {field, value == null ? "" : value.toString()});
        return this;
    }

    public Reply putAll(Map<String, String> fields) {
        for (Map.Entry<String, String> e : fields.entrySet()) {
            put(e.getKey(), e.getValue());
        }
        return this;
    }

    /** Puts those of the fields that the values hold, in this order. */
    public Reply putPresent(Map<String, String> values, String... fields) {
        for (String field : fields) {
            if (values.containsKey(field)) {
                put(field, values.get(field));
            }
        }
        return this;
    }

    /** Adds each row as a list item named itemName with all its fields. */
    public Reply items(String itemName, List<Map<String, String>> rows) {
        for (Map<String, String> row : rows) {
            item(itemName).putAll(row);
        }
        return this;
    }

    /** Adds a list item (or nested element) named itemName and returns it. */
    public Reply item(String itemName) {
        Reply child = new Reply(itemName);
        entries.add(new Object[] {itemName, child});
        return child;
    }

    public String code() {
        for (Object[] e : entries) {
            if ("RSPCOD".equals(e[0])) {
                return (String) e[1];
            }
        }
        return "";
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(name).append('>');
        for (Object[] e : entries) {
            if (e[1] instanceof Reply) {
                ((Reply) e[1]).write(sb);
            } else {
                sb.append('<').append(e[0]).append('>').append(escape((String) e[1])).append("</").append(e[0]).append('>');
            }
        }
        sb.append("</").append(name).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", " ");
    }
}
