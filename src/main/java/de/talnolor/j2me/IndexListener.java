/*
 * Callback receiving a selected index.
 */
package de.talnolor.j2me;

public interface IndexListener {
	public void onSelected(int index);
}
