/*
 * Holds one place as a display name plus an encoded value, a type index and integer coordinates,
 * and converts it to and from a flat parameter string and a map GeoPoint. The coordinate
 * constructors build the encoded value themselves. toParamString writes encoded value, type, x and
 * y in that order, and parse reads them back in the same order. Equality and toString use only the
 * name, so two items with different encoded values but the same name compare equal.
 */
package de.talnolor.j2me;

import com.google.android.maps.GeoPoint;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A location with name, encoded value, type and coordinates
 */
public class LocationItem {
    /**
     * Indexed by type: setTypeByName stores the index of the matching entry, and getTypeName reads
     * the entry at the current type.
     */
    public static final String typeNames[] = { "LOC_ALLTYPE", "LOC_STATION", "LOC_ADDRESS", "LOC_POI" };

    private int ownerId;
    private String name = null;
    private String areaName = null;
    private String details = null;
    private String label = null;
    private boolean pinned = false;
    private String encodedValue = null;
    private int type = 0;
    private boolean selected = false;
    private int x = 0;
    private int y = 0;
    private int extra = 0;
    private Vector items = new Vector();
    private int distance;

    public LocationItem() {
    }

    public LocationItem(String n) {
        name = n;
    }

    /**
     * Builds an encoded value of the form A=16@O=name@X=..@Y=.. and leaves the type at 0, so name
     * Foo at 3, 4 gives A=16@O=Foo@X=3@Y=4.
     */
    public LocationItem(String n, int px, int py) {
        encodedValue = "A=16@O=" + n + "@X=" + px + "@Y=" + py;
        name = n;
        x = px;
        y = py;
    }

    /**
     * Puts the id after L= and sets type 1, and getLength reads that id back. Id 42 gives
     * A=1@L=42@X=..@Y=.. and a length of 42.
     */
    public LocationItem(String n, int id, int px, int py) {
        encodedValue = "A=1@L=" + id + "@X=" + px + "@Y=" + py;
        name = n;
        x = px;
        y = py;
        type = 1;
    }

    public LocationItem(String n, String e) {
        name = n;
        encodedValue = e;
    }

    public String getEncodedValue() {
        return encodedValue;
    }

    public void setEncodedValue(String n) {
        encodedValue = n;
    }

    public String getName() {
        return name;
    }

    public void setName(String n) {
        name = n;
    }

    public void setAreaName(String name) {
        areaName = name;
    }

    public String getAreaName() {
        return areaName;
    }

    public int getType() {
        return type;
    }

    public void setType(int t) {
        type = t;
        // Type 98 also replaces the name with the translated LOC_CURRENT text between angle
        // markers, so any name given earlier is lost.
        if (98 == t) {
            name = "<<< " + LocalizedTexts.translate("LOC_CURRENT") + " >>>";
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setDetails(String d) {
        details = d;
    }

    public String getDetails() {
        return details;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int o) {
        ownerId = o;
    }

    public void setSelected(boolean s) {
        selected = s;
    }

    /**
     * True when there is no name to show or search for.
     */
    public boolean isEmpty() {
        return name == null || name.length() == 0;
    }

    /** A contact's address has no encoded value yet: it is resolved through a location list. */
    public void setFromContacts(boolean c) {
        selected = c;
    }

    /**
     * Sets the type by string
     */
    public void setTypeByName(String name) {
        // Checks every entry without stopping; an unknown name leaves the type unchanged.
        for (int i = 0; i < typeNames.length; i++) {
            if (typeNames[i].equals(name)) {
                setType(i);
            }
        }
    }

    /**
     * Returns the type name based on its ID
     */
    public String getTypeName() {
        return typeNames[type];
    }

    /**
     * Compares two objects for equality by name
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof LocationItem) {
            LocationItem that = (LocationItem)o;
            return this.getName().equals(that.getName());
        }
        return false;
    }

    /**
     * Display text - name only
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Wrapper for longitude
     */
    public int getX() {
        return x;
    }

    /**
     * Wrapper for longitude
     */
    public void setX(int n) {
        x = n;
    }

    /**
     * Wrapper for latitude
     */
    public int getY() {
        return y;
    }

    /**
     * Wrapper for latitude
     */
    public void setY(int n) {
        y = n;
    }

    /**
     * Returns the serialized string with encoded value, type and coordinates
     */
    public String toParamString() {
        // Fields are joined with the section sign in the order encoded value, type, x, y, which is
        // the order parse reads them in.
        return TextCodec.join(new String[] { getEncodedValue(), String.valueOf(getType()),
            String.valueOf(getX()), String.valueOf(getY()) }, "\u00A7");
    }

    /**
     * Parses LocationItem from serialized string
     */
    public static LocationItem parse(String caption, String serializedString) {
        LocationItem item = null;
        if (serializedString != null) {
            // Token 0 is the encoded value and token 1 the type. x and y are only read when at
            // least four tokens are present; otherwise they stay 0. A null string gives a null
            // item.
            String[] tokens = TextCodec.split(serializedString, "\n\u00A7");
            if (tokens.length > 0) {
                item = new LocationItem(caption);
                item.setEncodedValue(tokens[0]);
                item.setType(Integer.parseInt(tokens[1]));
                if (tokens.length > 3) {
                    item.setX(Integer.parseInt(tokens[2]));
                    item.setY(Integer.parseInt(tokens[3]));
                }
            }
        }
        return item;
    }

    public void setPinned(boolean p) {
        pinned = p;
    }

    public boolean isPinned() {
        return pinned;
    }

    /**
     * Returns the number held by the encoded value, either the whole value or its "L=" part
     */
    public int getLength() {
        int length = 0;
        if (encodedValue != null) {
            try {
                // A purely numeric value is taken whole, so "42" gives 42. Otherwise the first L=
                // followed by digits is used, so "A=1@L=42@X=1@Y=2" also gives 42. A null value or
                // no match gives 0.
                length = Integer.parseInt(encodedValue);
            } catch (NumberFormatException e) {
                Pattern p = Pattern.compile("L=[0-9]+");
                Matcher m = p.matcher(encodedValue);
                if (m.find()) {
                    length = Integer.valueOf(encodedValue.substring(m.start() + 2, m.end()));
                }
            }
        }
        return length;
    }

    public void setDistance(int d) {
        distance = d;
    }

    public int getDistance() {
        return distance;
    }

    public GeoPoint toGeoPoint() {
        // GeoPoint takes latitude first, so y goes in as latitude and x as longitude, both as
        // integer millionths of a degree.
        return new GeoPoint(getY(), getX());
    }
}
