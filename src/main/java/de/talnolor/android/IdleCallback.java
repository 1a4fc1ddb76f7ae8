package de.talnolor.android;

/**
 * This callback is used to stop a currently running SearchTask without
 * starting a new one.
 */
class IdleCallback implements Callback {
    final LocationResultAdapter adapter;

    /**
     * Constructs a new IdleCallback.
     */
    IdleCallback(LocationResultAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onComplete() {
        // do nothing
    }
}
