/*
 * Spinner that passes every key event on, then reports it as consumed only while unfocused, so a
 * focused spinner lets the key continue.
 */
package de.talnolor.j2me;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.Spinner;

public class KeyAwareSpinner extends Spinner{

	public KeyAwareSpinner(Context context) {
		super(context);
		
	}
	@Override
	public boolean dispatchKeyEvent (KeyEvent event){
		super.dispatchKeyEvent(event);
		return !(isFocused());
	}

}
