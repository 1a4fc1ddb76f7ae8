/*
 * Holds one shared instance with no state, exposed as a static constant.
 */
package de.talnolor.android.map;

public class Defaults {
	public static final Defaults INSTANCE = new Defaults();
}
