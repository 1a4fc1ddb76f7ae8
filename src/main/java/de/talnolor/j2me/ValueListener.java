/*
 * Callback receiving a changed int value.
 */
package de.talnolor.j2me;

public interface ValueListener {
	public void onValueChanged(int value);
}
