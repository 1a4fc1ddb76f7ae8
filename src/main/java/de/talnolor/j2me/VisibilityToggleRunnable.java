/*
 * Shows the row's flag icon while the row is highlighted and removes it from layout otherwise;
 * nothing happens when the icon view is absent.
 */
package de.talnolor.j2me;

import android.view.View;

class VisibilityToggleRunnable implements Runnable {
    final SelectableTextRow outer;
    VisibilityToggleRunnable(SelectableTextRow outer) { this.outer = outer; }

    @Override
    public void run() {
        if(this.outer.flagIcon != null) {
            if(this.outer.highlighted) {
                this.outer.flagIcon.setVisibility(View.VISIBLE);
            } else {
                this.outer.flagIcon.setVisibility(View.GONE);
            }
        }
    }
}
