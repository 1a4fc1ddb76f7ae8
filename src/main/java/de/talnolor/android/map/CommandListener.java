package de.talnolor.android.map;

/**
 * A CommandListener contains method for handling command events from UI
 * elements.
 * 
 * 
 */
public interface CommandListener {

	/**
	 * Receives the fired command together with the screen it belongs to.
	 */
	public void onCommand(Command c, Screen s);
}
