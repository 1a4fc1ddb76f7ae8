/*
 * Callback receiving a changed flag and an int mode.
 */
package de.talnolor.j2me;

public interface ChangeListener {
	public void onChanged(boolean changed, int mode);
}
