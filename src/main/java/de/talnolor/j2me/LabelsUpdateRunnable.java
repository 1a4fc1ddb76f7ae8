/*
 * Packs a single updateLabels call on the row into a Runnable for deferred execution.
 */
package de.talnolor.j2me;

class LabelsUpdateRunnable implements Runnable {
    final SelectableTextRow outer;
    LabelsUpdateRunnable(SelectableTextRow outer) { this.outer = outer; }

    @Override
    public void run() {
        this.outer.updateLabels();
    }
}
