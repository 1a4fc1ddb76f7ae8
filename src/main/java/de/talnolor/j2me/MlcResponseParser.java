/*
 * Turns XML replies from the location and POI servers into a vector of LocationItem objects, and
 * builds the XML request sent to the location server. parse feeds the bytes to an XmlParser with
 * this object as handler. Each MLc element goes through parseLocation; it is dropped if invalid or
 * if its name was already seen, and appended otherwise. buildLocationElement writes the same n, t,
 * r, i, x, y and o attributes that parseLocation reads, and typeToString is the inverse of
 * parseType for the four known types.
 */
package de.talnolor.j2me;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MlcResponseParser implements ActionHandler {
	private Vector results;
	private Hashtable seenIds;

	public Vector parse(byte[] response) {
		XmlParser xmlParser = new XmlParser(this);
		// Results and seen names are reset on every call, so one parser can be reused for several
		// replies, one at a time.
		this.results = new Vector();
		this.seenIds = new Hashtable();
		try {
			xmlParser.parse(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	@Override
	public void onBegin() {
	}

	@Override
	public boolean handle(String name, Hashtable attrs, boolean selfEnding,
			String accum) {
		if (name.equals("MLc")) {
			LocationItem loc = parseLocation(attrs);
			// skip invalid locations and repeated names
			if (loc != null && !this.seenIds.containsKey(loc.getName())) {
				this.results.addElement(loc);
				this.seenIds.put(loc.getName(), "");
			}
		} else if (name.equals("Err")) {
			// print the error attributes
			Enumeration keys = attrs.elements();
			while (keys.hasMoreElements()) {
				System.out.println((String) keys.nextElement());
			}
		}
		return false;
	}

	public static LocationItem parseLocation(Hashtable attrs) {
		LocationItem loc = new LocationItem();
		Enumeration keys = attrs.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = (String) attrs.get(key);
			// Attributes are read in hashtable order; if both i and r are present, whichever comes
			// last decides the encoded value and the selected flag.
			if (key.equals("n")) { // name
				loc.setName(value);
			} else if (key.equals("i")) {
				// i marks a final location (not selected); r marks a reference that still needs
				// resolving, which the list screen treats as selected.
				loc.setEncodedValue(value);
				loc.setSelected(false);
			} else if (key.equals("t")) { // type
				loc.setType(MlcResponseParser.parseType(value));
			} else if (key.equals("r")) {
				loc.setSelected(true);
				loc.setEncodedValue(value);
			} else if (key.equals("x")) { // x
				try {
					loc.setX(Integer.parseInt(value));
				} catch (NumberFormatException e) {
					loc.setX(0);
				}
			} else if (key.equals("y")) { // y
				try {
					loc.setY(Integer.parseInt(value));
				} catch (NumberFormatException e) {
					loc.setY(0);
				}
			} else if (key.equals("o")) {
				loc.setAreaName(value);
			} else if (key.equals("cat")) {
				// the first category matching a configured POI entry sets the details
				String[] subtypes = TextCodec.split(value, "|");
				for (int i = 0; i < subtypes.length; i++) {
					// POI entries are numbered from 1 and read until the first gap; only entries
					// with exactly three colon-separated parts count.
					for (int i2 = 1; Talnolor.config.containsKey("POI" + i2); i2++) {
						String[] data = TextCodec.split((String) Talnolor.config.get("POI" + i2), ":");
						 if(data.length == 3 && data[1].equals(subtypes[i])) {
							loc.setDetails(data[2]);
							i = subtypes.length;
							break;
						}
					}
				}
			} else if (key.equals("dist")) {
				// dist is stored in ownerId, which the list screen shows as a metre hint.
				loc.setOwnerId(Integer.parseInt(value));
			}
		}
		if (!MlcResponseParser.isValidLocation(loc)) {
			return null;
		}
		return loc;
	}

	public static int parseType(String str) {
		int type = 0;
		if (str.equals("ADR")) {
			type = 2;
		} else if (str.equals("POI")) {
			type = 3;
		} else if (str.equals("ST")) {
			type = 1;
		}
		return type;
	}

	/**
	 * A location needs a non-blank name and a non-blank encoded value; coordinates and type may be
	 * missing.
	 */
	private static boolean isValidLocation(LocationItem li) {
		if (li == null || li.getEncodedValue() == null
				|| li.getEncodedValue().trim().equals("") || li.getName() == null
				|| li.getName().trim().equals("")) {
			return false;
		}
		return true;
	}

	@Override
	public void onFinish() {
	}

	public String buildRequest(LocationItem loc) {
		// The XML prologue uses UTF-8 only when the config value useUTF8 is "1", and ISO-8859-1
		// otherwise.
		String prologue = (String) Talnolor.config.get("useUTF8");
		String request = "<?xml version=\"1.0\" encoding=\""
				+ (prologue != null && prologue.equals("1") ? "UTF-8"
						: "ISO-8859-1")
				+ "\" ?>"
				+ "<ReqC ver=\""
				+ Talnolor.getAppVersion() + "\" "
				+ "prod=\"androidversion\" "
				+ "lang=\"<LANG2>\">"
				+ "<MLcReq>";
		request += MlcResponseParser.buildLocationElement(loc);
		request += "</MLcReq></ReqC>";
		request = LocalizedTexts.replaceLangPlaceholders(request);
		return request;
	}

	public static String buildLocationElement(LocationItem loc) {
		String name = loc.getName();
		int type = loc.getType();
		String encodedValue = loc.getEncodedValue();
		String locString;
		locString = "<MLc ";
		// Without a name, the element gets no n or t attribute.
		if (name != null) {
			locString = "<MLc n=\"" + escapeAttribute(name) + "\" t=\""
					+ MlcResponseParser.typeToString(type) + "\" ";
		}
		if (encodedValue != null) {
			// For an unselected location named Main St of type 2, with encoded value abc at 5,7,
			// the result is <MLc n="Main St" t="ADR" i="abc" x="5" y="7" />.
			if (loc.isSelected()) { // Has preselected value
				locString += "r";
				locString += "=\"" + escapeAttribute(encodedValue) + "\" ";
			} else {
				locString += "i";
				locString += "=\"" + escapeAttribute(encodedValue) + "\" ";
				locString += "x=\"" + loc.getX() + "\" ";
				locString += "y=\"" + loc.getY() + "\" ";
				if (loc.getAreaName() != null) {
					locString += "o=\"" + escapeAttribute(loc.getAreaName()) + "\" ";
				}
			}
		}
		locString += "/>";
		return locString;
	}

	/**
	 * Escapes the five XML special characters so that names and values stay inside the
	 * double-quoted attribute.
	 */
	private static String escapeAttribute(String value) {
		StringBuffer sb = new StringBuffer(value.length());
		for (int pos = 0; pos < value.length(); pos++) {
			char ch = value.charAt(pos);
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	public static String typeToString(int type) {
		switch (type) {
		case 0:
			return "ALLTYPE";
		case 1:
			return "ST";
		case 2:
			return "ADR";
		case 3:
			return "POI";
		}
		// Unknown type numbers fall back to ALLTYPE, the same text as type 0.
		return "ALLTYPE";
	}
}
