/*
 * Refreshes only the row's left icons, leaving labels and right icons untouched.
 */
package de.talnolor.j2me;

class ViewRefreshRunnable implements Runnable {
    final SelectableTextRow outer;
    ViewRefreshRunnable(SelectableTextRow outer) { this.outer = outer; }
    @Override
    public void run() { this.outer.updateLeftIcons(); }
}
