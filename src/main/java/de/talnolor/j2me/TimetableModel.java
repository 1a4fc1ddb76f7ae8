package de.talnolor.j2me;

import java.util.Vector;

/**
 * Manages the model for Timetable views.
 */

public abstract class TimetableModel {
  protected int current = 0;
  private Vector[] columns;
  private Vector[] tooltips;
  private int[] starts;
  private int[] ends;
  private int stamp;

public int getCurrentIndex() {
	return current;
}

public void setCurrentIndex(int current ) {
	this.current = current;
}

public abstract String getName(int index);

public abstract String getLabelFor(int index, boolean search);

public abstract String getSubName(int index, int sub);

public abstract String getTime(int index);

public abstract int getState(int index);

public abstract int getSize();

public abstract int getTotal();

public abstract boolean isLoaded();

public abstract int getMode();

public abstract String getLabel();

public int getSectionCount() {
	return 0;
}

public String getTitle() {
	return "---";
}

public int getTrack(int index) {
	return -1;
}

public String getNote(int index) {
	return null;
}

public String getDisplayText(int index) {
	return getTrimmedText(index);
}

public String getPlaceholder(int index) {
	return "---";
}

public int getExtra(int index) {
	return 0;
}

public int getOffset(int index) {
	return 0;
}

public abstract int getArrival(int index);

public abstract String getTimeAt(int index);

public abstract String getLine(int index);

public abstract String getDuration(int index);

public abstract int getType(int index);

public abstract String getDescription(int index);

public abstract int getDelay(int index);

public abstract String getDestination(int index);

public abstract String getProduct(int index);

public abstract String getOperator(int index);

protected String extractName(String name) {
	// Drops everything up to the first '#', or nothing when there is none. It then keeps leading
	// letters, '-' and chars above U+00C0. Example: "12#Main-St 5" gives "Main-St".
	name = name.substring(name.indexOf('#') + 1);
	int j = 0;
	for (; j < name.length(); j++) {
		char lc = Character.toLowerCase(name.charAt(j));
		if (!((lc >= 'a') && (lc <= 'z') || (lc == '-') || (lc > '\u00c0'))) {
			break;
		}
	}
	return name.substring(0, j);
}

public abstract String getInfo(int index);

public String getAllNames() {
	StringBuffer all = new StringBuffer("");
	for (int j = 0; j < getSize(); j++) {
		String name = getName(j);
		if (name != null) {
			all.append(" ").append(name);
		}
	}
	return all.toString().trim();
}

/**
 * Cuts at '#' and right-pads with blanks to 8 chars. Longer names are kept whole.
 */
public static String padName(String name) {
	int brk = name.indexOf('#');
	if (brk != -1) {
		name = name.substring(0, brk);
	}
	StringBuffer nameBuf = new StringBuffer(name);
	while (nameBuf.length() < 8) {
		nameBuf.append(" ");
	}
	return nameBuf.toString();
}

public String getTrimmedText(int index) {
	StringBuffer trimmed = new StringBuffer(getDescription(index));
	int dobleBlankPos;
	// Collapses runs of blanks to one, then trims. Example: " a   b " gives "a b".
	while ((dobleBlankPos = trimmed.toString().indexOf("  ")) != -1) {
		trimmed.deleteCharAt(dobleBlankPos);
	}
	return trimmed.toString().trim();
}

/**
 * Sets columns for the given item.
 */
public void setColumns(Vector v, int index) {
	// The arrays are sized by getSize() on the first call, and the stamp records the current
	// index. Callers must keep index below that size until reset().
	if (columns == null) {
		stamp = getCurrentIndex();
		columns = new Vector[getSize()];
		tooltips = new Vector[getSize()];
	}
	columns[index] = v;
}

/**
 * Sets array of description columns and array of tooltips.
 * 
 * @param vDesc
 *            description columns
 * @param vTooltip
 *            tooltips
 * @param index
 *            item index
 */
public void setColumnsWithTooltips(Vector vDesc, Vector vTooltip, int index) {
	setColumns(vDesc, index);
	// Store tooltips.
	tooltips[index] = vTooltip;
}

/**
 * @param index
 *            item index
 * @return array of tooltips or null if not set
 */
public Vector getTooltips(int index) {
	return tooltips == null ? null : tooltips[index];
}

/**
 * Set the start index.
 */
public void setStart(int i, int index) {
	if (starts == null) {
		starts = new int[getSize()];
	}
	starts[index] = i;
}

/**
 * Return the start index or -1 if the item in state 2 has no data.
 */
public int getStart(int index) {
	return (getState(index) == 2 && !hasData(index)) ? -1 : (starts == null ? 0 : starts[index]);
}

/**
 * Set the end index.
 */
public void setEnd(int i, int index) {
	if (ends == null) {
		ends = new int[getSize()];
	}
	ends[index] = i;
}

/**
 * Return the end index or -1 if the item in state 2 has no data.
 */
public int getEnd(int index) {
	// Without setEnd, this defaults to the last column index, which needs columns set for this
	// item.
	return (getState(index) == 2 && !hasData(index)) ? -1 : (ends == null ? columns[index].size() - 1 : ends[index]);
}

/**
 * Returns column contents of the item.
 */
public Vector getColumns(int index) {
	return columns == null ? null : columns[index];
}

/**
 * Return whether the data complete or another load call is necessary.
 */
public boolean isComplete() {
	// Stays false until some columns are set. Otherwise it is true only when every state-2 item
	// has data.
	boolean complete = false;
	if (columns != null) {
		complete = true;
		for (int j = 0; j < columns.length; j++) {
			if (getState(j) == 2 && !hasData(j)) {
				complete = false;
				break;
			}
		}
	}

	return complete;
}

/**
 * Returns whether the columns of the item are valid.
 */
public boolean hasData(int index) {
	boolean valid = false;
	// A change of the current index since the columns were set discards all cached data, so this
	// returns false.
	if (stamp != getCurrentIndex()) {
		reset();
	} else if (columns != null) {
		valid = columns[index] != null;
	}
	return valid;
}

/**
 * Reset method for the column contents.
 */
public void reset() {
	tooltips = null;
	columns = null;
	starts = null;
	ends = null;
	stamp = -1;
}

public int getPriority(int index) {
	return -1;
}

public int getSelected() {
	return -1;
}

/**
 * Returns the indices of the first and last item whose state is not 1.
 * 
 * @return an array with the start and end index or null if there is none
 */
public int[] findRange() {
	// Find the beginning.
	int begin = -1;
	for (int j = 0; j < getSize(); j++) {
		if (getState(j) == 1) {
			continue;
		}
		begin = j;
		break;
	}
	// Find the end.
	int end = -1;
	// Items in state 1 are skipped. If all items are in state 1, or there are none, the result is
	// null.
	for (int j = getSize() - 1; j >= 0; j--) {
		if (getState(j) == 1) {
			continue;
		}
		end = j;
		break;
	}
	return begin == -1 || end == -1 ? null : new int[] { begin, end };
}

/**
 * Returns whether the items are editable.
 */
public boolean isEditable() {
	return false;
}

public int[] getSubItems(int index) {
	return null;
}

public int getMinValue(int index) {
	return 0;
}

public int[] getSpans(int index) {
	return null;
}

public int getMaxValue(int index) {
	return 0;
}

/*
 * Connection summary accessors. A model without such data keeps these
 * defaults; RealtimeConnection answers them from its record.
 */

/** Travel time as hhmm, -1 when unknown. */
public int getDuration() {
	return -1;
}

public int getChangeCount() {
	return 0;
}

/** Product names of the connection for the overview column. */
public String getProducts() {
	return "";
}

public boolean hasCancellation() {
	return false;
}

/** Walk minutes of a section, -1 when none. */
public int getWalkMinutes(int index) {
	return -1;
}

/** First and last section a ticket covers, or null. */
public int[] getTicketRange() {
	return null;
}

public String getSectionText(int index) {
	return getTrimmedText(index);
}

/** Arrival platform, "---" when none. */
public String getHeaderText(int index) {
	return "---";
}

/** Arrival station id of a section. */
public int getArrivalOffset(int index) {
	return getOffset(index);
}

/**
 * Returns a checksum for the connection data.
 */
public String getChecksum() {
	long checksum = 0;
	for (int i = 0; i < getSize(); i++) {
		if (getState(i) != 2) {
			continue;
		}
		long aimed = getArrival(i);
		// HHMM becomes minutes plus one day per current index. Example: 1425 with current 1 gives
		// 14*60+25+1440 = 2305.
		aimed = aimed / 100 * 60 + aimed % 100 + current * 1440;
		checksum += aimed;

		long tmp = getTrack(i);
		tmp = tmp / 100 * 60 + tmp % 100 + current * 1440;
		// Swaps the two 16-bit halves before adding the track value. The default track -1 becomes
		// -1 + current*1440.
		checksum = ((checksum & 0xFFFF) << 16) + ((checksum & 0xFFFF0000L) >> 16) + tmp;

		// Rearranges the bytes of the low 32 bits, then adds getExtra.
		tmp = ((checksum & 0xFF) << 8) + ((checksum & 0xFF000000L) >> 8) + ((checksum & 0xFF0000) << 8) + ((checksum & 0xFF00) >> 8) + getExtra(i);

		tmp += getOffset(i);

		checksum = tmp;
		int count = 1;
		String desc = getDisplayText(i);
		for (int k = 0; k < desc.length(); k++) {
			if (desc.charAt(k) == ' ') {
				continue;
			}
			// Non-blank characters are weighted by their position among non-blanks: 1, 2, 3 and so
			// on.
			checksum += desc.charAt(k) * count++;
		}
	}
	// Only the low 32 bits count. They are shown as 8 upper-case hex digits plus "_3"; for example
	// 0x1A2B gives "00001A2B_3".
	checksum = checksum & 0xFFFFFFFFL;
	String checksumStr = Integer.toHexString((int) checksum);
	int fill = 8;
	if (checksumStr.length() < fill) {
		checksumStr = "00000000".substring(0, fill - checksumStr.length()) + checksumStr;
	}
	checksumStr = checksumStr.toUpperCase() + "_3";
	return checksumStr;
}
}
