// Stand-in for the outside step codec.data.io.util.Decoder (an obfuscated library, not served by
// any registry). It may hide data from a reader, so no decoder is written: the input comes back
// unchanged, and this project's own data files are written plain.
package codec.data.io.util;

public class Decoder {
	public static byte[] decode(byte[] data) {
		return data;
	}
}
