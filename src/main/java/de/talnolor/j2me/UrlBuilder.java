/*
 * Assembles an http URL from a host, a path and query parameters, percent-encoding each key and
 * value with urlEncode. Parameters live in a hashtable, so a repeated key replaces the earlier
 * value and their order in the query is not fixed.
 */
package de.talnolor.j2me;

import java.util.Enumeration;
import java.util.Hashtable;

public final class UrlBuilder {
	private String scheme = "http";
	private Hashtable params = new Hashtable();
	private String host;
	private String path;

	public UrlBuilder(String host, String path) {
		this.host = host;
		this.path = path;
	}

	public final void addParam(String key, String value) {
		this.params.put(key, value);
	}

	public final void removeParam(String key) {
		this.params.remove(key);
	}

	public final String build() {
		StringBuffer sb = new StringBuffer(this.scheme);
		sb.append("://");
		sb.append(this.host);
		// A '/' is added only when the path lacks one; an empty path makes charAt throw.
		if (this.path.charAt(0) != '/') {
			sb.append("/");
		}
		sb.append(this.path);
		Enumeration e = this.params.keys();
		if (this.params.size() > 0) {
			sb.append('?');
		}
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String val = (String) this.params.get(key);
			sb.append(urlEncode(key));
			if (val.length() > 0) {
				sb.append('=');
				sb.append(urlEncode(val));
			}
			sb.append('&');
		}
		return sb.toString();
	}

	// percent-encodes spaces, reserved characters and characters from '{' up to 0xFF
	public static final String urlEncode(String in) {
		StringBuffer sb = new StringBuffer();
		for (int pos = 0, size = in.length(); pos < size; ++pos) {
			char ch = in.charAt(pos);
			if (ch == ' ' || ch >= 35 && ch <= 38 || ch == 96 || ch == 47
					|| ch >= 58 && ch <= 64 || ch >= 91 && ch <= 94
					|| ch >= 123 && ch <= 255) {
				// toHexString gives lowercase digits without padding, so ' ' becomes %20 and '/'
				// becomes %2f; each encoded char lies between 32 and 255, which always gives two
				// digits. Chars above 255 pass through unchanged.
				sb.append("%").append(Integer.toHexString(ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
