/*
 * Stands in for the output format of the outside XML library's writer that XmlConfigStore uses;
 * it is a dom4j OutputFormat.
 */
package com.landicorp.com.ak;

import org.dom4j.io.OutputFormat;

public class l extends OutputFormat {

    /** Indented output, one element a line. */
    public static l n() {
        l format = new l();
        format.setIndentSize(2);
        format.setNewlines(true);
        format.setTrimText(true);
        format.setPadText(true);
        return format;
    }
}
