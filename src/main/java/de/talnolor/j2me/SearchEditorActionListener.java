/*
 * Handles the keyboard's editor action on the input field: it hides the soft keyboard and forces a
 * search, whatever the action id or event.
 */
package de.talnolor.j2me;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import de.talnolor.android.app.BaseMapActivity;

class SearchEditorActionListener implements TextView.OnEditorActionListener {
    final LocationFinderView outer;
    SearchEditorActionListener(LocationFinderView outer) { this.outer = outer; }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId,
                                  final KeyEvent event) {
        final InputMethodManager imm = (InputMethodManager) BaseMapActivity
                .activity.getSystemService (Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow (this.outer.inputField.getWindowToken(), 0);
        this.outer.resultAdapter.forceSearch();
        // Returning true marks the action as consumed, so the editor applies no default handling
        // of its own.
        return true;
    }
}
