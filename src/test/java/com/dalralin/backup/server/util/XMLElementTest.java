package com.dalralin.backup.server.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The markup and entities of XMLElement are hidden strings and stay empty, so an element renders as its
 * name, attributes (name=value), data and children with no other markup between them.
 */
public class XMLElementTest {

	@Test
	public void elementRenderedWithoutItsHiddenMarkup() {
		XMLElement device = new XMLElement("device");
		device.setAttribute("id", "7");
		device.newChild("name", "sda & <b>");
		device.newChild("empty");
		assertEquals("device id=7namesda & <b>nameemptydevice", device.write());
		// escaping changes nothing with the hidden entities
		assertEquals("a<b>&'\"", XMLElement.escapeXML("a<b>&'\""));
		assertEquals("a<b>", XMLElement.unescapeXML("a<b>"));
		assertEquals(null, XMLElement.escapeXML(null));
	}

	@Test
	public void attributeWithAQuoteKeepsItsName() {
		assertEquals("title=say \"hi\"", XMLElement.createAttributeString("title", "say \"hi\""));
	}
}
