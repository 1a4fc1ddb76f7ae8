/*
 * Callbacks around a run of actions, each with parameters and target.
 */
package de.talnolor.j2me;

import java.util.Hashtable;

public interface ActionHandler {
	public void onBegin();

	public boolean handle(String action, Hashtable params, boolean last, String target);

	public void onFinish();
}
