package de.talnolor.android;

/**
 * A callback is called when a search task is finished.
 */
public interface Callback {
    /**
     * This method is called as soon as a search task is finished.
     */
    void onComplete();
}
