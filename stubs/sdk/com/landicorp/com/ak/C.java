/*
 * Stands in for the XML writer of the outside XML library that XmlConfigStore uses; it is dom4j's
 * XMLWriter.
 */
package com.landicorp.com.ak;

import com.landicorp.com.af.f;

import org.dom4j.io.XMLWriter;

import java.io.IOException;
import java.io.Writer;

public class C extends XMLWriter {

    public C(Writer writer) {
        super(writer);
    }

    public C(Writer writer, l format) {
        super(writer, format);
    }

    public void a(f document) throws IOException {
        write(document);
    }

    public void f() throws IOException {
        flush();
    }

    public void g() throws IOException {
        close();
    }
}
