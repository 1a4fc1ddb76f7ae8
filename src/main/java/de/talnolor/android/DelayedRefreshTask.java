package de.talnolor.android;

import java.util.TimerTask;

/**
 * A task for starting a search with delay. This is used for searching for
 * locations online after the user input pauses.
 */
class DelayedRefreshTask extends TimerTask {
    final LocationResultAdapter adapter;

    /**
     * Constructs a new DelayedRefreshTask
     */
    DelayedRefreshTask(LocationResultAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Starts a search unless one for the same query is running, and cancels
     * the timer that started this task.
     */
    @Override
    public void run() {
        adapter.startSearch(false);
        adapter.delayTimer.cancel();
    }
}
