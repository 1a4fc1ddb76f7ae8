/*
 * Wraps the row's updateLabels call so the label refresh can be passed around as a Runnable.
 */
package de.talnolor.j2me;

class LabelsRefreshRunnable implements Runnable {
    final SelectableTextRow outer;
    LabelsRefreshRunnable(SelectableTextRow outer) { this.outer = outer; }
    @Override
    public void run() { this.outer.updateLabels(); }
}
