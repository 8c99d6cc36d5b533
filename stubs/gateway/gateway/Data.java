/*
 * Part of the gateway replacement: the catalogues of gateway-data.txt (class path). The file has
 * sections "[name]", each followed by rows "FIELD=value|FIELD=value" (a section named twice gets the rows of
 * both); lines starting with # are comments.
 */
package gateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Data {

    private final Map<String, List<Map<String, String>>> sections = new HashMap<String, List<Map<String, String>>>();

    public static Data load() throws IOException {
        InputStream in = Data.class.getClassLoader().getResourceAsStream("gateway-data.txt");
        if (in == null) {
            throw new IOException("gateway-data.txt is not on the class path");
        }
        Data data = new Data();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            List<Map<String, String>> rows = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    String name = line.substring(1, line.length() - 1);
                    rows = data.sections.get(name);
                    if (rows == null) {
                        rows = new ArrayList<Map<String, String>>();
                        data.sections.put(name, rows);
                    }
                } else if (rows != null) {
                    Map<String, String> row = new LinkedHashMap<String, String>();
                    for (String pair : line.split("\\|")) {
                        int eq = pair.indexOf('=');
                        row.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                    rows.add(row);
                }
            }
        } finally {
            reader.close();
        }
        return data;
    }

    public List<Map<String, String>> rows(String section) {
        List<Map<String, String>> rows = sections.get(section);
        return rows == null ? Collections.<Map<String, String>>emptyList() : rows;
    }

    /** The first row of the section whose field has this value; null if none. */
    public Map<String, String> find(String section, String field, String value) {
        for (Map<String, String> row : rows(section)) {
            if (value.equals(row.get(field))) {
                return row;
            }
        }
        return null;
    }

    /** The first row of a section (one-row sections such as the version); empty if none. */
    public Map<String, String> row(String section) {
        List<Map<String, String>> rows = rows(section);
        return rows.isEmpty() ? Collections.<String, String>emptyMap() : rows.get(0);
    }
}
