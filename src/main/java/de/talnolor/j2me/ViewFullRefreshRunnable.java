/*
 * Refreshes a whole row in a fixed order: left icons, then labels, then right icons.
 */
package de.talnolor.j2me;

class ViewFullRefreshRunnable implements Runnable {
    final SelectableTextRow outer;
    ViewFullRefreshRunnable(SelectableTextRow outer) { this.outer = outer; }
    @Override
    public void run() {
        this.outer.updateLeftIcons();
        this.outer.updateLabels();
        this.outer.updateRightIcons();
    }
}
