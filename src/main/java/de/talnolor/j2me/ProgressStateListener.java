/*
 * Turns the adapter's search state into UI changes. State 2 shows the progress bar, state 3 hides
 * it and shows the adapter's label if non-empty, and any other state hides both.
 */
package de.talnolor.j2me;

import android.view.View;

import de.talnolor.android.PositionListener;
import de.talnolor.android.app.BaseMapActivity;

class ProgressStateListener implements PositionListener {
    final LocationFinderView outer;
    ProgressStateListener(LocationFinderView outer) { this.outer = outer; }

    @Override
    public void onPositionChanged(final int state) {
        final int visibility = state == 2
                ? View.VISIBLE : View.GONE;
        final String label;
        if (state == 3) {
            label = this.outer.resultAdapter.getLabel();
        } else {
            label = "";
        }
        // runOnUiThread lets this callback come from any thread while the views change only on the
        // UI thread.
        BaseMapActivity.activity.runOnUiThread (
                new ProgressUpdateRunnable(this, visibility, label));
    }
}
