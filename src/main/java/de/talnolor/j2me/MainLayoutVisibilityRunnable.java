/*
 * Shows the row's main layout when the row is enabled and removes it from layout otherwise; it
 * does nothing before the layout exists.
 */
package de.talnolor.j2me;

import android.view.View;

class MainLayoutVisibilityRunnable implements Runnable {
    final SelectableTextRow outer;
    MainLayoutVisibilityRunnable(SelectableTextRow outer) { this.outer = outer; }

    @Override
    public void run() {
        if (this.outer.mainLayout != null) {
            this.outer.mainLayout.setVisibility(this.outer.enabled
                    ? View.VISIBLE : View.GONE);
        }
    }
}
