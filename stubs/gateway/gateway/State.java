/*
 * Part of the gateway replacement: its state in memory. Users (keyed by phone, with their fields as the
 * replies name them), sessions, SMS codes, and named tables of records (orders, cards, ...), each record a
 * map of reply fields. The gateway calls the handlers one at a time, so nothing here locks.
 */
package gateway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class State {

    public static class User {
        public final String phone;
        public String loginPwd;
        /** null until the user sets a pay password. */
        public String payPwd;
        public final Map<String, String> fields = new LinkedHashMap<String, String>();

        User(String phone) {
            this.phone = phone;
        }

        public String get(String field) {
            String value = fields.get(field);
            return value == null ? "" : value;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Set<String> sessions = new HashSet<String>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, List<Map<String, String>>> tables = new HashMap<String, List<Map<String, String>>>();
    private long sequence = 1;

    /** The user with this phone, else the one with this real name (USERNAME); null if none. */
    public User user(String phoneOrName) {
        if (phoneOrName == null || phoneOrName.isEmpty()) {
            return null;
        }
        User user = users.get(phoneOrName);
        if (user == null) {
            for (User u : users.values()) {
                if (phoneOrName.equals(u.fields.get("USERNAME"))) {
                    return u;
                }
            }
        }
        return user;
    }

    /** The user with this phone (not a real name); null if none. */
    public User userWithPhone(String phone) {
        return users.get(phone);
    }

    public User addUser(String phone, String loginPwd) {
        User user = new User(phone);
        user.loginPwd = loginPwd;
        users.put(phone, user);
        return user;
    }

    public List<User> users() {
        return new ArrayList<User>(users.values());
    }

    public boolean loggedIn(User user) {
        return user != null && sessions.contains(user.phone);
    }

    public void login(User user) {
        sessions.add(user.phone);
    }

    public void logout(User user) {
        sessions.remove(user.phone);
    }

    public void putSmsCode(String phone, String code) {
        smsCodes.put(phone, code);
    }

    /** The last SMS code sent to this phone (tests read it here, as a user reads the message). */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public String removeSmsCode(String phone) {
        return smsCodes.remove(phone);
    }

    /** The records of a named table, created empty on first use. */
    public List<Map<String, String>> table(String name) {
        List<Map<String, String>> table = tables.get(name);
        if (table == null) {
            table = new ArrayList<Map<String, String>>();
            tables.put(name, table);
        }
        return table;
    }

    /** The user's records (USRMP) of a table whose fields have the given values (field, value, ...), newest first. */
    public List<Map<String, String>> records(String name, User user, String... filters) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> record : table(name)) {
            boolean match = user.phone.equals(record.get("USRMP"));
            for (int i = 0; match && i + 1 < filters.length; i += 2) {
                match = filters[i + 1].equals(record.get(filters[i]));
            }
            if (match) {
                found.add(0, record);
            }
        }
        return found;
    }

    /** The user's newest record of a table with the given values (field, value, ...); null if none. */
    public Map<String, String> record(String name, User user, String... filters) {
        List<Map<String, String>> found = records(name, user, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /** A new record of the user (USRMP) in a table. */
    public Map<String, String> newRecord(String name, User user) {
        Map<String, String> record = new LinkedHashMap<String, String>();
        record.put("USRMP", user.phone);
        table(name).add(record);
        return record;
    }

    /** A new id: prefix + a 12-digit sequence number. */
    public String nextId(String prefix) {
        return prefix + String.format("%012d", sequence++);
    }
}
