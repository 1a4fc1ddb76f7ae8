/*
 * Handles a tap on a search result: it hides the keyboard, then either resolves a fresh type 98
 * item through LocationMenu or passes the tapped item to selectStation.
 */
package de.talnolor.j2me;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import de.talnolor.android.app.BaseMapActivity;

class ResultItemClickListener implements AdapterView.OnItemClickListener {
    final LocationFinderView outer;
    ResultItemClickListener(LocationFinderView outer) { this.outer = outer; }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
                            final int position, final long id) {
        final InputMethodManager imm = (InputMethodManager) BaseMapActivity
                .activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow (this.outer.inputField.getWindowToken(), 0);
        LocationItem selected = this.outer.resultAdapter.getLocation (position);
        // Example: with filter {1}, a type 98 row is not chosen itself; a new type 98 item is
        // resolved and, if non-null, opened as a location list with source 0. With no filter,
        // hasProduct(98) is true and the row goes to selectStation.
        if (selected.getType() == 98 && !this.outer.hasProduct (98)) {
            selected = new LocationItem();
            selected.setType (98); // POI Type
            selected = LocationMenu.resolveLocation(selected,
                    this.outer, this.outer, 0);
            if (selected != null) {
                this.outer.onItemSelected
                (selected, 0);
            }
        } else {
            this.outer.selectStation(selected);
        }
    }
}
