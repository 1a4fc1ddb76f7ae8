/*
 * Holds one result row with its text, icon and location, plus flags and a rank that decide its
 * order through ResultComparator. The kind given at construction sets one of the recent, saved,
 * remote or local flags. ResultList.addItem may later OR further flags into an item, and reset
 * restores the flags from the kind and clears exact and rank.
 */
package de.talnolor.android;

import android.graphics.Bitmap;

import de.talnolor.j2me.LocationItem;

/**
 * A ResultItem is one displayed row in an LocationResultAdapter. It is created
 * either from a name and a second line or from a location.
 */
class ResultItem {
    final LocationResultAdapter adapter;
    String name;
    String secondLine;
    Bitmap icon;
    LocationItem location;
    private int kind;
    boolean recent;
    boolean exact;
    boolean remote;
    boolean local;
    boolean saved;
    int rank;

    public ResultItem(LocationResultAdapter locationResultAdapter, String name, String secondLine, Bitmap icon,
                      LocationItem location, int kind) {
        this.adapter = locationResultAdapter;
        this.name = name;
        this.secondLine = secondLine;
        this.icon = icon;
        this.location = location;
        this.kind = kind;
        applyKind();
    }

    public ResultItem(LocationResultAdapter locationResultAdapter, LocationItem location, int kind) {
        this(locationResultAdapter, location.getName(), null, locationResultAdapter.getIcon(location.getType()), location,
                kind);
    }

    private void applyKind() {
        recent = false;
        saved = false;
        remote = false;
        local = false;
        // Kind 0 comes from stored stations, 1 from contacts, 2 from ResultFilter.addRemoteResults
        // and 3 from SearchTask results; other kinds set no flag.
        switch (kind) {
            case 0:
                recent = true;
                break;
            case 1:
                saved = true;
                break;
            case 2:
                remote = true;
                break;
            case 3:
                local = true;
                break;
            default:
                break;
        }
    }

    public void reset() {
        applyKind();
        exact = false;
        rank = 0;
    }

    public int getPriority() {
        // Exact outranks every flag. After a merge the item takes the highest priority among its
        // flags; for example, an item that is both local and recent gets 3.
        if (exact) {
            return 100;
        }
        if (recent || saved) {
            return 3;
        }
        if (remote) {
            return 2;
        }
        if (local) {
            return 1;
        }
        return 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
