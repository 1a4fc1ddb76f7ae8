/*
 * Starts a search through the adapter's forceSearch on each button tap, independent of typing.
 */
package de.talnolor.j2me;

import android.view.View;

class SearchClickListener implements View.OnClickListener {
    final LocationFinderView outer;
    SearchClickListener(LocationFinderView outer) { this.outer = outer; }

    @Override
    public void onClick(View v) { this.outer.resultAdapter.forceSearch(); }
}
