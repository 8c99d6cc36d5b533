/*
 * Stands in for the XML attribute class of the outside XML library that XmlConfigStore uses; it
 * is a dom4j attribute made by i.
 */
package com.landicorp.com.af;

import org.dom4j.QName;
import org.dom4j.tree.DefaultAttribute;

public class a extends DefaultAttribute {

    public a(QName qname, String value) {
        super(qname, value);
    }

    /** The attribute's text, its value. */
    public String l() {
        return getText();
    }
}
