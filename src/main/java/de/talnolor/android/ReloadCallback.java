package de.talnolor.android;

/**
 * This callback is used if a currently running SearchTask has to be restarted.
 * The currently running tasks are still to be finished, but after that the
 * SearchTask starts again with the new query.
 */
class ReloadCallback implements Callback {
    final LocationResultAdapter adapter;

    /**
     * Constructs a new ReloadCallback.
     */
    ReloadCallback(LocationResultAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onComplete() {
        adapter.searchTask = new SearchTask(adapter, adapter.searchQuery);
        (new Thread(adapter.searchTask)).start();
    }
}
