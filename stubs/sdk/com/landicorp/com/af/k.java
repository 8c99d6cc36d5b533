/*
 * Stands in for the XML element class of the outside XML library that XmlConfigStore uses; it is
 * a dom4j element made by i.
 */
package com.landicorp.com.af;

import org.dom4j.QName;
import org.dom4j.tree.DefaultElement;

import java.util.Iterator;

public class k extends DefaultElement {

    public k(QName qname) {
        super(qname);
    }

    /** Adds (or replaces) the attribute. */
    public void b(String name, String value) {
        addAttribute(name, value);
    }

    /** Adds a child element of that name and returns it. */
    public k d(String name) {
        return (k) addElement(name);
    }

    /** The text of this element. */
    public String l() {
        return getText();
    }

    /** The attribute of that name, or null. */
    public a m(String name) {
        return (a) attribute(name);
    }

    /** The child elements, in document order. */
    public Iterator t() {
        return elementIterator();
    }

    public void v(String text) {
        setText(text);
    }
}
