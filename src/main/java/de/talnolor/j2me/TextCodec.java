/*
 * Collects static conversion helpers used across the app. Bytes and text convert as UTF-8, and
 * parseProperties uses the strict decoder so that bad bytes give null instead of replacement
 * characters. split and join work on single characters without regular expressions. The icon
 * helpers take a train category from the leading letters of a section's line and pick a MenuIcon
 * cell from the "products" or "map" strip.
 */
package de.talnolor.j2me;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Text helpers: UTF-8 text for stores and property files, string split/join, byte arrays, and the
 * delay colours and product/section icons of the result lists.
 */
public final class TextCodec {

  /** Delay status colours: red for a large delay or a cancellation, orange for a small one. */
  static final int RED = 0xFF0000, ORANGE = 0xFFC000, GREEN = 0x00C000;

  /**
   * Lenient: malformed bytes become replacement characters instead of an exception.
   */
  public static String decodeText(byte[] data) {
    return new String(data, StandardCharsets.UTF_8);
  }

  public static byte[] encodeText(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  public static String decodeUtf8(byte[] data) {
    return decodeUtf8(data, 0, data.length);
  }

  /**
   * Strict: malformed bytes throw an IllegalArgumentException, so callers can fall back to Latin-1.
   */
  public static String decodeUtf8(byte[] data, int offset, int length) {
    try {
      // REPORT makes decode throw on malformed or unmappable input instead of replacing it.
      return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data, offset, length)).toString();
    } catch (CharacterCodingException e) {
      throw new IllegalArgumentException(e.toString());
    }
  }

  public static String decodeLatin1(byte[] data) {
    return decodeLatin1(data, 0, data.length);
  }

  public static String decodeLatin1(byte[] data, int offset, int length) {
    // Every byte maps to one char, so this decoding never fails.
    return new String(data, offset, length, StandardCharsets.ISO_8859_1);
  }

  public static String encodeBase64(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  /**
   * One KEY=VALUE per line, split at the first '='; lines without '=' are skipped. Null when the
   * bytes are missing or no valid UTF-8.
   */
  public static Hashtable parseProperties(byte[] data) {
    if (data == null) {
      return null;
    }
    String text;
    try {
      text = decodeUtf8(data);
    } catch (IllegalArgumentException e) {
      return null;
    }
    Hashtable table = new Hashtable();
    // Both characters are delimiters, so a CRLF ending yields an empty line, which has no '=' and
    // is skipped. eq > 0 also drops lines that start with '=', and a later duplicate key
    // overwrites an earlier one. Example: "A=b=c" maps A to "b=c".
    String[] lines = split(text, "\r\n");
    for (int i = 0; i < lines.length; i++) {
      int eq = lines[i].indexOf('=');
      if (eq > 0) {
        table.put(lines[i].substring(0, eq), lines[i].substring(eq + 1));
      }
    }
    return table;
  }

  /**
   * Splits at every character of delims; empty fields are kept, so "a,,b" gives "a", "", "b".
   */
  public static String[] split(String text, String delims) {
    Vector parts = new Vector();
    int start = 0;
    for (int i = 0; i < text.length(); i++) {
      if (delims.indexOf(text.charAt(i)) >= 0) {
        parts.addElement(text.substring(start, i));
        start = i + 1;
      }
    }
    // The last field is always added, so "" gives one empty field and "a," gives "a" and "".
    parts.addElement(text.substring(start));
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  public static String[] splitLines(String text) {
    return text == null ? null : split(text, "\n");
  }

  public static String joinLines(String[] lines) {
    return lines == null ? null : join(lines, "\n");
  }

  public static String join(String[] parts, String sep) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) {
        buf.append(sep);
      }
      buf.append(parts[i]);
    }
    return buf.toString();
  }

  public static byte[] concatBytes(byte[] a, byte[] b) {
    byte[] result = new byte[a.length + b.length];
    System.arraycopy(a, 0, result, 0, a.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }

  /** Bytes from index from up to, not including, index to. */
  public static byte[] subBytes(byte[] data, int from, int to) {
    // A to below from throws NegativeArraySizeException.
    byte[] result = new byte[to - from];
    System.arraycopy(data, from, result, 0, result.length);
    return result;
  }

  public static int compareIgnoreCase(String a, String b) {
    // Lowercasing uses the default locale.
    return a.toLowerCase().compareTo(b.toLowerCase());
  }

  /** The longest of the strings, used to size columns; the first one wins a tie. */
  public static String longestString(String[] texts) {
    String longest = "";
    for (int i = 0; i < texts.length; i++) {
      if (texts[i] != null && texts[i].length() > longest.length()) {
        longest = texts[i];
      }
    }
    return longest;
  }

  /** A delay in minutes; "cancel" gives -2, a missing or unreadable value -1. */
  public static int parseIntOrCancel(String value) {
    // A null value fails at trim and also gives -1.
    if ("cancel".equals(value)) {
      return -2;
    }
    try {
      return Integer.parseInt(value.trim());
    } catch (Exception e) {
      return -1;
    }
  }

  public static int identity(int value) {
    return value;
  }

  /**
   * A minute difference of two HHMM times: a wrap past midnight adds a day, an early train counts
   * as on time.
   */
  public static int normalizeDelay(int minutes) {
    // Example: 0005 against 2358 gives -1433, and adding 1440 makes it 7 minutes; -3 gives 0.
    if (minutes < -720) {
      minutes += 1440;
    }
    return minutes < 0 ? 0 : minutes;
  }

  public static int colorForStatus(int delay) {
    return colorForStatus(delay, false);
  }

  /**
   * 0xFF0000 from 5 minutes on (and for -2 when cancelled counts), 0xFFC000 from 1 minute, else
   * green.
   */
  public static int colorForStatus(int delay, boolean cancelledCounts) {
    // Without cancelledCounts, -2 and -1 both give green.
    if (delay >= 5 || (cancelledCounts && delay == -2)) {
      return RED;
    }
    return delay >= 1 ? ORANGE : GREEN;
  }

  public static int delayColor(int delay) {
    return colorForStatus(delay, false);
  }

  /** Cell of the "products" strip for the train of a section, "empty" when it has none. */
  public static MenuIcon productLogo(TimetableModel model, int index) {
    return trainLogo(model.getLine(index));
  }

  /** Leading letters of a train name, upper case: "ICE" for "ICE 571". */
  private static String category(String name) {
    int j = 0;
    // A name that starts with a digit gives "", and a null name throws, which the icon helpers
    // catch.
    while (j < name.length() && Character.isLetter(name.charAt(j))) {
      j++;
    }
    return name.substring(0, j).toUpperCase();
  }

  /** Product cell for a train name, "empty" when the strip has none. */
  public static MenuIcon trainLogo(String name) {
    // Any exception while building the cell, including one from a null name, gives the "empty"
    // cell.
    try {
      return new MenuIcon("products", category(name));
    } catch (Exception e) {
      return new MenuIcon("products", "empty");
    }
  }

  /** Cell of the "map" strip for the train category of a section, UNKNOWN when it has none. */
  public static MenuIcon sectionIcon(TimetableModel model, int index, boolean small) {
    try {
      // Same fallback as trainLogo, using the UNKNOWN cell of the "map" strip.
      return new MenuIcon("map", category(model.getLine(index)), small);
    } catch (Exception e) {
      return new MenuIcon("map", "UNKNOWN", small);
    }
  }
}
