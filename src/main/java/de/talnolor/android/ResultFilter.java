/*
 * Turns the text typed into the autocomplete field into the adapter's result rows.
 * performFiltering, run by Filter off the UI thread, either reuses displayItems or builds a new
 * list. That list draws on the station index, the contact index, an offline station search and any
 * pending online results. publishResults then copies the list into displayItems on the UI thread.
 * A search also schedules the delayed online search, whose SearchTask runs this filter again when
 * its results arrive.
 */
package de.talnolor.android;

import android.widget.Filter;

import de.talnolor.j2me.Talnolor;
import de.talnolor.j2me.LocationItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

/**
 * This class is a filter that registers changes to the input of the autocomplete
 * dialog. It filters the indexed and found locations by the entered text.
 */
class ResultFilter extends Filter {
    final LocationResultAdapter adapter;
    private boolean forceRefresh;

    ResultFilter(LocationResultAdapter locationResultAdapter) {
        this.adapter = locationResultAdapter;
    }

    @Override
    protected Filter.FilterResults performFiltering(CharSequence constraint) {
        ResultList persistent;
        // check input and return a valid filter result
        if (constraint == null || constraint.toString().trim().length() <= 0) {
            // An empty query shows the default list and clears searchQuery, which also turns
            // highlighting off.
            persistent = getDefaultResults();
            adapter.searchQuery = "";
        } else {
            String query = constraint.toString().trim();
            // A new list is built when forced, when the query changed ignoring case, or when
            // online results have arrived but are not yet merged (resultQuery differs from
            // lastQuery). Otherwise displayItems itself is handed back, which publishResults
            // recognises and leaves alone.
            if (forceRefresh || !query.equalsIgnoreCase(adapter.searchQuery)
                    || adapter.resultQuery != null && !adapter.resultQuery.equals(adapter.lastQuery) && adapter.resultQuery != null) {
                persistent = searchResults(constraint);
            } else {
                persistent = adapter.displayItems;
            }
        }
        FilterResults result = new FilterResults();
        // An empty result gets one placeholder row with an empty name, which makes isEnabled
        // disable the list.
        if (persistent.isEmpty()) {
            persistent.addItem(new ResultItem(adapter, new LocationItem(""), 0));
        }
        result.values = persistent;
        result.count = persistent.size();
        setForceRefresh(false);
        return result;
    }

    private ResultList getDefaultResults() {
        ResultList result;
        // Without a type restriction, the shared allItems list itself is returned, not a copy.
        if (adapter.allowedTypes == null) {
            result = adapter.allItems;
        } else {
            result = new ResultList(adapter);
            for (int i = 0, n = adapter.allItems.size(); i < n; ++i) {
                ResultItem item = (ResultItem) adapter.allItems.get(i);
                if (adapter.isAllowedLocation(item.location)) {
                    result.addItem(item);
                }
            }
        }
        return result;
    }

    private ResultList searchResults(CharSequence constraint) {
        ResultList persistent;
        persistent = new ResultList(adapter);
        // The index items are shared and still carry the ranks and merged flags of the previous
        // search, so they are reset first.
        resetIndex(adapter.primaryIndex);
        resetIndex(adapter.secondaryIndex);
        adapter.searchQuery = constraint.toString().trim();
        String query = adapter.searchQuery.toLowerCase();
        if (adapter.isInfoVisible() && constraint.length() >= 1) {
            adapter.scheduleRefresh();
        }
        addIndexMatches(adapter.primaryIndex, persistent, query);
        // Contacts are matched only when type 2 is allowed.
        if (adapter.isAllowedType(2)) {
            addIndexMatches(adapter.secondaryIndex, persistent, query);
        }
        addRemoteResults(adapter.searchQuery, persistent);
        Collections.sort(persistent, adapter.resultComparator);
        // Only the four best index and offline matches are kept. Online results are appended after
        // the cut, unsorted and not counted against that limit.
        persistent.truncate(4);
        // Pending results are used only for exactly this query, case included; setting lastQuery
        // records that they have been merged.
        if (adapter.searchQuery.equals(adapter.resultQuery)) {
            synchronized (adapter.pendingItems) {
                persistent.addAll(adapter.pendingItems);
                adapter.lastQuery = adapter.resultQuery;
            }
        }
        return persistent;
    }

    private void resetIndex(IndexList index) {
        for (int i = 0, n = index.size(); i < n; ++i) {
            IndexEntry entry = (IndexEntry) index.get(i);
            ResultList list = entry.items;
            for (int j = 0, m = list.size(); j < m; ++j) {
                ResultItem item = (ResultItem) list.get(j);
                item.reset();
            }
        }
    }

    private void addRemoteResults(String query, ResultList results) {
        if (Talnolor.useOfflineData()) {
            Vector stations = TalnolorKernelManager
                    .searchStations(new LocationItem(query.toString()), 0, true, 2);
            for (int i = 0, n = stations.size(); i < n; ++i) {
                LocationItem location = (LocationItem) stations.get(i);
                if (adapter.isAllowedLocation(location)) {
                    ResultItem item = new ResultItem(adapter, location, 2);
                    if (n == 1) {
                        // If we got only one match, it's probably what the user
                        // wants.
                        item.exact = true;
                    }
                    item.remote = true;
                    // Rank follows the order of the search result, counting entries skipped as not
                    // allowed.
                    item.rank = i;
                    results.addItem(item);
                }
            }
        }
    }

    private void addIndexMatches(IndexList index, ResultList results, String query) {
        // Each term between non-word characters is looked up as a prefix, then intersectResults
        // keeps the places matching all terms.
        String[] stationFilterTerms = query.split("\\W");
        int stationFilterSize = stationFilterTerms.length;
        // Look for each token in the index
        ArrayList result = new ArrayList();
        for (int i = 0; i < stationFilterSize; ++i) {
            ResultList matches = index.findByPrefix(stationFilterTerms[i].trim().toLowerCase());
            result.add(matches);
        }
        results.addAll(adapter.intersectResults(result, query));
    }

    @Override
    protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
        // When performFiltering handed back displayItems itself, nothing is done; clearing
        // displayItems first would otherwise empty the very list being copied.
        if (results == null || results.values != adapter.displayItems) {
            adapter.displayItems.clear();
            if (results != null && results.count > 0) {
                ResultList items = (ResultList) results.values;
                // addAllItems copies the rows as they are, without merging by location.
                adapter.displayItems.addAllItems(items);
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyDataSetInvalidated();
            }
        }
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }
}
