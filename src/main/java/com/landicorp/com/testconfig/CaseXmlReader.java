/*
 * Parses a test-case XML file with a pull parser into a list of CaseEntry objects, one for each
 * LTCase element, each filled from its id and name texts. While parsing, it also stores the text
 * of any CaseName element in a field. getCaseName returns that field and first runs a full parse
 * when nothing has been stored yet, printing and swallowing any failure.
 */
package com.landicorp.com.testconfig;

import android.util.Xml;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 用例xml读取
 */
public class CaseXmlReader {
	private final static String logTag = "landi_tag_andcomlib_LTCaseTest";
	/**
	 * Path opened by FileInputStream on every readCases call.
	 */
	String filePath = null;
	private String caseName = null;
    /**
     * 构造器
     * @param f 文件绝对路径
     */
	public CaseXmlReader(String f) {
		filePath = f;
	}
    /**
     * 读取List<CaseEntry>
     * @return <CaseEntry>List
     * @throws Exception
     */
	public List<CaseEntry> readCases() throws Exception {// 读取用例集
		FileInputStream fs = new FileInputStream(filePath);
		try {
		List<CaseEntry> cases = new ArrayList<CaseEntry>();
		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(fs, "UTF-8"); // 设置输入流 并指明编码方式
		CaseEntry c = null;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.END_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String name2log = parser.getName();
				if (name2log.equals("LTCase")) {
					// A new LTCase start replaces any entry still open, so an unclosed earlier one
					// is dropped.
					c = new CaseEntry();
				}
				if (name2log.equals("id") && c != null) {
					c.setCaseId(parser.nextText());
				}
				if (name2log.equals("name") && c != null) {
					c.setCaseName(parser.nextText());
				}
                // CaseName is read wherever it appears, even inside an LTCase, and the last one
                // parsed wins.
                if(name2log.equals("CaseName")){
                	caseName = parser.nextText();
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("LTCase") && c != null) {
					cases.add(c);
					c = null;
				}
				break;
			}
			eventType = parser.next();
		}
		return cases;
		} finally {
			fs.close();
		}
	}

	public String getCaseName() {
		if(caseName == null){
			try {
				readCases();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return caseName;
	}
}
