/*
 * Reads a decoded binary data file as little-endian 16-bit and 32-bit values at fixed header
 * offsets, plus zero-terminated strings whose stored offsets are relative to a string table based
 * at the int at offset 36. The int at offset 70 points to an optional extended block whose first
 * int is its size. Getters read a field there only when that size covers it, and otherwise return
 * "---", -1, 0 or null. The block also leads to a linked entry index and to a key/value pair table
 * that lookup, toMap and the message getters scan. The constructor fixes the encoding and extra
 * block once.
 */
package de.talnolor.j2me;

import java.util.Enumeration;
import java.util.Hashtable;

import codec.data.io.util.Decoder;

public final class DataFile {
	/**
	 * Decoded bytes; every reader indexes into them directly, so an offset past the end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private byte[] data;
	/**
	 * Set once in the constructor; readString and readStringBounded pick the decoder from it for
	 * every later string.
	 */
	private boolean utf8 = false;
	/**
	 * Zero means no usable extra block, in which case the getExtra methods return fixed defaults.
	 */
	private int extraOffset = 0;

	public DataFile(final byte[] data) {
		try {
			this.data = Decoder.decode(data);
			// getEncoding runs while utf8 is still false, so the encoding name itself is always
			// read as Latin-1.
			if (getEncoding().toUpperCase().equals("UTF-8")) {
				utf8 = true;
			}
			if (this.data.length < 2) {
				throw new Exception("Empty Data");
			}
			if (!isValidVersion()) {
				throw new Exception("Wrong Data Version");
			}
			int baseOffset;
			// The extended block pointer; zero means the file has none and the extra block stays
			// unset.
			baseOffset = readInt(70);
			if (baseOffset > 0) {
				extraOffset = readInt(baseOffset + 12);
				// A block newer than version 1 is dropped, so getExtraVersion then reports 1 and
				// the field getters return 0.
				if (getExtraVersion() > 1) {
					extraOffset = 0;
				}

			}
		} catch (final Throwable t) {
			// Any failure, including decode errors or index errors on a short array, leaves the
			// constructor as the same Throwable without being wrapped.
			throw DataFile.<RuntimeException>sneakyThrow(t);
		}
	}

	public String getName() {
		return readStringAt(readUnsignedShort(46));
	}

	/**
	 * Message for a plan without further connections: its name and validity period.
	 */
	public String getErrorText() {
		return getName() + ": " + LocalizedTexts.formatDay(getPageCount()) + " - "
				+ LocalizedTexts.formatDay(getPageSize());
	}

	/**
	 * A field of HIM message m (from 1): the pairs from the one named by pair "M" + m up to "---".
	 * Missing fields read as "---".
	 */
	public String readMessage(final int m, final String key) {
		final String start = lookup(0, "M" + m);
		final String value = start == null ? null : lookup(Integer.parseInt(start), key);
		return value == null ? "---" : value;
	}

	public boolean isGlobal(final int m) {
		return readMessage(m, "global").equals("1");
	}

	/** The section the message belongs to, -1 for none. */
	public int getSectionIndex(final int m) {
		final String value = readMessage(m, "section");
		return value.equals("---") ? -1 : Integer.parseInt(value);
	}

	public int getHimStopIndex(final int m) {
		final String value = readMessage(m, "stop");
		return value.equals("---") ? -1 : Integer.parseInt(value);
	}

	public boolean isValidVersion() {
		return readUnsignedShort(0) == 5 || readUnsignedShort(0) == 6;
	}

	public boolean isVersionSixOrLater() {
		return readUnsignedShort(0) >= 6;
	}

	public String getShortName() {
		return readStringBounded(48, 6);
	}

	public int getSize() {
		return readUnsignedShort(44);
	}

	public String getLabel() {
		return readStringAt(readUnsignedShort(16));
	}

	public String getDescription() {
		return readStringAt(readUnsignedShort(18));
	}

	public int getFlags() {
		return readUnsignedShort(20);
	}

	public int[] getCenter() {
		return new int[] { readInt(22), readInt(26) };
	}

	public int getLevel() {
		return readUnsignedShort(30);
	}

	public String getCopyright() {
		return readStringAt(readUnsignedShort(2));
	}

	public String getVersionString() {
		return readStringAt(readUnsignedShort(4));
	}

	public int getMinZoom() {
		return readUnsignedShort(6);
	}

	public int[] getOrigin() {
		return new int[] { readInt(8), readInt(12) };
	}

	public String readStringAt(final int offset) {
		return readString(readInt(36) + offset);
	}

	public int getPageCount() {
		return readUnsignedShort(40);
	}

	public int getPageSize() {
		return readUnsignedShort(42);
	}

	public boolean isPartial() {
		// Bit 0 of the int at 66 marks partial and bit 1 complete; the two are tested
		// independently.
		return (readInt(66) & 0x01) == 0x01;
	}

	public boolean isComplete() {
		return (readInt(66) & 0x02) == 0x02;
	}

	public String getStopName() {
		String result = "---";
		final int baseOffset = readInt(70);
		// The block's first int is its size, and a field is read only if that size covers it: the
		// short at +18 needs at least 20 bytes.
		if (baseOffset != 0 && readInt(baseOffset + 0) >= 20) {
			result = readStringAt(readUnsignedShort(baseOffset + 18));
		}
		return result;
	}

	/**
	 * The slots at +26 and +28 are shared: with the complete bit set they are read here and by
	 * getStopNameShort, otherwise by getAltName and getAltNameShort.
	 */
	public String getStopNameLong() {
		String result = null;
		final int baseOffset = readInt(70);
		if (baseOffset != 0 && isComplete() && readInt(baseOffset + 0) >= 28) {
			result = readStringAt(readUnsignedShort(baseOffset + 26));
		} else {
			result = "---";
		}
		return result;
	}

	public String getStopNameShort() {
		String result = null;
		final int baseOffset = readInt(70);
		if (baseOffset != 0 && isComplete() && readInt(baseOffset + 0) >= 30) {
			result = readStringAt(readUnsignedShort(baseOffset + 28));
		} else {
			result = "---";
		}
		return result;
	}

	public String getAltName() {
		String result = "---";
		final int baseOffset = readInt(70);
		if (baseOffset != 0 && !isComplete() && readInt(baseOffset + 0) >= 28) {
			result = readStringAt(readUnsignedShort(baseOffset + 26));
		}
		return result;
	}

	public String getAltNameShort() {
		String result;
		final int baseOffset = readInt(70);
		if (baseOffset != 0 && !isComplete() && readInt(baseOffset + 0) >= 30) {
			result = readStringAt(readUnsignedShort(baseOffset + 28));
		} else {
			result = "---";
		}
		return result;
	}

	public int getIndex() {
		int result = -1;
		final int baseOffset = readInt(70);
		if (baseOffset != 0 && readInt(baseOffset + 0) >= 32) {
			result = readUnsignedShort(baseOffset + 30);
			// 0xFFFF is the no-index value and becomes -1, the same result as a missing or too
			// short block.
			if (result == 0xFFFF) {
				result = -1;
			}
		}
		return result;
	}

	private String getEncoding() {
		String result;
		final int baseOffset = readInt(70);
		if (baseOffset != 0 && readInt(baseOffset + 0) >= 34) {
			result = readStringAt(readUnsignedShort(baseOffset + 32));
		} else {
			// Without a stored name, strings are decoded as Latin-1.
			result = "iso-8859-1";
		}
		return result;

	}

	public String getNote() {
		String result;
		final int baseOffset = readInt(70);
		if (baseOffset != 0 && readInt(baseOffset + 0) >= 36) {
			result = readStringAt(readUnsignedShort(baseOffset + 34));
		} else {
			result = "---";
		}
		return result;
	}

	public int readUnsignedShort(final int offset) {
		// Low byte first, e.g. bytes 0x34, 0x12 give 0x1234 = 4660; the result is always 0 to
		// 65535.
		return (data[offset + 0] & 0xFF) + ((data[offset + 1] & 0xFF) * 256);
	}

	public int readInt(final int offset) {
		// Low byte first; a top byte of 0x80 or more yields a negative int through wraparound.
		return (data[offset + 0] & 0xFF) + ((data[offset + 1] & 0xFF) * 256)
				+ ((data[offset + 2] & 0xFF) * 65536)
				+ ((data[offset + 3] & 0xFF) * 16777216);
	}

	public byte readByte(final int offset) {
		return data[offset];
	}

	public String readString(final int offset) {
		int i = 0;
		// A zero byte must end the string; the length passed on excludes it.
		while (data[offset + i] != 0) {
			i++;
		}
		if (utf8) {
			return TextCodec.decodeUtf8(data, offset, i);
		} else {
			return TextCodec.decodeLatin1(data, offset, i);
		}
	}

	public String readStringBounded(final int offset, final int maxLen) {
		int i = 0;
		// Stops after maxLen bytes even with no terminator, as getShortName does with 6 bytes at
		// offset 48.
		while ((i < maxLen) && (data[offset + i] != 0)) {
			i++;
		}
		if (utf8) {
			return TextCodec.decodeUtf8(data, offset, i);
		} else {
			return TextCodec.decodeLatin1(data, offset, i);
		}
	}

	public int getDataLength() {
		int result = 0;
		final int baseOffset;
		baseOffset = readInt(70);
		if (baseOffset != 0) {
			result = readInt(baseOffset + 4);
		}
		return result;
	}

	public int getUsedCount() {
		int result = 0;
		final int baseOffset;
		baseOffset = readInt(70);
		if (baseOffset != 0) {
			result = readUnsignedShort(baseOffset + 16);
		}
		return result;
	}

	public int getStartId() {
		int result = -1;
		final int baseOffset;
		baseOffset = readInt(70);
		if (baseOffset != 0) {
			result = readUnsignedShort(baseOffset + 8);
		}

		return result;
	}

	public String getCaption() {
		String result = null;
		final int baseOffset;
		baseOffset = readInt(70);
		if (baseOffset != 0) {
			result = readStringAt(readUnsignedShort(baseOffset + 10));
		}
		return result;
	}

	public int getExtraOffset() {
		return extraOffset;
	}

	public int getExtraVersion() {
		int result;
		if (extraOffset == 0) {
			result = 1;
		} else {
			result = readUnsignedShort(extraOffset + 0);
		}
		return result;
	}

	public int getExtraField4() {
		int result;
		if (extraOffset == 0) {
			result = 0;
		} else if (getExtraVersion() == 0) {
			result = 4;
		} else {
			result = readUnsignedShort(extraOffset + 4);
		}
		return result;
	}

	public int getExtraField6() {
		int result;
		if (extraOffset == 0) {
			result = 0;
		} else if (getExtraVersion() == 0) {
			result = 8;
		} else {
			result = readUnsignedShort(extraOffset + 6);
		}
		return result;
	}

	public int getExtraField8() {
		int result;
		if (extraOffset == 0) {
			result = 0;
		} else if (getExtraVersion() == 0) {
			result = 8;
		} else {
			result = readUnsignedShort(extraOffset + 8);
		}
		return result;
	}

	public int getIndexOffset() {
		int result = 0;
		int baseOffset;
		baseOffset = readInt(70);
		if (baseOffset != 0) {
			// The index pointer at +20 is used only if the block is at least 24 bytes long and the
			// type stored at that pointer is 0 or 1.
			if (readInt(baseOffset + 0) >= 24) {
				final int x = readInt(baseOffset + 20);
				if (readType(x) == 0 || readType(x) == 1) {
					result = x;
				}
			}
		}
		return result;
	}

	public int readType(final int offset) {
		return readUnsignedShort(offset + 0);
	}

	/**
	 * Returns the absolute offsets of the flagged index entries, keyed by name, in Hashtable
	 * order; with no index the enumeration is empty.
	 */
	public Enumeration listEntries() {
		Enumeration result;
		final Hashtable map = new Hashtable();
		int root;

		root = getIndexOffset();
		if (root == 0) {
			result = map.elements();
		} else {
			final int lev = getLevel();
			// Walks the levels from getLevel() - 1 down to 0; each level's list head is the short
			// at root + 2 + level * 2, relative to root.
			for (int m = lev; m > 0;) {
				m--;
				int n = root + 2 + (m * 2);
				int offset = readUnsignedShort(n);
				while (offset != 0) {
					n = root + offset + 4;
					// Only entries with either of the two low flag bits set are collected; the
					// next link at +16 is followed in either case, and a link of 0 ends the list.
					if ((readUnsignedShort(n) & 3) > 0) {
						n = root + offset + 10;
						final String oname = readStringAt(readUnsignedShort(n));
						// Entries with the same name replace earlier ones, so a duplicate found on
						// a lower level wins.
						map.put(oname, new Integer(root + offset));
					}
					n = root + offset + 16;
					offset = readUnsignedShort(n);
				}
			}
			result = map.elements();
		}
		return result;
	}

	/**
	 * Checks only whether any level's list head is nonzero, not the flag bits that listEntries
	 * filters on.
	 */
	public boolean hasEntries() {
		boolean result = false;
		int root;

		root = getIndexOffset();

		if (root != 0) {
			int m;
			final int lev = getLevel();
			for (m = lev; m > 0;) {
				m--;
				int n = root + 2 + (m * 2);
				int offset = readUnsignedShort(n);

				if (offset != 0) {
					result = true;
					break;
				}

			}
		}
		return result;
	}

	public String getNameAt(final int offset) {
		return readStringAt(readUnsignedShort(offset + 0));
	}

	public int getIdAt(final int offset) {
		int d = readUnsignedShort(offset + 2);
		// 0xFFFF maps to -1, as in getIndex.
		if (d == 0xFFFF) {
			d = -1;
		}
		return d;
	}

	public boolean hasFlag(final int offset) {
		return (readUnsignedShort(offset + 4) & 1) > 0;
	}

	public String getShortNameAt(final int offset) {
		return readStringAt(readUnsignedShort(offset + 12));
	}

	public String getLongNameAt(final int offset) {
		return readStringAt(readUnsignedShort(offset + 14));
	}

	/**
	 * Returns null when the block is shorter than 40 bytes or has no pair table.
	 */
	public String[] getPairAt(final int idx) {
		String[] result = null;
		final int baseOffset;
		baseOffset = readInt(70);
		if (baseOffset != 0 && readInt(baseOffset + 0) >= 40) {
			final int pos = readInt(baseOffset + 36);
			if (pos != 0) {
				// Each pair takes 4 bytes, key then value, both string-table offsets; index 3
				// reads pos + 12 and pos + 14.
				final String k = readStringAt(readUnsignedShort(pos + idx * 4 + 0));
				final String v = readStringAt(readUnsignedShort(pos + idx * 4 + 2));
				result = new String[] { k, v };
			}
		}
		return result;
	}

	/**
	 * Returns null before version 6; otherwise collects the pairs from offset up to the first
	 * "---" key, a later duplicate key overwriting the earlier one.
	 */
	public Hashtable toMap(int offset) {
		Hashtable result = null;
		if (isVersionSixOrLater()) {
			result = new Hashtable();
			while (offset < 0x10000) {
				final String[] pair = getPairAt(offset++);
				if (pair[0].equals("---")) {
					break;
				}
				result.put(pair[0], pair[1]);
			}
		}
		return result;
	}

	public String lookup(int offset, final String key) {
		String result = null;
		// The scan stops at index 0x10000 even if no "---" key appears.
		while (offset < 0x10000) {
			final String[] pair = getPairAt(offset++);
			if (pair[0].equals("---")) {
				break;
			}
			if (pair[0].equals(key)) {
				result = pair[1];
				break;
			}
		}
		return result;
	}

	// rethrows the original exception unchanged, checked or not
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
		throw (T) t;
	}
}
