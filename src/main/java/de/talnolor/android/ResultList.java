/*
 * Holds ResultItems with at most one item per location, as long as items arrive through add,
 * addItem or addLocation; a duplicate location merges its flags into the existing item instead.
 * addAll merges item by item, except that into an empty list it copies the items unchanged.
 * insertLocation and addAllItems also bypass merging.
 */
package de.talnolor.android;

import de.talnolor.j2me.LocationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

class ResultList extends ArrayList {
    final LocationResultAdapter adapter;

    ResultList(LocationResultAdapter locationResultAdapter) {
        this.adapter = locationResultAdapter;
    }

    @Override
    public boolean add(Object item) {
        return addItem((ResultItem) item);
    }

    public void addLocation(LocationItem location, int kind) {
        ResultItem item;
        item = new ResultItem(adapter, location, kind);
        addItem(item);
    }

    public void truncate(int size) {
        // Removes from the end, so the first size items, the best ones after sorting, remain.
        while (size() > size) {
            remove(size() - 1);
        }
    }

    public void insertLocation(int index, LocationItem location, int kind) {
        super.add(index, new ResultItem(adapter, location, kind));
    }

    public ResultItem findByLocation(LocationItem location) {
        for (int i = 0; i < size(); ++i) {
            // Location equality decides duplicates, so two rows for the same place with different
            // names still count as one.
            if (((ResultItem) get(i)).location.equals(location)) {
                return (ResultItem) get(i);
            }
        }
        return null;
    }

    /**
     * Adds the item to the list for Results. If there is an item with an equal
     * location already, the flags of the new item are merged into it and the
     * new item is not added.
     *
     * @param item the item to add
     */
    public boolean addItem(ResultItem item) {
        boolean added = false;
        ResultItem old = findByLocation(item.location);
        if (old != null) {
            // Flags only accumulate; the name, rank and icon of the existing item stay as they
            // were.
            old.exact |= item.exact;
            old.saved |= item.saved;
            old.recent |= item.recent;
            old.local |= item.local;
            old.remote |= old.remote || item.remote;
        } else {
            added = super.add(item);
        }
        return added;
    }

    @Override
    public boolean addAll(Collection items) {
        boolean added;
        // An empty list takes the items as a block, so duplicates within items are kept.
        if (size() == 0) {
            added = this.addAllItems(items);
        } else {
            Iterator i = items.iterator();
            while (i.hasNext()) {
                this.addItem((ResultItem) i.next());
            }
            added = true;
        }
        return added;
    }

    public boolean addAllItems(Collection items) {
        return super.addAll(items);
    }
}
