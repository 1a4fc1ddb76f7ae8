/*
 * Shows or removes a small progress spinner in the row's right icon area, creating it on demand
 * and dropping it when hidden.
 */
package de.talnolor.j2me;

import android.view.View;
import android.widget.LinearLayout;

import de.talnolor.android.ViewFactory;

class ViewToggleRunnable implements Runnable {
    final SelectableTextRow outer;
    final boolean visible;
    ViewToggleRunnable(SelectableTextRow outer, boolean visible) {
        this.outer = outer;
        this.visible = visible;
    }
    @Override
    public void run() {
        // progressBar serves as the state flag: non-null means a spinner is attached, so repeated
        // calls with the same value change nothing.
        if (this.visible && this.outer.progressBar == null)
        {
            this.outer.progressBar = ViewFactory.createSmallProgressBar();
            this.outer.rightIconLayout.addView(this.outer.progressBar,
                    new LinearLayout
                    .LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            this.outer.rightIconLayout.setVisibility
                    (View.VISIBLE);
        } else if (!visible && this.outer.progressBar != null)
        {
            this.outer.rightIconLayout
                    .removeView(this.outer.progressBar);
            this.outer.progressBar = null;
            // Hiding the right icon layout also hides anything else placed in it.
            this.outer.rightIconLayout.setVisibility(View.GONE);
        }
    }
}
