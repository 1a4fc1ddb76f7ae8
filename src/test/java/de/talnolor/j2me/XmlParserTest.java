/*
 * Runs XML through XmlParser with a handler that records each callback as one string, so a whole
 * parse is checked against a single expected list. The tests cover entity and CDATA handling,
 * inputs that must be refused, and how the byte encoding is chosen, both for parse and for
 * byte-by-byte feeding.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

/** The rules every XML answer rests on: entities, quoting, CDATA, nesting and the byte encoding. */
public class XmlParserTest {

	@Test
	public void entitiesCdataAndEveryNestedElementReachTheHandler() {
		List<String> seen = parse(("<?xml version=\"1.0\"?>\n<!-- answer -->\n<Res>\n <St name=\"A &amp; B &lt;1&gt; &apos;x&apos; &quot;y&quot;\""
				+ " v=\"&#65;&#8211;&nbsp;&copy;\"/>\n <item><title><![CDATA[a &amp; <b>]]></title><d>x &lt; y</d></item>\n</Res>").getBytes(StandardCharsets.UTF_8));
		// The prolog and the comment give no callback. Entities are decoded: &#8211; is expected
		// as a plain hyphen and &nbsp; as U+00A0. The unknown &copy; and everything inside CDATA
		// stay as written, and the self-ending St gets no end record.
		assertEquals(List.of("begin", "Res", "St{name=A & B <1> 'x' \"y\", v=A-\u00a0&copy;}", "item", "title:a &amp; <b>", "/title", "d:x < y", "/d",
				"/item", "/Res", "finish"), seen);

		// single quotes, text between elements and a wrong end tag are refused
		for (String bad : new String[] { "<a n='1'/>", "<a><b/>text</a>", "<a><b></a></b>" }) {
			try {
				parse(bad.getBytes(StandardCharsets.UTF_8));
				// fail(bad) names the input that was wrongly accepted.
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void bytesAreUtf8ElseLatin1AndAPrologEncodingDecodesThemAgain() {
		String el = "<St n=\"K\u00f6ln \u20ac\"/>";
		assertEquals("St{n=K\u00f6ln \u20ac}", parse(el.getBytes(StandardCharsets.UTF_8)).get(1));
		// no valid UTF-8: Latin-1
		assertEquals("St{n=K\u00f6ln ?}", parse(el.getBytes(StandardCharsets.ISO_8859_1)).get(1));
		// the prolog's encoding wins over valid UTF-8
		byte[] declared = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + el).getBytes(StandardCharsets.UTF_8);
		// Each UTF-8 byte becomes its own character: ö (C3 B6) gives two characters and the euro
		// sign (E2 82 AC) gives three.
		assertEquals("St{n=K\u00c3\u00b6ln \u00e2\u0082\u00ac}", parse(declared).get(1));

		// streamed bytes are UTF-8 of up to 3 bytes; a broken sequence stops the stream
		List<String> seen = new ArrayList<>();
		XmlParser p = new XmlParser(handler(seen));
		for (byte b : el.getBytes(StandardCharsets.UTF_8)) {
			p.feedByte(b);
		}
		assertEquals("St{n=K\u00f6ln \u20ac}", seen.get(1));
		try {
			XmlParser broken = new XmlParser(handler(seen));
			broken.feedByte((byte) 0xc3);
			// 0xC3 opens a two-byte sequence and 'a' is not a continuation byte, so this call
			// throws.
			broken.feedByte((byte) 'a');
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	private static List<String> parse(byte[] xml) {
		List<String> seen = new ArrayList<>();
		new XmlParser(handler(seen)).parse(xml);
		return seen;
	}

	/** Records each call: start tags with their sorted attributes or text, end tags as "/name". */
	private static ActionHandler handler(List<String> seen) {
		return new ActionHandler() {
			public void onBegin() {
				seen.add("begin");
			}

			public boolean handle(String name, Hashtable attrs, boolean selfEnding, String text) {
				// TreeMap sorts the attributes, so a record does not depend on Hashtable order.
				seen.add(name + (attrs != null && !attrs.isEmpty() ? new TreeMap<>(attrs).toString() : "") + (text != null && !text.isEmpty() ? ":" + text : ""));
				return false;
			}

			public void onFinish() {
				seen.add("finish");
			}
		};
	}
}
