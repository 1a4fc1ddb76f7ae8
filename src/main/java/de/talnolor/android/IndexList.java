/*
 * Keeps IndexEntry objects in ascending key order so that prefix lookups can stop early. Every
 * insertion path, the positional add included, ends in addIndexEntry, which merges an entry with
 * an equal key into the existing entry's ResultList instead of adding a second entry. findByPrefix
 * then collects the items of all entries whose key starts with the trimmed prefix.
 */
package de.talnolor.android;

import de.talnolor.j2me.LocationItem;

import java.util.ArrayList;

/**
 * An IndexList contains IndexEntries sorted by their key.
 */
@SuppressWarnings("serial")
class IndexList extends ArrayList {
    final LocationResultAdapter adapter;

    IndexList(LocationResultAdapter locationResultAdapter) {
        this.adapter = locationResultAdapter;
    }

    public void addEntry(String key, LocationItem location, int kind) {
        // Null or blank tokens are dropped, so no entry gets an empty key.
        if (key != null && key.trim().length() != 0) {
            this.addIndexEntry(new IndexEntry(adapter, key, location, kind));
        }
    }

    /**
     * The index argument is ignored and the entry goes where its key sorts, so the list stays
     * ordered.
     */
    @Override
    public void add(int index, Object o) {
        insertEntry(index, (IndexEntry) o);
    }

    @Override
    public boolean add(Object o) {
        return addIndexEntry((IndexEntry) o);
    }

    public ResultList findByPrefix(String prefix) {
        ResultList matches = new ResultList(adapter);
        prefix = prefix.trim();
        int l = prefix.length();
        if (l != 0) {
            int i;
            for (i = 0; i < size(); ++i) {
                IndexEntry entry = (IndexEntry) get(i);
                String key = entry.key;
                if (key.startsWith(prefix)) {
                    matches.addAll(entry.items);
                }
                // Keys are sorted, so once the prefix sorts before a key's first l characters no
                // later key can match. Example: prefix "ber" against key "bonn" compares with
                // "bon", which sorts after "ber", and the loop stops.
                if (prefix.compareTo(key.substring(0, Math.min(key.length(), l))) < 0) {
                    break;
                }
            }
        }
        return matches;
    }

    public void insertEntry(int index, IndexEntry entry) {
        addIndexEntry(entry);
    }

    public boolean addIndexEntry(IndexEntry entry) {
        String key = entry.key;
        int i;
        for (i = 0; i < size(); ++i) {
            IndexEntry old = (IndexEntry) get(i);
            String oldKey = old.key;
            // An existing key takes over the new items, and ResultList.addAll merges items with
            // equal locations.
            if (oldKey.equals(key)) {
                old.items.addAll(entry.items);
                return true;
            }
            if (key.compareTo(oldKey) < 0) {
                super.add(i, entry);
                return true;
            }
        }
        super.add(entry);
        return true;
    }
}
