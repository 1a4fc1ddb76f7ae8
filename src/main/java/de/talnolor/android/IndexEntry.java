package de.talnolor.android;

import de.talnolor.j2me.LocationItem;

/**
 * An IndexEntry contains the list entries for a token of a location name
 */
class IndexEntry {
    final LocationResultAdapter adapter;
    String key;
    ResultList items;

    /**
     * Creates a new IndexEntry owned by the specified adapter.
     */
    public IndexEntry(LocationResultAdapter locationResultAdapter, String key, ResultItem item) {
        this.adapter = locationResultAdapter;
        this.key = key;
        ResultList items = new ResultList(adapter);
        items.addItem(item);
        this.items = items;
    }

    /**
     * Creates a new IndexEntry owned by the specified adapter.
     */
    public IndexEntry(LocationResultAdapter locationResultAdapter, String key, LocationItem location, int kind) {
        this.adapter = locationResultAdapter;
        this.key = key;
        ResultList items = new ResultList(adapter);
        items.addLocation(location, kind);
        this.items = items;
    }
}
