/*
 * Runs one online location search for a fixed query on its own thread and reports its state
 * through adapter.setSelection: 2 while loading, 1 on success and 3 on a connection error. Found
 * locations go to adapter.updateResults, after which the filter runs again to merge them.
 * Cancellation means a callback has been attached with setCallback. finish then restores the
 * earlier selection and runs the callback, and setCallback runs it at once if the task is already
 * done, so it fires whether it is attached before or after the end.
 */
package de.talnolor.android;

import de.talnolor.j2me.ConnectionException;
import de.talnolor.j2me.ExtendedEditor;
import de.talnolor.j2me.LocalizedTexts;
import de.talnolor.j2me.LocationItem;
import de.talnolor.j2me.LocationListScreen;

import java.util.Vector;

class SearchTask implements ExtendedEditor, Runnable {
    final LocationResultAdapter adapter;
    private String query;
    private boolean attached;
    private boolean done;
    private int lastSelection;
    private Callback callback;

    public SearchTask(LocationResultAdapter locationResultAdapter, String query) {
        this.adapter = locationResultAdapter;
        this.query = query;
    }

    @Override
    public void run() {
        adapter.setSelection(0);
        if (isCancelled()) {
            finish();
            return;
        }
        // Selection was just set to 0, so 0 is the value finish restores on cancellation.
        lastSelection = adapter.getSelection();
        adapter.setSelection(2);
        try {
            String target = getQuery();
            LocationItem location = new LocationItem(target);
            applyTypeFilter(location);
            // This task is passed as the ExtendedEditor; its progress methods below do nothing.
            Vector locations = LocationListScreen.fetchDefaultLocations(this, location);
            if (isCancelled()) {
                finish();
                return;
            }
            adapter.updateResults(locations, this, query);
            if (isCancelled()) {
                finish();
                return;
            }
            adapter.setSelection(1);
            adapter.getFilter().filter(adapter.searchQuery);
            finish();
        } catch (ConnectionException e) {
            if (isCancelled()) {
                finish();
                return;
            }
            String message = LocalizedTexts.translate("INET_ERR_" + e.getErrorCode());
            adapter.setLabel(message);
            // An empty vector empties pendingItems for this query, so results of an earlier query
            // are not merged for it.
            adapter.updateResults(new Vector(), this, query);
            adapter.setSelection(3);
            finish();
        }
    }

    private void applyTypeFilter(LocationItem filledLocation) {
        if (adapter.allowedTypes == null) {
            return;
        }
        // A single allowed type is sent with the request; with several allowed types the request
        // is not restricted.
        if (adapter.allowedTypes.length == 1) {
            filledLocation.setType(adapter.allowedTypes[0]);
        }
    }

    private void finish() {
        done = true;
        if (isCancelled()) {
            adapter.setSelection(lastSelection);
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    @Override
    public boolean isCancelled() {
        return attached;
    }

    @Override
    public void endSteps() {
        // do nothing
    }

    @Override
    public void advance(int steps) {
        // do nothing
    }

    @Override
    public void setText(String name) {
        // do nothing
    }

    @Override
    public void beginSteps(int count) {
        // do nothing
    }

    @Override
    public void showMessage(String text) {
        // do nothing
    }

    @Override
    public void setProgress(int progress) {
        // do nothing
    }

    @Override
    public void step() {
        // do nothing
    }

    public void setCallback(Callback callback) {
        this.attached = true;
        this.callback = callback;
        if (done && callback != null) {
            callback.onComplete();
        }
    }

    public String getQuery() {
        return query;
    }
}
