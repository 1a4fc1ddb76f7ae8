package de.talnolor.j2me;

import java.util.Hashtable;
import java.util.Stack;

/**
* ZeichenGetrieben und abbrechbarer XML Parser
*/

public final class XmlParser {
	/**
	 * Start tag waiting for its handler call; the call is held back until the body shows whether
	 * child elements or only text follow.
	 */
	String tagName;
	Hashtable attributes;
	
	ActionHandler handler;
	/**
	 * 21 means no char seen yet; 0 to 5 come before the root tag, 15 to 20 are inside a start tag,
	 * 6 to 10 inside a body, 11 to 14 between tags.
	 */
	int state;
	
	private Stack tagStack;
	private String text;
	private StringBuffer buffer;
	private String attributeName;
	/**
	 * Holds one UTF-8 sequence of at most 3 bytes, so only chars up to U+FFFF can be fed byte by
	 * byte.
	 */
	private byte[] utf8Buffer = new byte[3];
	private int utf8Count = 0;
	/**
	 * Text and CDATA of the current element; set to null once a child element starts.
	 */
	private String bodyText = null;
	/**
	 * Raw markup of an element whose handler returned true; depth is the stack size at which that
	 * element closes.
	 */
	private StringBuffer bodyBuffer = null;
	private int depth;
	
	public XmlParser(ActionHandler handler) {
		this.handler = handler;
		this.state = 21;
		this.utf8Count = 0;
		buffer = new StringBuffer();
	}

	/**
	 * ¸bernimmt den gesamten XML Text
	 * 
	 * @param xml - XML Text
	 */
	public final void parse(byte[] xml) {
		// A UTF-8 decoding failure falls back to Latin-1; a declared encoding below then
		// re-decodes the bytes.
		try {
			text = TextCodec.decodeUtf8(xml);
		} catch (Exception e) {
			text = TextCodec.decodeLatin1(xml);
		}  
		
		// Extrahieren eines Encodings
		int a = text.indexOf("<?");
		// Without "?>" e is 1, so only a "<?" at index 0 gets through, and that yields no
		// encoding.
		int e = text.indexOf("?>") + 2;
		
		if (a > -1 && e > a) {
			String enc = extractEncoding(text.substring(a, e));
			if (enc != null) {
				try {
					// byte[] zu String
					text = new String(xml, enc);
				} catch (Exception err) {
				}
			}
		}
		
		// Dekoden
		for (int i=0; i < text.length(); i++) {
			// Feeding stops at the first IllegalArgumentException; earlier handler calls stay
			// done.
			feedChar(text.charAt(i));
		}
	}
	
	/**
	 * ¸bernimmt ein Byte Wert
	 * 
	 * @param b - Byte
	 */
	public void feedByte(byte b) {
		// UTF8 decoder
		utf8Buffer[utf8Count] = b;
		++utf8Count;
		// The lead byte decides the length: below 0x80 one byte, 110xxxxx two, 1110xxxx three;
		// other lead bytes wait and then fail at the third byte.
		int u = utf8Buffer[0] & 0xFF;
		
		// ASCII (0..127)
		if (utf8Count == 1) { 
			if(u < 0x80) { 
				feedChar((char)u); 
				utf8Count = 0; 
			}
		}
		// 2-Byte UTF char
		else if (utf8Count == 2) { 
			// Example: 0xC3 0xA4 gives (0x03 << 6) | 0x24 = 0xE4.
			if ((u & 0xE0) == 0xC0) {
				int second = utf8Buffer[1] & 0xFF;
				if((second & 0xC0) != 0x80) throw new IllegalArgumentException("UTF-8 error 1");
				feedChar((char)(((u & 0x1F) << 6) | (second & 0x3F))); 
				utf8Count = 0; 
			}
		}
		// 3-Byte UTF char
		else if (utf8Count == 3) { 
			if ((u & 0xF0) != 0xE0) 
				throw new IllegalArgumentException("UTF-8 error 4");
			int second = utf8Buffer[1] & 0xFF;
			if ((second & 0xC0) != 0x80) 
				throw new IllegalArgumentException("UTF-8 error 3");
			int third = utf8Buffer[2] & 0xFF;
			if ((third & 0xC0) != 0x80) 
				throw new IllegalArgumentException("UTF-8 error 2");
			feedChar((char)(((u & 0x0F) << 12) | ((second & 0x3F) << 6) | (third & 0x3F))); 
			utf8Count = 0; 
		}
	}
	
	/**
	 *  ¸bernimmt ein char
	 *  
	 *  @param c - char
	 */
	public final void feedChar(char c) {
		// Beginn des Parsens
		if (state == 21) {
			// The first char of any input starts the document, so onBegin runs exactly once per
			// parser.
			state = 0;
			handler.onBegin();
			tagStack = new Stack();
			}
		
		// Hinzuf¸gen
		buffer.append(c);
		// While raw capture is on, every char goes to bodyBuffer too, markup included.
		if (bodyBuffer != null) bodyBuffer.append(c);
		
		// StringBuffer wird zu klein
		if (buffer.capacity() - buffer.length() < 5) {
			// Grows by 2048 as soon as fewer than 5 free chars are left.
			buffer = new StringBuffer(buffer.length() + 2048).append(buffer.toString());
		}
		if (bodyBuffer != null && bodyBuffer.capacity() - bodyBuffer.length() < 5) {
			bodyBuffer = new StringBuffer(bodyBuffer.length() + 2048).append(bodyBuffer.toString());
		}
		
		// State Machine
		
		// Auf Beginn des Parsens warten
		if (state == 0) {
			// Whitespace is dropped; any other char before '<' throws.
			trimBuffer(buffer);
			if (equalsBuffer(buffer, "<"))	{ state = 1; }
			else if (buffer.length() != 0) 	{ throw new IllegalArgumentException("Expected < at beginning of XML Stream found " + buffer); }
		}
		// Auf Tag Beginn warten
		else if (state == 1) {	
			trimBuffer(buffer);
			// The buffer is trimmed, so whitespace right after '<' is skipped; a cased letter as
			// second char starts the root tag; "<!DOCTYPE" needs up to 9 chars, hence the limit of
			// 10.
			if (equalsBuffer(buffer, "<?")) 				{ state = 5; }
			else if (equalsBuffer(buffer, "<!--")) 			{ state = 4; }
			else if (equalsBuffer(buffer, "<!DOCTYPE")) 	{ state = 2; }
			else if (buffer.length() == 2 && Character.toLowerCase(c) != Character.toUpperCase(c)) { state = 15; }
			else if (buffer.length() > 10) 				{ throw new IllegalArgumentException("Found " + buffer + " instead of tag at beginning of XML Stream"); }
		}
		// <? -> Prologue wird nicht analysiert
		else if (state == 5) {
			// Prologue and comments before the root go back to state 0.
			if (endsWith(buffer, "?>")) { state = 0; buffer.setLength(0); }
		}
		// <!-- -> Kommentare wird nicht analysiert
		else if (state == 4) {
			if (endsWith(buffer, "-->")) { state = 0; buffer.setLength(0); }
		}
		// <!DOCTYPE ... wird nicht analysiert, wird unterteilt
		else if (state == 2) {
			// '[' opens an internal subset; its ']' returns here to wait for the final '>'.
			if (endsWith(buffer, ">")) 
				{ state = 0; buffer.setLength(0); }
			else if (endsWith(buffer, "[")) 
				{ state = 3; buffer.setLength(0); }
			}
		// <!DOCTYPE ... [ ... ]
		else if (state == 3) {
			if (endsWith(buffer, "]")) {
				state = 2; buffer.setLength(0);
			}
		}
		// <Tag lesen
		else if (state == 15) {
			if (endsWith(buffer, "/>")) {
				// Einzeiler
				tagName = substringBuffer(buffer, 1, buffer.length() - 2);
				attributes = new Hashtable();
				// Analysieren
				handler.handle(tagName, attributes, true, null);
				// Aufr‰umen
				tagName = null; attributes = null;
				// Warten auf n‰chstes Tag oder Ende
				if (tagStack.size() == 0)	{ handler.onFinish(); state = 11; }
				else						{ state = 11; }
				// Buffer wegwerfen
				buffer.setLength(0);
			}
			else if (c == '>') {
				// Tag ende
				tagName = substringBuffer(buffer, 1, buffer.length() - 1);
				attributes = new Hashtable();
				// KÈrper beginnt
				tagStack.push(tagName);
				// The handler is not called yet; state 7 or 10 calls it once the body kind is
				// known.
				state = 6; buffer.setLength(0); bodyText = "";
			}
			else if (c <= 32) {
				// Tag ende -> Attribute beginnen
				tagName = substringBuffer(buffer, 1, buffer.length() - 1);
				attributes = new Hashtable();
				// The buffer keeps "<tag " so that a later "/>" is still found by endsWith.
				state = 16;
			}
		}
		// <Tag Attribute lesen
		else if (state == 16) {
				if (endsWith(buffer, "/>")) {
					// Einzeiler
					// Analysieren
					handler.handle(tagName, attributes, true, null);
					// Aufr‰umen
					tagName = null; attributes = null;
					// Warten auf n‰chstes Tag oder Ende
					if (tagStack.size() == 0)	{ handler.onFinish(); state = 11; }
					else						{ state = 11; }
					// Buffer wegwerfen
					buffer.setLength(0);
				}
				else if (c == '>') {
					// Tag ende
					// KÈrper beginnt
					tagStack.push(tagName);
					state = 6; buffer.setLength(0); bodyText = "";
				}
				else if (Character.toLowerCase(c) != Character.toUpperCase(c)) {
					// A cased letter starts an attribute name; other chars between attributes are
					// ignored.
					buffer.setLength(0); buffer.append(c);
					state = 17;
				}
			}
		// <Tag att lesen ->
		else if (state == 17) {
			if (c == '=') {
				// Attributname zuende
				attributeName = substringBuffer(buffer, 0, buffer.length() - 1);
				state = 19; buffer.setLength(0);
				}
			else if (c <= 32) {
				// Attributname zuende
				attributeName = substringBuffer(buffer, 0, buffer.length() - 1);
				state = 18; 
				}
			}
		// <Tag att <space> lesen ->=
		else if (state == 18) {
			// Only whitespace may come between the name and '='.
			if (c ==  '=') { state = 19; buffer.setLength(0); }
			else if (c <= 32) { }
			else throw new IllegalArgumentException("Awaiting '=' in " + tagName + " " + attributeName);
		}
		// <Tag att = lesen -> "
		else if (state == 19) {
			// Only double quotes are accepted; a single-quoted value throws.
			if (c ==  '\"') { state = 20; buffer.setLength(0); }
			else if (c <= 32) { }
			else throw new IllegalArgumentException("Awaiting '\"' in " + tagName + " " + attributeName);
		}
		// <Tag att = " lesen -> end
		else if (state == 20) {
			// The value is unescaped; a repeated attribute name replaces the earlier value.
			if (c ==  '\"') {
				// Attributwert lesen
				attributes.put(attributeName, unescapeXml(substringBuffer(buffer, 0, buffer.length() - 1)));
				attributeName = null;
				buffer.setLength(0);	
				state = 16;
				}
			}
		// Warten auf neues Tag
		else if (state == 11) {
			// Only whitespace may come between elements; onFinish runs each time the stack becomes
			// empty.
			trimBuffer(buffer);
			if (equalsBuffer(buffer, "<"))	{ state = 12; }
			else if (buffer.length() != 0) 	{ throw new IllegalArgumentException("Expected beginning of tag found " + buffer); }
		}
		// <..> lesen
		else if (state == 12) {
			trimBuffer(buffer);
			// Only comments, end tags and start tags are accepted here; anything longer than 4
			// chars throws.
			if (equalsBuffer(buffer, "<!--")) 		{ state = 13; }
			else if (equalsBuffer(buffer, "</"))		{ state = 14; }
			else if (buffer.length() == 2 && Character.toLowerCase(c) != Character.toUpperCase(c)) 	{ state = 15; }
			else if (buffer.length() > 4) 			{ throw new IllegalArgumentException("Found " + buffer + " instead of tag"); }
		}
		// <!-- .. --> lesen
		else if (state == 13) {
			if (endsWith(buffer, "-->")) {
				state = 11; buffer.setLength(0);
			}
		}
		// </Tag> lesen
		else if (state == 14) {
			if (c == '>') {
				// The buffer holds "</name>", so chars from index 2 to before '>' form the name.
				String b = substringBuffer(buffer, 2, buffer.length() - 1).trim();
				// Test f¸r gleichen Tag Namen
				if (b.equals((String)tagStack.peek()) == false) {
					throw new IllegalArgumentException("End tag " + b + " != expected tag " + (String)tagStack.peek());
				}
				else {
					// BodyBuffer abschneiden
					String body = null;
					// Only the element that started the capture ends it; the closing tag is cut
					// off the raw text.
					if (bodyBuffer != null && depth == tagStack.size()) {
						bodyBuffer.setLength(bodyBuffer.length() - buffer.length());
						body = bodyBuffer.toString();
						bodyBuffer = null;
						}
					// Tag beenden und Analysieren
					tagStack.pop();
					// End tags are reported as "/" plus the name, with the raw body or null.
					handler.handle("/" + b, null, false, body);
					// Warten auf n‰chstes Tag oder Ende
					if (tagStack.size() == 0)	{ handler.onFinish(); state = 11; }
					else						{ state = 11; }
					// Buffer wegwerfen
					buffer.setLength(0);
				}
			}
		}
		// K¸rper wird gelesen
		else if (state == 6) {
			// Text is unescaped piece by piece and appended to bodyText.
			if (c == '<') {
				// Tag Body Entity
				bodyText += unescapeXml(substringBuffer(buffer, 0, buffer.length() - 1));
				buffer.setLength(0); buffer.append(c);
				state = 7;
			}
			else {
				// Buffer leeren, solange der Rohtext mitgeschrieben wird
				if (bodyBuffer != null) buffer.setLength(0);
			}
		}
		// Tag in K¸rper
		else if (state == 7) {
			// The buffer is not trimmed here; "<![CDATA[" has 9 chars, so the limit is 10.
			if (equalsBuffer(buffer, "<!--")) 			{ state = 8; }
			else if (equalsBuffer(buffer, "</")) 			{ state = 10; }
			else if (equalsBuffer(buffer, "<![CDATA[")) 	{ state = 9; buffer.setLength(0); }
			else if (buffer.length() == 2 && Character.toLowerCase(c) != Character.toUpperCase(c)) 	{ 
				bodyText = null;
				// Rohtext des Koerpers mitschreiben?
				boolean b = handler.handle(tagName, attributes, false, null);
				if (b) {
					bodyBuffer = new StringBuffer(substringBuffer(buffer, 0, 2));
					depth = tagStack.size();
				}
				tagName = null; attributes = null;
				state = 15; 
				}
			else if (buffer.length() > 10) 				{ throw new IllegalArgumentException("Found " + buffer + " instead of tag or entity in body of " + tagName); }
		}
		// </..> im Body
		else if (state == 10) {
			if (c == '>') {
				String b = substringBuffer(buffer, 2, buffer.length() - 1).trim();
				// Test f¸r gleichen Tag Namen
				if (b.equals((String)tagStack.peek()) == false) {
					throw new IllegalArgumentException("End tag " + b + " != expected tag " + (String)tagStack.peek());
				}
				else {
					// Tag beenden und Analysieren
					tagStack.pop();
					// An element with only text gets its deferred start call here, carrying the
					// collected text, then its end call.
					handler.handle(tagName, attributes, false, bodyText);
					tagName = null; attributes = null; bodyText = null;
					handler.handle("/" + b, null, false, null);
					// Warten auf n‰chstes Tag oder Ende
					if (tagStack.size() == 0) { handler.onFinish(); state = 11; }
					else 					  { state = 11; }
					// Buffer wegwerfen
					buffer.setLength(0);
				}
			}
		}
		// <!-- .. --> im Body
		else if (state == 8) {
			if (endsWith(buffer, "-->")) { state = 6; buffer.setLength(0); }
		}
		// <![CDATA[  ...]]> im Body
		else if (state == 9) {
			// CDATA content is appended as is, without unescaping.
			if (endsWith(buffer, "]]>")) {
				bodyText += substringBuffer(buffer, 0, buffer.length() - 3);
				state = 6; buffer.setLength(0);
			}
		}
		// Am Ende des Ganzen
		else if (state == 22) {
			trimBuffer(buffer);
			if (buffer.length() != 0) { throw new IllegalArgumentException("Found " + buffer + " after XML ends"); }
		}
	}
	
	/**
	 * Liest das Encoding von einem XML Text aus
	 * 
	 * @param prologue					XML anfang
	 * @return							XML Encoding 
	 */
	private String extractEncoding(final String prologue) {
		// Reads the first double-quoted value after "encoding"; a single-quoted value or one at
		// index 0 gives null.
		int start;
		int end;
		String val = null;
		start = prologue.indexOf("encoding");
		if (start > 0) {
			start = prologue.indexOf("\"", start);
			end = prologue.indexOf("\"", start + 1);
			if (start > -1 && end > start) {
				val = prologue.substring(start + 1, end);
			}
		}
		return val;
	}
	
	/**
	 * Ersetzt XML-Entities durch die entsprechenden Zeichen.
	 * 
	 * @param s				Text mit Entities
	 * @return				Text ohne Entities
	 */
	public static String unescapeXml(final String s) {
		// Example: "a&lt;b&#65;" gives "a<bA"; empty input gives "". Numeric entities are decimal
		// only; one that fails to parse is dropped up to its ';', and an unknown "&name;" keeps
		// its '&'.
		int begin = 0;
		int pos;
		StringBuffer r = new StringBuffer();
		
		do {
			pos = s.indexOf('&', begin);
			if (pos < 0) pos = s.length();
			r.append(s.substring(begin, pos));
			
			// Pos von & im String
			if (s.startsWith("&amp;", pos)) 	{ r.append('&'); begin = pos + 5; }
			else if (s.startsWith("&lt;", pos)) 	{ r.append('<'); begin = pos + 4; }
			else if (s.startsWith("&gt;", pos)) 	{ r.append('>'); begin = pos + 4; }
			else if (s.startsWith("&apos;", pos)) { r.append("'"); begin = pos + 6; }
			else if (s.startsWith("&quot;", pos)) { r.append("\""); begin = pos + 6; }
			else if (s.startsWith("&#8211;", pos)) { r.append("-"); begin = pos + 7; }
			else if (s.startsWith("&nbsp;", pos)) { r.append('\u00A0'); begin = pos + 6;}
			else if (s.startsWith("&#", pos)) {
				// numerische Entity
				int ch = -1;
				// Without a ';' the rest of the string is taken as the number.
				int ende = s.indexOf(';', pos);
				// Ohne abschlieﬂendes ';' bis zum Ende lesen
				if (ende < 0) ende = s.length();
				try {
					ch = Integer.parseInt(s.substring(pos + 2, ende)); 
				} catch (Exception e) { }
				if (ch != -1) r.append((char)ch);
				begin = ende + 1;
			}
			else if (s.startsWith("&", pos)) 	{ r.append("&"); begin = pos + 1; }
			else begin = pos;
		} while (begin < s.length());
		return r.toString();
	}
	
	/**
	 * Pr¸ft, ob ein StringBuffer mit einem bestimmten String endet.
	 * 
	 * @param buf			StringBuffer
	 * @param val			String, mit dem der StringBuffer endet
	 * @return				boolean, ob StringBuffer mit angegebenem String endet
	 */
	private static boolean endsWith(final StringBuffer buf, final String val) {
		// Compares in place, so no String is built for each fed char.
		boolean resp = false;
		int vlen = val.length();
		int blen = buf.length();
		
		if (vlen <= blen) {
			for (int i=0; i < vlen; i++) {
				if (val.charAt(vlen - i - 1) != buf.charAt(blen - i - 1)) return resp;
			}
			// Hat gepaﬂt ...
			resp = true;
		}
		
		return resp;
		
	}
	
	/**
	 * Pr¸ft, ob ein StringBuffer mit einem bestimmten String identisch ist.
	 * 
	 * @param buf			StringBuffer
	 * @param val			String
	 * @return				boolean, ob StringBuffer mit String identisch ist
	 */
	private static boolean equalsBuffer(final StringBuffer buf, final String val) {
	    boolean resp = false;
	    int vlen = val.length();
	    
	    if (vlen == buf.length()) {
	        for (int i=0; i < vlen; i++) {
	            if (val.charAt(i) != buf.charAt(i)) return resp;
	            }
	        // Hat gepaﬂt ...
	        resp = true;
	        }
		return resp;
		}
	
	
	/**
	 * Schneidet einen StringBuffer ab. Vorne und Hinten eventuelle Leerzeichen.
	 * 
	 * @param b				StringBuffer, der gek¸rzt wird
	 */
	private static void trimBuffer(final StringBuffer b) {
	    // Vorne
	    while (b.length() != 0 && b.charAt(0) <= 32) {
	        // Any char up to 32 counts as whitespace, control chars included.
	        b.deleteCharAt(0);
	        }
	    // Hinten
	    while (b.length() != 0 && b.charAt(b.length() - 1) <= 32) {
	        b.deleteCharAt(b.length() - 1);
	        }
	    }
	
	/**
	 * Erstellt einen String mit einem Teil des StringBuffers. 
	 * 
	 * @param buf			StringBuffer, das abgeschnitten werden soll
	 * @param a 			Anfangsposition
	 * @param e				Endposition
	 * @return				String, der den Teil des StringBuffers enth‰lt
	 */
	private static String substringBuffer(StringBuffer buf, int a, int e) {
	    // a is inclusive and e exclusive; e below a throws.
	    char[] cbuf = new char[e - a];
	    buf.getChars(a, e, cbuf, 0);
	    return new String(cbuf);
	    }
	
}
