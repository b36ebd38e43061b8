/*
 * Parses an XML string with MobilePayInitXmlParse and returns the holder whose result field got
 * the result element's text.
 */
package com.galbeto.util;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

class MobilePayXmlData {
	public String result;

	public static MobilePayXmlData getMobilepayInitInfo(String httpXML) {
		// Stays null if parsing throws, so callers get null rather than an exception.
		MobilePayXmlData data = null;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Keep external entities out of the parsed response where the parser allows it
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignored) {
		}
		try {
			// 解析结果
			SAXParser parser = factory.newSAXParser();
			MobilePayInitXmlParse handler = new MobilePayInitXmlParse();
			// getBytes encodes with the platform default charset before the parser reads it.
			parser.parse(new ByteArrayInputStream(httpXML.getBytes()), handler);
			data = handler.getMobilepayInitXmlData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

}
