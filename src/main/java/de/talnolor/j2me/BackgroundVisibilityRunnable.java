/*
 * Syncs the row's arrow icon view with its icon state. When the row has an icon, the stored
 * resource becomes the view's background and the view is shown; otherwise the view is removed from
 * layout.
 */
package de.talnolor.j2me;

import android.view.View;

class BackgroundVisibilityRunnable implements Runnable {
    final SelectableTextRow outer;
    BackgroundVisibilityRunnable(SelectableTextRow outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if(this.outer.arrowIcon != null) {
            if(this.outer.hasIcon ()) {
                this.outer.arrowIcon.setBackgroundResource(this.outer.iconRes);
                this.outer.arrowIcon.setVisibility(View.VISIBLE);
            } else {
                this.outer.arrowIcon.setVisibility(View.GONE);
            }
        }
    }
}
