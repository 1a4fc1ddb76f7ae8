/*
 * Pins down UrlBuilder's percent-encoding and the query string that build() makes from the
 * parameters added and removed.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlBuilderTest {

	@Test
	public void encodesReservedAndLatin1AsLowerHexButKeepsPlus() {
		// A space gives %20 and ö gives %f6, with hex in lower case, while + stays as it is.
		assertEquals("a%20b%26c%3dd+e%2fK%f6ln%7b", UrlBuilder.urlEncode("a b&c=d+e/K\u00f6ln{"));
		assertEquals("\u20ac!'()*,-._", UrlBuilder.urlEncode("\u20ac!'()*,-._"));
	}

	@Test
	public void buildsQueryWithTrailingAmpersandAndBareKeyForEmptyValue() {
		UrlBuilder b = new UrlBuilder("localhost:8099", "bin/query");
		b.addParam("flag", "");
		// An empty value gives the bare key, and every pair ends in '&'.
		assertEquals("http://localhost:8099/bin/query?flag&", b.build());
		b.removeParam("flag");
		b.addParam("S", "Talnolor Hbf");
		assertEquals("http://localhost:8099/bin/query?S=Talnolor%20Hbf&", b.build());
	}
}
