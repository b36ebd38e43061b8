/*
 * SAX handler that pulls the text of a result element into a MobilePayXmlData. startElement
 * records the tag and clears the buffer, characters appends text to it, and endElement stores the
 * buffer when the tag is result.
 */
package com.galbeto.util;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class MobilePayInitXmlParse extends DefaultHandler {
	MobilePayXmlData data;
	private String mValue; // 值
	private String mTag; // 节点

	MobilePayInitXmlParse() {
		data = new MobilePayXmlData();
		mValue = "";
	}

	private boolean isEqualsTag(String tagName) {
		return tagName.equals(mTag);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text after a closing tag and before the next opening tag is dropped, because endElement
		// sets mTag to null.
		if (null == mTag)
			return;
		String s = new String(ch, start, length);
		// Whitespace-only chunks are skipped, but a chunk with content keeps its spaces, and
		// chunks split across several calls are joined.
		if (s.trim().length() > 0) {
			mValue += s;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String name) {
		mValue = mValue.replaceAll("\n", "");
		// mTag names the last started element, so a result element with child elements never
		// matches: once the child closes, mTag is null.
		if (isEqualsTag("result")) {
			data.result = mValue;
		}
		mTag = null;
	}

	public MobilePayXmlData getMobilepayInitXmlData() {
		return data;
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attributes) {
		mTag = qName;
		mValue = "";
	}

}
