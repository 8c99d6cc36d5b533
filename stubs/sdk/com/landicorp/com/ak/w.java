/*
 * Stands in for the XML reader of the outside XML library that XmlConfigStore uses; it hands on
 * to dom4j's SAXReader, building the document with af.i.
 */
package com.landicorp.com.ak;

import com.landicorp.com.af.f;
import com.landicorp.com.af.g;
import com.landicorp.com.af.i;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

import java.io.File;
import java.io.InputStream;

public class w {
    private final SAXReader reader = new SAXReader(i.FACTORY);

    public f a(InputStream in) throws g {
        try {
            return (f) reader.read(in);
        } catch (DocumentException e) {
            throw new g(e);
        }
    }

    public f a(File file) throws g {
        try {
            return (f) reader.read(file);
        } catch (DocumentException e) {
            throw new g(e);
        }
    }
}
