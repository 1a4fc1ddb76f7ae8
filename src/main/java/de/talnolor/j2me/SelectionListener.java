/*
 * Callback receiving a cut flag and start, end and target ints.
 */
package de.talnolor.j2me;

public interface SelectionListener {
	public void onStateChanged(boolean cut, int start, int end, int to);
}
