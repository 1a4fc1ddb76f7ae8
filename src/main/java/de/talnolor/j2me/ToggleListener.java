/*
 * Callback receiving a has-state flag, a state and a value.
 */
package de.talnolor.j2me;

public interface ToggleListener {
	public void onToggle(boolean hasstate, int state, int value);
}
