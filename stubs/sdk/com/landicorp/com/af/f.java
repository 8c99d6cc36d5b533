/*
 * Stands in for the XML document class of the outside XML library that XmlConfigStore uses; it
 * is a dom4j document made by i.
 */
package com.landicorp.com.af;

import org.dom4j.tree.DefaultDocument;

public class f extends DefaultDocument {

    /** Sets the root element. */
    public void c(k root) {
        setRootElement(root);
    }

    /** The root element, or null. */
    public k f() {
        return (k) getRootElement();
    }
}
