package de.talnolor.android;

/**
 * A PositionListener will be notified whenever the selection value of a
 * LocationResultAdapter is changed.
 */
public interface PositionListener {
    /**
     * Called whenever the selection value of a LocationResultAdapter is changed.
     *
     * @param position the new selection value.
     */
    void onPositionChanged(int position);
}
