package de.talnolor.android;

import java.util.Comparator;

/**
 * This class sorts ResultItems by their priority, rank, and name. Items with a
 * higher priority come first, items with a better rank come second (lower ranks
 * are better), and third criterion is the name of the items.
 */
class ResultComparator implements Comparator {
    final LocationResultAdapter adapter;

    ResultComparator(LocationResultAdapter locationResultAdapter) {
        this.adapter = locationResultAdapter;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        ResultItem item1 = (ResultItem) obj1;
        ResultItem item2 = (ResultItem) obj2;
        return compareItems(item1, item2);
    }

    /**
     * Higher priority first, then lower rank, then name ignoring case. For example, an exact item
     * (100) sorts before a saved one (3).
     */
    public int compareItems(ResultItem item1, ResultItem item2) {
        int result = item2.getPriority() - item1.getPriority();
        if (result == 0) {
            result = item1.rank - item2.rank;
        }
        if (result == 0) {
            result = item1.name.compareToIgnoreCase(item2.name);
        }
        return result;
    }
}
