/*
 * Exposes one connection record of a DataFile through the TimetableModel getters. The constructor
 * turns the file's pairs for this connection into the record map once. Every getter then reads one
 * key from that map: text() gives "---" for a missing key, and number() parses text(), so a
 * missing or non-numeric key yields the caller's default. Section keys are the section number plus
 * a suffix, e.g. "2.dep". Message texts come from the source file on each call, and footpath
 * loaders set later take precedence over the record's own path keys.
 */
package de.talnolor.j2me;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One connection inside a DataFile (version 6). Its data are the key/value pairs of the file's pair
 * table: pair i is ("C" + i, first pair of connection i), and the pairs from there up to "---" are
 * the connection's record. HIM messages are records "M" + m (m from 1), see DataFile.readMessage.
 *
 * Connection keys: n (section count), days (running days as '1'/'0' from the file's first day,
 * all days when missing), dur (travel time hhmm), chg (changes), prod (products), runs (running
 * days text), rt ("1" when realtime data are loaded), delay (minutes), status (-2 cancelled, 5 too
 * late), cancel ("1" when a section is cancelled), alt (1 is an alternative, 2 has one), late (late
 * section), ticket ("first,last" section), msg (message numbers, comma separated).
 * Section keys, prefixed "s.": type (1 walk, 2 journey), dep/arr (hhmm, past 2400 on the next
 * day), from/to (stop names), fromId/toId, fromX/fromY/toX/toY (microdegrees), name (train), dir
 * (direction), final (last stop), depPl/arrPl (platforms), rtDep/rtArr and rtDepPl/rtArrPl
 * (realtime), walk (minutes), attr and attr.N (attribute lines), a.KEY (section attributes such as
 * a.Hide, a.InfoText.0), pts ("x,y;x,y" footpath), segs and seg.N ("icon|text1|text2|from|to").
 * Missing texts read as "---", missing numbers as -1 or 0.
 */
public class RealtimeConnection extends TimetableModel {
  private DataFile source;
  private int index;
  private Hashtable record;
  /** Footpaths fetched later, by section. */
  private Hashtable footpaths = new Hashtable();

  public RealtimeConnection() {
  }

  /**
   * The value of pair index is the number of the record's first pair, and toMap turns the pairs
   * from there into the record. Integer.parseInt throws when that value is not a number.
   */
  public RealtimeConnection(DataFile source, int index) {
    this.source = source;
    this.index = index;
    record = source.toMap(Integer.parseInt(source.getPairAt(index)[1]));
    current = source.getPageCount();
  }

  public DataFile getSource() {
    return source;
  }

  /** The connection's number inside its file. */
  public int getIndex() {
    return index;
  }

  private String text(String key) {
    String value = record == null ? null : (String) record.get(key);
    return value == null ? "---" : value;
  }

  /**
   * Example: " 0125 " under "dur" parses to 125, while a missing key reads "---", whose
   * NumberFormatException returns missing.
   */
  private int number(String key, int missing) {
    try {
      return Integer.parseInt(text(key).trim());
    } catch (NumberFormatException e) {
      return missing;
    }
  }

  private int[] point(String x, String y) {
    return new int[] { number(x, 0), number(y, 0) };
  }

  /** Runs on the day this many days after the file's first day. */
  public boolean runsOn(int day) {
    // Example: days "1101" runs on days 0, 1 and 3 but not on day 2. A day outside the string
    // gives false, and a missing key means every day.
    String days = text("days");
    return days.equals("---") || (day >= 0 && day < days.length() && days.charAt(day) == '1');
  }

  public int getSize() {
    return number("n", 0);
  }

  public int getSectionCount() {
    return getSize();
  }

  /**
   * A missing type reads as 2, a journey.
   */
  public int getState(int i) {
    return number(i + ".type", 2);
  }

  /**
   * Each getter from here on reads one section key, and the key, not the method name, decides the
   * value. For example, getArrival(1) returns the hhmm of "1.dep" and getTrack(1) that of "1.arr".
   */
  public int getArrival(int i) {
    return number(i + ".dep", -1);
  }

  public int getTrack(int i) {
    return number(i + ".arr", -1);
  }

  public String getTimeAt(int i) {
    return text(i + ".from");
  }

  public String getDuration(int i) {
    return text(i + ".to");
  }

  public int getExtra(int i) {
    return number(i + ".fromId", 0);
  }

  public int getOffset(int i) {
    return number(i + ".toId", 0);
  }

  /**
   * Returns {x, y} in microdegrees, with a missing or unreadable axis read as 0.
   */
  public int[] getSubItems(int i) {
    return point(i + ".fromX", i + ".fromY");
  }

  public int[] getSpans(int i) {
    return point(i + ".toX", i + ".toY");
  }

  public String getLine(int i) {
    return text(i + ".name");
  }

  public String getDescription(int i) {
    return text(i + ".name");
  }

  public String getName(int i) {
    return text(i + ".dir");
  }

  public String getPlaceholder(int i) {
    return text(i + ".final");
  }

  public String getTime(int i) {
    return text(i + ".depPl");
  }

  public String getHeaderText(int i) {
    return text(i + ".arrPl");
  }

  /** Realtime platform of the departure or the arrival, "---" when unchanged. */
  public String getLabelFor(int i, boolean departure) {
    return text(i + (departure ? ".rtDepPl" : ".rtArrPl"));
  }

  /** Realtime hhmm of the departure or the arrival, -1 when none. */
  public int getRealtimeTime(int i, boolean departure) {
    return number(i + (departure ? ".rtDep" : ".rtArr"), -1);
  }

  /**
   * Reads "i.attr" as a number, so a missing or non-numeric attribute line gives 0.
   */
  public int getDelay(int i) {
    return number(i + ".attr", 0);
  }

  public String getSubName(int i, int sub) {
    return text(i + ".attr." + sub);
  }

  public int getWalkMinutes(int i) {
    return number(i + ".walk", -1);
  }

  /** The section attributes (keys a.KEY without the prefix), null when there are none. */
  public Hashtable getAttributes(int i) {
    Hashtable result = new Hashtable();
    String prefix = i + ".a.";
    // All record keys are scanned because no key holds a count of a section's attributes. The dot
    // ending the prefix keeps section 1 from matching "12.a." keys. Example: "0.a.InfoText.0"
    // lands under "InfoText.0".
    for (Enumeration keys = record == null ? new Hashtable().keys() : record.keys(); keys.hasMoreElements();) {
      String key = (String) keys.nextElement();
      if (key.startsWith(prefix)) {
        result.put(key.substring(prefix.length()), record.get(key));
      }
    }
    return result.isEmpty() ? null : result;
  }

  public String getInfo(int i) {
    return text(i + ".info");
  }

  public String getLabel() {
    return getTitle();
  }

  public String getTitle() {
    return text("runs");
  }

  public boolean isLoaded() {
    return text("rt").equals("1");
  }

  public int getMode() {
    return number("delay", 0);
  }

  public int getTotal() {
    return number("status", 0);
  }

  public int getSelected() {
    return getDuration();
  }

  public int getDuration() {
    return number("dur", -1);
  }

  public int getChangeCount() {
    return number("chg", 0);
  }

  public String getProducts() {
    String products = text("prod");
    return products.equals("---") ? "" : products;
  }

  public boolean hasCancellation() {
    return text("cancel").equals("1");
  }

  public int getAlternativeState() {
    return number("alt", 0);
  }

  public int getLateSectionIndex() {
    return number("late", -1);
  }

  public int[] getTicketRange() {
    // A missing key reads "---", which splits into one field and gives null. "2,5" gives {2, 5}.
    String[] range = TextCodec.split(text("ticket"), ",");
    return range.length == 2 ? new int[] { Integer.parseInt(range[0]), Integer.parseInt(range[1]) } : null;
  }

  /*
   * HIM messages: getType walks the connection's message numbers (0 starts and ends), the others
   * read the message with that number.
   */

  public int getType(int pos) {
    // Example: msg "3,7" gives getType(0) = 3, getType(3) = 7 and getType(7) = 0, which ends the
    // walk. A missing msg key splits into the single field "---", so the loop is skipped.
    String[] list = TextCodec.split(text("msg"), ",");
    for (int i = 0; i < list.length && !list[0].equals("---"); i++) {
      if (pos == 0 || (i > 0 && Integer.parseInt(list[i - 1]) == pos)) {
        return Integer.parseInt(list[i]);
      }
    }
    return 0;
  }

  public boolean hasMessages() {
    // True when the first message number in the list is not 0.
    return getType(0) != 0;
  }

  /**
   * No message text is kept here; each of these getters asks the source file by message number and
   * field name.
   */
  public String getDestination(int message) {
    return source.readMessage(message, "icon");
  }

  public String getProduct(int message) {
    return source.readMessage(message, "head");
  }

  public String getOperator(int message) {
    return source.readMessage(message, "text");
  }

  /*
   * Footpaths: path points and segments of a walk, from the record or fetched later.
   */

  public void setFootpathData(ForwardingDataLoader loader, int i) {
    // A loader stored here replaces the record's pts, segs and seg keys for section i in every
    // footpath getter below.
    footpaths.put(Integer.valueOf(i), loader);
  }

  /** Nothing to prepare: the record holds the whole section. */
  public void prepareSection(int i) {
  }

  private ForwardingDataLoader footpath(int i) {
    return (ForwardingDataLoader) footpaths.get(Integer.valueOf(i));
  }

  private String[] pathPoints(int i) {
    String pts = text(i + ".pts");
    // A missing pts key gives no points, rather than one "---" point.
    return pts.equals("---") ? new String[0] : TextCodec.split(pts, ";");
  }

  /** Number of path points. */
  public int getMinValue(int i) {
    return footpath(i) != null ? footpath(i).getCoordinateCount() : pathPoints(i).length;
  }

  public int[] getPathPoint(int i, int j) {
    if (footpath(i) != null) {
      return footpath(i).getCoordinate(j);
    }
    // Example: pts "12,34;56,78" with j = 1 gives {56, 78}. A j past the last point throws
    // ArrayIndexOutOfBoundsException.
    String[] xy = TextCodec.split(pathPoints(i)[j], ",");
    return new int[] { Integer.parseInt(xy[0]), Integer.parseInt(xy[1]) };
  }

  /** Number of footpath segments. */
  public int getMaxValue(int i) {
    return footpath(i) != null ? footpath(i).getSegmentCount() : number(i + ".segs", 0);
  }

  private String segment(int i, int j, int field) {
    if (footpath(i) != null) {
      return footpath(i).getSegmentField(j, field);
    }
    String[] seg = TextCodec.split(text(i + ".seg." + j), "|");
    // Fields are icon, text1, text2, from and to, and a field the segment lacks reads as "". A
    // missing seg key reads "---", so field 0 returns "---".
    return field < seg.length ? seg[field] : "";
  }

  public String getSectionCategory(int i, int j) {
    return segment(i, j, 0);
  }

  public String getSectionTitle(int i, int j) {
    return segment(i, j, 1);
  }

  public String getSectionSubtitle(int i, int j) {
    return segment(i, j, 2);
  }

  /** Title of the segment that starts at this path point, "" when none does. */
  public String getPathPointName(int i, int point) {
    // Field 3 is the segment's from point, compared as text: point 4 matches a segment whose from
    // field is "4", and the first match wins.
    for (int j = 0; j < getMaxValue(i); j++) {
      if (segment(i, j, 3).equals("" + point)) {
        return getSectionTitle(i, j);
      }
    }
    return "";
  }
}
