/*
 * Callback receiving a LocationItem and a subitem number.
 */
package de.talnolor.j2me;

public interface ItemListener {
	public void onItemSelected(LocationItem item, int subitem);
}
