/*
 * Reads and writes test-case settings kept in XML documents, where a case is found under the root
 * by comparing one attribute's value with the case name, and its settings are named elements of
 * that case. Reading goes readDocument or readDocumentFromFile, getRootElement, findElement, then
 * readElementsInto, which copies name and text pairs into the caller's ordered map. Writing loads
 * or creates the document, finds or adds the case, merges the map with writeElements and rewrites
 * the whole file through saveDocument. buildObject turns such a map into a new instance of a named
 * class, passing every entry to ConfigReflector.setField.
 */
package com.landicorp.com.testconfig;

import com.landicorp.com.ak.C;
import com.landicorp.com.ak.l;
import com.landicorp.com.ak.w;
import com.landicorp.com.log.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * xml读写工具
 */
public class XmlConfigStore {

	private final static String logTag = "landi_tag_andcomlib_XmlRead";

	/**
	 * 向一个xml文件中写入一个用例对象的配置参数
	 * 
	 * @param fileName
	 *            一个用例集xml文件的文件路径 <br>
	 * @param rootElementName
	 *            一个用例集xml文件的根节点名 <br>
	 * @param attribute
	 *            配置属性名称 <br>
	 * @param caseName
	 *            用例名称
	 */
	public void writeXml(String fileName, String rootElementName,
			String attribute, String caseName,
			LinkedHashMap<String, Object> res) {
		Logger.log(logTag, "writeXml#fileName:" + fileName
				+ ";rootElementName:" + rootElementName + ";attribute:"
				+ attribute + ";caseName:" + caseName);

		// Set when the case is new; saveDocument then picks the formatted writer.
		boolean newE = false;
		// A file written before is read back, so earlier cases stay; else the packaged resource.
		com.landicorp.com.af.f doc = new File(fileName).exists() ? readDocumentFromFile(fileName)
				: readDocument(fileName);
		// When reading returns null, createDocument starts a new document, and saving it replaces
		// whatever the file held.
		if (doc == null) {
			doc = createDocument(rootElementName);
		}
		com.landicorp.com.af.k root = getRootElement(doc);
		if (root == null) {
			root = com.landicorp.com.af.i.a(rootElementName);

			doc.c(root);
		}
		com.landicorp.com.af.k caseSet = findElement(root, attribute, caseName);
		// No match: a new case is made on root and newE is set, which changes how saveDocument
		// writes.
		if (caseSet == null) {
			newE = true;
			caseSet = root.d(rootElementName);
			caseSet.b(attribute, caseName);
		}
		
		// Settings in res are matched to the case's elements by name before the document is saved.
		writeElements(caseSet, res);

		saveDocument(fileName, doc, newE);
	}
	
	/**
	 * Same steps as writeXml, but reads from a file path; both methods save to fileName on disk,
	 * so writeXml reads a class-path resource, until a file of that name is written.
	 */
	public void writeXmlFromFile(String fileName, String rootElementName,
			String attribute, String caseName,
			LinkedHashMap<String, Object> res) {
		Logger.log(logTag, "writeXml#fileName:" + fileName
				+ ";rootElementName:" + rootElementName + ";attribute:"
				+ attribute + ";caseName:" + caseName);

		boolean newE = false;
		// Unlike writeXml, a missing file is never swapped for the class-path resource.
		com.landicorp.com.af.f doc = readDocumentFromFile(fileName);
		if (doc == null) {
			doc = createDocument(rootElementName);
		}
		com.landicorp.com.af.k root = getRootElement(doc);
		if (root == null) {
			root = com.landicorp.com.af.i.a(rootElementName);

			doc.c(root);
		}
		com.landicorp.com.af.k caseSet = findElement(root, attribute, caseName);
		if (caseSet == null) {
			newE = true;
			caseSet = root.d(rootElementName);
			caseSet.b(attribute, caseName);
		}
		
		writeElements(caseSet, res);

		saveDocument(fileName, doc, newE);
	}

	private void saveDocument(String fileName, com.landicorp.com.af.f doc, boolean newE) {
		Logger.log(logTag, "writeXmlToFile#fileName:" + fileName);
		C writer = null;
		com.landicorp.com.storage.FileHelper sf = new com.landicorp.com.storage.FileHelper();
		l format = l.n();
		try {
			// 已有文件只在新增用例节点时使用格式化输出
			if (sf.fileExists(fileName)){
				if(newE){
					writer = new C(new FileWriter(fileName),format);
				}else{
					writer = new C(new FileWriter(fileName));
				}
			}else{
				writer = new C(new FileWriter(fileName),format);
			}
			writer.a(doc);
			writer.f();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null)
				try {
					writer.g();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	public boolean updateConfig(String fileName, String attribute, String caseName,
			LinkedHashMap<String, Object> res) {
		boolean exists = false;
		// Returns true only when the case is found; res is merged into, not cleared, so keys from
		// earlier calls remain and same-named keys are overwritten at their first position.
		com.landicorp.com.af.f doc = readDocument(fileName);
		if (doc != null) {
			com.landicorp.com.af.k root = getRootElement(doc);
			if (root != null) {
				com.landicorp.com.af.k caseSet = findElement(root, attribute, caseName);
				if (caseSet != null) {
					readElementsInto(caseSet, res);
					exists = true;
				}
			}
		}
		return exists;
	}
	
	public boolean updateConfigFromFile(String fileName,String attribute,
			String caseName,
			LinkedHashMap<String, Object> res) {
		boolean exists = false;
		com.landicorp.com.af.f doc = readDocumentFromFile(fileName);
		if (doc != null) {
			com.landicorp.com.af.k root = getRootElement(doc);
			if (root != null) {
				com.landicorp.com.af.k caseSet = findElement(root, attribute, caseName);
				if (caseSet != null) {
					readElementsInto(caseSet, res);
					exists = true;
				}
			}
		}
		return exists;
	}

	/**
	 * 从map中映射属性到一个新类
	 * 
	 * @param className 类路径
	 */
	public Object buildObject(String className,
			LinkedHashMap<String, Object> properties) {
		Object o = null;
		// Class.forName needs a fully qualified class name, as the dialog demo passes.
		Class deviceApi = loadClass(className);
		if (deviceApi == null)
			return o;
		// newInstance needs an accessible no-argument constructor; otherwise the error is printed
		// and null returned.
		o = instantiate(deviceApi);
		if (o == null)
			return o;

		for (Map.Entry<String, Object> p : properties.entrySet()) {
			String name = p.getKey();
			Logger.log(logTag, "##NAME##:" + name + ";###VALUE###:" + p.getValue());
			// Values go in as read from the map, without conversion here.
			ConfigReflector.setField(deviceApi, o, name, p.getValue());
		}
		return o;
	}

	private Object instantiate(Class clazz) {
		Object o = null;
		try {
			o = clazz.newInstance();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		}
		return o;
	}

	private Class loadClass(String className) {
		Class c = null;
		try {
			c = Class.forName(className);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		return c;
	}

	/**
	 * 从类路径资源读取xml文档
	 */
	public com.landicorp.com.af.f readDocument(String fileName) {
		com.landicorp.com.af.f doc = null;
		w builder = new w();

		// The resource is looked up through this class's class loader, so fileName is a class-path
		// name with no leading slash.
		InputStream is = XmlConfigStore.class.getClassLoader().getResourceAsStream(
				fileName);
		Logger.log(logTag, "getDocumentIn fileName:" + fileName);
		try {
			doc = builder.a(is);
		} catch (com.landicorp.com.af.g e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	public com.landicorp.com.af.f readDocumentFromFile(String fileName) {
		com.landicorp.com.af.f doc = null;
		w builder = new w();

		Logger.log(logTag, "getDocumentOut fileName:" + fileName);
		try {
			doc = builder.a(new File(fileName));
		} catch (com.landicorp.com.af.g e) {
			e.printStackTrace();
		}
		return doc;
	}

	public com.landicorp.com.af.k getRootElement(com.landicorp.com.af.f doc) {
		// Precondition: doc is non-null; the read and write paths check it first.
		com.landicorp.com.af.k root = doc.f();
		Logger.log(logTag, "root element:" + root.getName());
		return root;
	}

	public com.landicorp.com.af.k findElement(com.landicorp.com.af.k root, String attribute,
			String caseName) {
		com.landicorp.com.af.k caseSet = null;
		Logger.log(logTag, "findElement findElement:" + attribute
				+ ";caseName:" + caseName);
		for (Iterator i = root.t(); i.hasNext();) {
			com.landicorp.com.af.k e = (com.landicorp.com.af.k) i.next();
			com.landicorp.com.af.a attr = e.m(attribute);
			// The first element without the attribute ends the search with null, even if a later
			// one would match.
			if (attr == null) {
				caseSet = null;
				break;
			}

			Logger.log(logTag, "value:" + attr.getValue() + " ;name:" + attr.getName()
					+ ";text:" + attr.l());
			// The first match wins, so duplicate case names after it are ignored.
			if (attr.getValue().equals(caseName)) {
				caseSet = e;
				break;
			}
		}
		return caseSet;
	}

	private void readElementsInto(com.landicorp.com.af.k caseSet, LinkedHashMap<String, Object> res) {
		for (Iterator i = caseSet.t(); i.hasNext();) {
			com.landicorp.com.af.k e = (com.landicorp.com.af.k) i.next();
			Logger.log(logTag, "name:" + e.getName() + "#text:" + e.l());
			// Duplicate setting names keep only the last text, at the map position of the first.
			res.put(e.getName(), e.l());
		}
	}

	private void writeElements(com.landicorp.com.af.k caseSet,
			LinkedHashMap<String, Object> res) {

		Logger.log(logTag, "modifyElement...");
		boolean modified;
		// Each key is compared with element names by equals; only the first matching element is
		// passed the value's string, and a key with no match takes the caseSet.d(key) branch.
		for (Map.Entry<String, Object> entry : res.entrySet()) {
			modified = false;
			String key = entry.getKey().toString();
			Object value = entry.getValue();
			for (Iterator i = caseSet.t(); i.hasNext();) {
				com.landicorp.com.af.k elem = (com.landicorp.com.af.k) i.next();
				if (elem.getName().equals(key)) {
					elem.v(value.toString());
					modified = true;
					break;
				}
				modified = false;
			}
			if (!modified) {
				caseSet.d(key).v(value.toString());
			}
		}
	}

	public com.landicorp.com.af.f createDocument(String rootElementName) {
		Logger.log(logTag, "createXml. rootElementName:" + rootElementName);
		// Used when no document could be read; the new root carries rootElementName.
		com.landicorp.com.af.f doc = com.landicorp.com.af.i.a();
		com.landicorp.com.af.k root = com.landicorp.com.af.i.a(rootElementName);
		doc.c(root);
		return doc;
	}
}
