/*
 * Checks that getMobilepayInitInfo takes the result element's text with line breaks dropped and
 * entities decoded, turning "order=1\n&amp;sign=abc" into "order=1&sign=abc", and that it returns
 * null for malformed XML.
 */
package com.galbeto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MobilePayXmlDataTest {

	@Test
	public void returnsResultTextWithoutLineBreaks() {
		MobilePayXmlData data = MobilePayXmlData.getMobilepayInitInfo(
				"<response><code>0</code><result>order=1\n&amp;sign=abc</result></response>");
		assertEquals("order=1&sign=abc", data.result);
	}

	@Test
	public void malformedXmlGivesNull() {
		assertNull(MobilePayXmlData.getMobilepayInitInfo("<response><result>ok</response>"));
	}
}
