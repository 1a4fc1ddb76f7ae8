package de.talnolor.j2me;

import android.view.View;

class ProgressUpdateRunnable implements Runnable {
    final ProgressStateListener outer;
    final int visibility;
    final String label;
    ProgressUpdateRunnable(ProgressStateListener outer, int visibility, String
            label) {
        this.outer = outer;
        this.visibility = visibility;
        this.label = label;
    }

    @Override
    public void run() {
        // Runs on the UI thread. The message view is shown only when the label is non-empty,
        // otherwise it is set to GONE.
        this.outer.outer.progressIndicator.setVisibility(this.visibility);
        this.outer.outer.messageView.setVisibility (label == null || label.length() == 0 ? View.GONE : View.VISIBLE);
        this.outer.outer.messageView.setText(label);
    }
}
