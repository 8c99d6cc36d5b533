/*
 * Converts a dom4j document into nested maps keyed by element name. documentToMap walks the root's
 * direct children and stores text for plain leaves and an attribute map for leaves with
 * attributes. Elements with children get a recursive map from elementToNestedMap. Inside nested
 * maps, children sharing a name are gathered into an ArrayList in document order, and each
 * element's own attributes and text sit beside its children. fillMap and elementToMap write the
 * same attribute-and-text entries, into a given map or a new one.
 */
package com.galriren.pay.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class XmlMapper {

    @SuppressWarnings("unchecked")
	public static Map<String, Object> documentToMap(Document doc) {
        Map<String, Object> map = new HashMap<String, Object>();
        // A null document, which fetchDocumentMap passes when parsing fails, gives an empty map.
        if (doc != null) {
            Element rootElement = doc.getRootElement();
            // Only the root's direct children become keys; the root's own name, attributes and
            // text are dropped, and a repeated child name keeps only its last value.
            for (Iterator<Element> it = rootElement.elementIterator(); it.hasNext();) {
            	Element nestedElement = (Element) it.next();
            	// Storage nested complex element
                if (nestedElement.elements().size() > 0) {
                    map.put(nestedElement.getName(), elementToNestedMap(nestedElement));
                }else{
                	// Storage leaf element with attributes
                	if (nestedElement.attributes().size() > 0) {
                    map.put(nestedElement.getName(), elementToMap(nestedElement));
                	}else{
                    // Storage leaf element without attributes
                    map.put(nestedElement.getName(),nestedElement.getText());
                	}
                }
            }
        }
        return map;
    }

    // attributes and text of a leaf element
    @SuppressWarnings("rawtypes")
	public static Map elementToMap(Element rootElement) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator it = rootElement.attributes().iterator(); it.hasNext();) {
            Attribute attribute = (Attribute) it.next();
            map.put(attribute.getName(), attribute.getText());
        }
        if (rootElement.getText() != null) {
            map.put(rootElement.getName(), rootElement.getText());
        }
        return map;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map fillMap(Map map, Element rootElement) {
        for (Iterator it = rootElement.attributes().iterator(); it.hasNext();) {
            Attribute attribute = (Attribute) it.next();
            map.put(attribute.getName(), attribute.getText());
        }
        if (rootElement.getText() != null) {
            map.put(rootElement.getName(), rootElement.getText());
        }
        return map;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map elementToNestedMap(Element rootElement) {
        Map<Object, Object> map = new HashMap<Object, Object>();
        fillMap(map, rootElement);

        List elements = rootElement.elements();
        if (elements.size() > 0) {
            for (int i = 0; i < elements.size(); i++) {
                Element nestedElement = (Element) elements.get(i);

                List sub = new ArrayList();
                // the element is complex
                if (nestedElement.elements().size() > 0) {
                    Map nestedMap = elementToNestedMap(nestedElement);
                    if (map.get(nestedElement.getName()) != null) {
                        Object subObj = map.get(nestedElement.getName());
                        // The test is on the exact class name, so only lists built here are
                        // extended; any other stored value, map or text, is wrapped with the new
                        // one in a new ArrayList.
                        if (!subObj.getClass().getName().equals("java.util.ArrayList")) {
                            sub = new ArrayList();
                            sub.add(subObj);
                            sub.add(nestedMap);
                        }
                        if (subObj.getClass().getName().equals("java.util.ArrayList")) {
                            sub = (List) subObj;
                            sub.add(nestedMap);
                        }
                        map.put(nestedElement.getName(), sub);
                    } else {
                        map.put(nestedElement.getName(), nestedMap);
                    }
                } else {
                    // nestedElement is single element
                    Map nestedMap = elementToNestedMap(nestedElement);
                    if (map.get(nestedElement.getName()) != null) {
                        // the name is already present: collect the values into a list
                        Object subObj = map.get(nestedElement.getName());
                        Object leafValue = nestedElement.attributes().size() > 0 ? nestedMap : nestedElement.getText();
                        if (!subObj.getClass().getName().equals("java.util.ArrayList")) {
                            sub = new ArrayList();
                            sub.add(subObj);
                            sub.add(leafValue);
                        }
                        if (subObj.getClass().getName().equals("java.util.ArrayList")) {
                            sub = (List) subObj;
                            sub.add(leafValue);
                        }
                        map.put(nestedElement.getName(), sub);
                    } else {
                        // store as a map when it has attributes, otherwise as text
                        if (nestedElement.attributes().size() > 0) {
                            map.put(nestedElement.getName(), nestedMap);
                        } else {
                            map.put(nestedElement.getName(), nestedElement.getText());
                        }
                    }
                }
            }
        } else {
            // Reached for an element without children, as when called for a leaf above; the entry
            // under its own name replaces the text that fillMap put there.
            if (rootElement.attributes().size() > 0) {
                map.put(rootElement.getName(), elementToMap(rootElement));
            } else {
                map.put(rootElement.getName(), rootElement.getText());
            }
        }
        return map;
    }

}
