package de.talnolor.j2me;

/**
 * Marks the screens a request is entered on.
 */
public interface RequestScreen {
}
