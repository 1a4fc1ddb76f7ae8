/*
 * Joins two listener interfaces into a single type with no members of its own.
 */
package de.talnolor.android;

import de.talnolor.j2me.SelectionListener;
import de.talnolor.j2me.ToggleListener;

/**
 * Implementers must provide every method of both extended interfaces.
 */
public interface KernelListener extends SelectionListener, ToggleListener {

}
