/*
 * Applies the background resource stored on a row to the row's outer layout.
 */
package de.talnolor.j2me;

class BackgroundResourceRunnable implements Runnable {
    final SelectableTextRow outer;
    BackgroundResourceRunnable(SelectableTextRow outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if ( this.outer.outerLayout != null) {
            // Skipped while the layout is null or the resource id is 0, so the existing background
            // stays.
            if (this.outer.background != 0) {
                this.outer.outerLayout.setBackgroundResource
                        (this.outer.background);
            }
        }
    }
}
