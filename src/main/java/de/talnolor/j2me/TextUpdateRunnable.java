/*
 * Copies the row's hint into its caption view when both exist and the caption is a TextView. An
 * empty hint hides the caption and a non-empty one shows it.
 */
package de.talnolor.j2me;

import android.view.View;
import android.widget.TextView;

class TextUpdateRunnable implements Runnable {
    final SelectableTextRow outer;
    TextUpdateRunnable(SelectableTextRow outer) { this.outer = outer; }
    @Override
    public void run() {
        if (this.outer.hint != null
                && this.outer.captionView != null
                && this.outer.captionView instanceof TextView) {
            ((TextView) this.outer.captionView).setText
                    (this.outer.hint);
            this.outer.captionView.setVisibility(this
                    .outer.hint.length() > 0 ?
                    View.VISIBLE : View.GONE);
            // Requests a new layout because the caption's text and visibility may change the row's
            // size.
            this.outer.captionView.requestLayout();
        }
    }
}
