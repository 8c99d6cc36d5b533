/*
 * Stands in for the document factory of the outside XML library that XmlConfigStore uses (dom4j
 * under shortened names). It is a dom4j DocumentFactory whose documents, elements and attributes
 * are this package's f, k and a, so that everything read or built here has the members the
 * library calls.
 */
package com.landicorp.com.af;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;

public class i extends DocumentFactory {
    public static final i FACTORY = new i();

    /** A new empty document. */
    public static f a() {
        return (f) FACTORY.createDocument();
    }

    /** A new element that belongs to no document yet. */
    public static k a(String name) {
        return (k) FACTORY.createElement(name);
    }

    @Override
    public Document createDocument() {
        f document = new f();
        document.setDocumentFactory(this);
        return document;
    }

    @Override
    public Element createElement(QName qname) {
        return new k(qname);
    }

    @Override
    public Attribute createAttribute(Element owner, QName qname, String value) {
        return new a(qname, value);
    }
}
