/*
 * Supplies the rows of a location autocomplete list and filters them as the user types. The
 * constructor builds a token index of stored stations (primaryIndex, with allItems as the
 * unfiltered list) and one of address-book contacts (secondaryIndex). ResultFilter matches typed
 * tokens against both and publishes into displayItems, which getView renders. Typing also
 * schedules an online SearchTask through a one-second timer; its results land in pendingItems
 * under a lock together with resultQuery, and the task then reruns the filter so they get merged
 * in. Flags and ranks live on ResultItem objects shared by indexes and lists, so filtering resets
 * them before each search.
 */
package de.talnolor.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talnolor.android.railteam.R;
import de.talnolor.j2me.ExtendedEditor;
import de.talnolor.j2me.SelectableTextRow;
import de.talnolor.j2me.LocationItem;
import de.talnolor.j2me.MenuIcon;
import de.talnolor.j2me.StationStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This adapter is used to fill a list of search results from location
 * requests. It also provides a method for filtering the results for
 * autocompletion through typing.
 */
public class LocationResultAdapter extends BaseAdapter implements Filterable {
    /**
     * All allowed stored stations sorted by ResultComparator and headed by a type-98 item; shown
     * when the query is empty.
     */
    ResultList allItems;
    IndexList primaryIndex;
    IndexList secondaryIndex;
    /**
     * Rows currently shown; only ResultFilter.publishResults replaces their content.
     */
    ResultList displayItems = new ResultList(this);
    /**
     * Results of the last online search, written by the search thread and read by the filter
     * thread; both sides lock on this list.
     */
    ResultList pendingItems = new ResultList(this);
    protected SearchTask searchTask;
    protected String searchQuery = "";
    /**
     * The query that pendingItems belong to; lastQuery holds the value it had when those items
     * were last merged, so differing values mean online results not yet merged.
     */
    String resultQuery;
    String lastQuery;
    /**
     * Replaced on each keystroke; cancelling the old timer drops a DelayedRefreshTask that has not
     * run yet.
     */
    Timer delayTimer;
    Comparator resultComparator = new ResultComparator(this);
    private Context context;
    private LayoutInflater inflater;
    private boolean infoVisible = true;
    private int selection;
    private String label;
    private long lastIndexTime;
    private View.OnClickListener infoClickListener;
    private Bitmap stationIcon;
    private Bitmap addressIcon;
    private Bitmap poiIcon;
    private Bitmap unknownIcon;
    private Bitmap fallbackIcon;
    /**
     * Location types this dialog accepts; null accepts every type.
     */
    int[] allowedTypes;
    private PositionListener positionListener;
    private ResultFilter resultFilter = new ResultFilter(this);

    public LocationResultAdapter(Context context, int[] allowedTypeIds) {
        this.context = context;
        this.allowedTypes = allowedTypeIds;
        this.inflater = LayoutInflater.from(context);
        // Icons must be loaded before the index is built, because each ResultItem created there
        // reads its icon through getIcon.
        loadIcons();
        rebuildIndex();
        loadSavedPlaces();
    }

    /**
     * Load all saved places (contacts) from the address book and build an index
     * from that.
     */
    private void loadSavedPlaces() {
        // Contacts are read only once per adapter. A SecurityException while reading them leaves
        // an empty index, so contact matching simply finds nothing.
        if (secondaryIndex == null) {
            ContactAccessor accessor = ContactAccessor.getInstance();
            ArrayList savedPlaces;
            try {
                savedPlaces = accessor.getContacts(context);
            } catch (SecurityException e) {
                secondaryIndex = new IndexList(this);
                return;
            }
            secondaryIndex = new IndexList(this);
            for (int i = 0, n = savedPlaces.size(); i < n; ++i) {
                HashMap place = (HashMap) savedPlaces.get(i);
                String name = (String) place.get("n");
                String address = (String) place.get("a");
                // Line breaks in the address become commas for the location text, while the row
                // keeps the unchanged address as its second line.
                LocationItem location = new LocationItem(address.replaceAll("[\\n\\r]", ","));
                location.setFromContacts(true);
                ResultItem item = new ResultItem(this, name, address, fallbackIcon, location, 1);
                item.saved = true;
                String source = name + " " + address;
                // Name and address are split at every non-word character, and each lowercased
                // token points to the same ResultItem, so typing any word of either finds the
                // contact.
                String[] tokens = source.split("\\W");
                for (String token : tokens) {
                    token = token.trim().toLowerCase();
                    secondaryIndex.addIndexEntry(new IndexEntry(this, token, item));
                }
            }
        }
    }

    /**
     * Whether a location is allowed in this search dialog.
     *
     * @param location the location to check
     * @return true if the location is allowed, false otherwise
     */
    boolean isAllowedLocation(LocationItem location) {
        return isAllowedType(location.getType());
    }

    /**
     * Whether a type is allowed in this search dialog.
     *
     * @param type the type to check
     * @return true if the type is allowed, false otherwise
     */
    boolean isAllowedType(int type) {
        // Type 98 is the type rebuildIndex gives to the item at the head of allItems, so that item
        // passes any type restriction.
        if (type == 98 || allowedTypes == null) {
            return true;
        }
        for (int i = 0, n = allowedTypes.length; i < n; ++i) {
            if (type == allowedTypes[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Update the adapters results with the results from the SearchTask.
     *
     * @param locations a list of locations returned by the search
     * @param task      the SearchTask providing the locations.
     * @param query     the query the locations were found for
     */
    final void updateResults(Vector locations, ExtendedEditor task, String query) {
        // Runs on the search thread. Allowed locations become local results ranked by their order
        // among the allowed ones; for example, allowed, rejected, allowed yields ranks 0 and 1.
        ResultList results = new ResultList(this);
        int count = 0;
        for (int i = 0, n = locations.size(); i < n; ++i) {
            // A cancelled task returns here without touching pendingItems, so a superseded search
            // cannot replace newer results.
            if (task.isCancelled()) {
                return;
            }
            LocationItem location = (LocationItem) locations.get(i);
            if (isAllowedLocation(location)) {
                ResultItem resultItem = new ResultItem(this, location, 3);
                resultItem.local = true;
                resultItem.rank = count++;
                results.addItem(resultItem);
            }
        }
        // Items and resultQuery change under one lock, so searchResults never sees the items of
        // one query paired with another query.
        synchronized (pendingItems) {
            pendingItems.clear();
            pendingItems.addAll(results);
            resultQuery = query;
        }
    }

    /**
     * Rebuilds the index if the stored stations have changed and filters the
     * results again with the current query.
     */
    public void refresh() {
        if (rebuildIndex()) {
            // Forcing is needed because the query has not changed, and the filter would otherwise
            // reuse displayItems.
            resultFilter.setForceRefresh(true);
            resultFilter.filter(searchQuery);
        }
    }

    private boolean rebuildIndex() {
        // Returns false without work when an index exists and the station store has not changed
        // since the last build.
        if (primaryIndex != null && !StationStore.isModifiedSince(lastIndexTime)) {
            return false;
        }
        primaryIndex = new IndexList(this);
        allItems = new ResultList(this);
        Vector stations = StationStore.getStations(null);
        for (int i = 0, n = stations.size(); i < n; ++i) {
            LocationItem location = (LocationItem) stations.get(i);
            if (isAllowedLocation(location)) {
                String source = location.getName();
                String[] tokens = source.split("\\W");
                for (String token : tokens) {
                    token = token.trim().toLowerCase();
                    // Each name token maps to the station; addEntry skips the empty tokens that
                    // adjacent separators produce.
                    primaryIndex.addEntry(token, location, 0);
                }
                allItems.addLocation(location, 0);
            }
        }
        // Sorting happens before the type-98 item is inserted, and insertLocation puts it at
        // position 0 without merging, so it stays first.
        Collections.sort(allItems, resultComparator);
        LocationItem currentLocationItem = new LocationItem();
        currentLocationItem.setType(98);
        allItems.insertLocation(0, currentLocationItem, 0);
        // The timestamp is taken after building, and the next call checks the store for changes
        // since this time.
        lastIndexTime = System.currentTimeMillis();
        return true;
    }

    private void loadIcons() {
        this.stationIcon = new MenuIcon("map", "STATION").getBitmap();
        this.addressIcon = new MenuIcon("map", "ADDRESS").getBitmap();
        this.poiIcon = new MenuIcon("map", "POI").getBitmap();
        this.fallbackIcon = new MenuIcon("map", "ADDRESS").getBitmap();
        this.unknownIcon = new MenuIcon("map", "UNKNOWN").getBitmap();
    }

    @Override
    public Filter getFilter() {
        return resultFilter;
    }

    @Override
    public int getCount() {
        return displayItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Creates or reuses the View for one row of the result list. It shows the
     * name, an optional second line and an icon depicting the location's type;
     * parts matching the search query are set in bold.
     *
     * @param position    the position in the dataset
     * @param convertView a view to reuse, or null
     * @param parent      the View to attach this View to (not used)
     * @return a dropdown item view for the location at position
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout itemLayout;
        ViewHolder holder;
        // A recycled row carries its ViewHolder as tag, so its child views need not be looked up
        // again.
        if (convertView != null) {
            itemLayout = (LinearLayout) convertView;
            holder = (ViewHolder) convertView.getTag();
        } else {
            itemLayout = (LinearLayout) inflater.inflate(getItemLayoutId(), null);
            holder = new ViewHolder(this);
            holder.title = (TextView) itemLayout.findViewById(R.id.title);
            holder.subtitle = (TextView) itemLayout.findViewById(R.id.subtitle);
            holder.bigTitle = (TextView) itemLayout.findViewById(R.id.bigtitle);
            holder.icon = (ImageView) itemLayout.findViewById(R.id.icon);
            holder.infoButton = (ImageView) itemLayout.findViewById(R.id.info_button);
            holder.infoButton.setOnClickListener(infoClickListener);
            itemLayout.setTag(holder);
        }
        final ResultItem item = (ResultItem) getItem(position);
        CharSequence title = highlightMatches(item.name);
        String address = item.secondLine;
        // Rows without a second line use the single big title. The other fields are cleared
        // because a recycled view may still hold the text of an earlier row.
        if (address == null) {
            holder.bigTitle.setText(title);
            holder.title.setText("");
            holder.subtitle.setText("");
        } else {
            holder.bigTitle.setText("");
            holder.title.setText(title);
            CharSequence secondLine = highlightMatches(address);
            holder.subtitle.setText(secondLine);
        }
        // The info button is shown only for items marked exact.
        int visibility = item.exact ? View.VISIBLE : View.GONE;
        holder.infoButton.setVisibility(visibility);
        holder.icon.setImageBitmap(item.icon);
        return itemLayout;
    }

    private int getItemLayoutId() {
        // Font size setting 0 picks the small row layout and 2 the large one; any other value uses
        // the default layout.
        if (SelectableTextRow.getFontSize() == 0) {
            return R.layout.location_finder_result_item_small;
        }
        if (SelectableTextRow.getFontSize() == 2) {
            return R.layout.location_finder_result_item_large;
        }
        return R.layout.location_finder_result_item;
    }

    /**
     * Returns the text unchanged when there is no query. Otherwise, for each word of the text that
     * starts with a query token, the first token-length characters are set in bold. Example: query
     * "ber hb" and text "Berlin Hbf" bold "Ber" and "Hb".
     */
    private CharSequence highlightMatches(String query) {
        if (query == null || searchQuery == null || searchQuery.trim().length() == 0) {
            return query;
        }
        SpannableString result = new SpannableString(query);
        // Matching runs on a lowercased copy, while the spans are set on the original text at the
        // same offsets.
        String text = query.toLowerCase();
        String[] tokens = searchQuery.toLowerCase().split("\\W");
        int n = tokens.length;
        Matcher m = Pattern.compile("(\\w*)").matcher(text);
        while (m.find()) {
            if (m.group().trim().length() > 0) {
                for (int i = 0; i < n; ++i) {
                    String token = tokens[i];
                    if (m.group().startsWith(token)) {
                        int start = m.start(0);
                        int tokenLength = token.length();
                        int stop = start + tokenLength;
                        result.setSpan(new StyleSpan(Typeface.BOLD), start, stop, 0);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end yield null, which getLocation passes on as a null location.
        if (position < displayItems.size()) {
            return displayItems.get(position);
        }
        return null;
    }

    final Bitmap getIcon(int type) {
        Bitmap icon;
        // Types 1, 2 and 3 map to the station, address and POI icons; every other type gets the
        // unknown icon.
        switch (type) {
            case 1:
                icon = stationIcon;
                break;
            case 2:
                icon = addressIcon;
                break;
            case 3:
                icon = poiIcon;
                break;
            default:
                icon = unknownIcon;
        }
        return icon;
    }

    public void setInfoClickListener(View.OnClickListener onClickListener) {
        this.infoClickListener = onClickListener;
    }

    public LocationItem getLocation(int position) {
        ResultItem item = (ResultItem) getItem(position);
        return item != null ? item.location : null;
    }

    public void setPositionListener(PositionListener positionListener) {
        this.positionListener = positionListener;
    }

    final void setSelection(int selection) {
        // The listener hears only about actual changes.
        if (this.selection != selection) {
            this.selection = selection;
            if (positionListener != null) {
                positionListener.onPositionChanged(selection);
            }
        }
    }

    public int getSelection() {
        return selection;
    }

    void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void runAfterSearch() {
        // Attaching any callback marks the running task as cancelled. The idle callback does
        // nothing when the task ends, so no new search follows.
        if (searchTask != null) {
            searchTask.setCallback(new IdleCallback(this));
        }
    }

    /**
     * r holds one match list per query token. An item is kept only when its location occurs in
     * every list. Its rank becomes the offset of the whole lowercased query in its lowercased
     * name, or 100 when absent, so names starting with the query rank first. Ranks are written
     * onto the shared ResultItem objects.
     */
    public ResultList intersectResults(ArrayList r, String query) {
        query = query.toLowerCase();
        int queries = r.size();
        ResultList unique;
        if (queries == 1) {
            // With a single token, that list itself is returned and its items are ranked in place.
            unique = (ResultList) r.get(0);
            for (int k = 0, n = unique.size(); k < n; ++k) {
                ResultItem candidate = (ResultItem) unique.get(k);
                int index = candidate.name.toLowerCase().indexOf(query);
                if (index == -1) {
                    index = 100;
                }
                candidate.rank = index;
            }
        } else {
            unique = new ResultList(this);
            for (int i = 0; i < queries; ++i) {
                ResultList list = (ResultList) r.get(i);
                for (int j = 0, n = list.size(); j < n; ++j) {
                    ResultItem candidate = (ResultItem) list.get(j);
                    boolean foundInAll = false;
                    // Every other list is checked.
                    for (int k = 0; k < queries; ++k) {
                        if (k == i) {
                            continue;
                        }
                        ResultList innerList = (ResultList) r.get(k);
                        // Lists are compared by location, so the same place found through
                        // different tokens counts as one.
                        ResultItem seen = innerList.findByLocation(candidate.location);
                        if (seen == null) {
                            foundInAll = false;
                            break;
                        }
                        foundInAll = true;
                    }
                    if (!foundInAll) {
                        continue;
                    }
                    int index = candidate.name.toLowerCase().indexOf(query);
                    if (index == -1) {
                        index = 100;
                    }
                    candidate.rank = index;
                    // An item found in all lists is visited once per list, and addItem merges the
                    // repeats into one row. Example: for "ber hb", a station named "Berlin Hbf"
                    // appears in both lists and yields one row; indexOf("ber hb") in "berlin hbf"
                    // is -1, so its rank is 100.
                    unique.addItem(candidate);
                }
            }
        }
        return unique;
    }

    public boolean isInfoVisible() {
        return infoVisible;
    }

    final void scheduleRefresh() {
        // Cancelling the previous timer discards its pending task, so the online search starts
        // only after 1000 ms without a new keystroke.
        if (delayTimer != null) {
            delayTimer.cancel();
        }
        delayTimer = new Timer();
        delayTimer.schedule(new DelayedRefreshTask(this), 1000);
    }

    void startSearch(boolean force) {
        // A running task is not interrupted. A ReloadCallback marks it cancelled and, once it
        // ends, starts a new task with the current searchQuery. searchTask is never reset to null,
        // so this branch is taken once any task exists; a task that has already finished fires the
        // callback at once from setCallback.
        if (searchTask != null) {
            // Without force, a task already searching the current query is left alone.
            if (force || !searchTask.getQuery().equals(searchQuery)) {
                searchTask.setCallback(new ReloadCallback(this));
            }
        } else {
            searchTask = new SearchTask(this, searchQuery);
            (new Thread(searchTask)).start();
        }
    }

    /**
     * Forces the searchTask to search again with the current settings.
     */
    public void forceSearch() {
        startSearch(true);
    }

    @Override
    public boolean isEnabled(int position) {
        // All rows get the same answer. They are disabled when the first row has an empty name,
        // which is the placeholder ResultFilter adds when nothing matched.
        return displayItems.size() > 0 && ((ResultItem) displayItems.get(0)).name.length() > 0;
    }
}
