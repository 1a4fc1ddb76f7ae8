/*
 * Callback receiving last and current positions and a float step.
 */
package de.talnolor.j2me;

public interface PositionListener {
	public void onPositionChanged(int last, int current, float step);
}
