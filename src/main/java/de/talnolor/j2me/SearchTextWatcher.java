/*
 * Keeps the result list in step with the input by passing the full current text to the adapter's
 * filter on every change, including text set by code such as recognized speech.
 */
package de.talnolor.j2me;

import android.text.Editable;
import android.text.TextWatcher;

class SearchTextWatcher implements TextWatcher {
    final LocationFinderView outer;
    SearchTextWatcher(LocationFinderView outer) { this.outer = outer; }

    @Override
    public void onTextChanged(final CharSequence s, final int start,
                              final int before, final int count) {
        this.outer.resultAdapter.getFilter().filter (s.toString());
    }

    /**
     * Only onTextChanged acts; the other two callbacks are empty.
     */
    @Override
    public void beforeTextChanged(final CharSequence s, final int start,
                                  final int count, final int after) {}
    @Override
    public void afterTextChanged(final Editable s) {}
}
