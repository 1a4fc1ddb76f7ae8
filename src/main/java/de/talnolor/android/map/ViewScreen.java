package de.talnolor.android.map;

import android.view.KeyEvent;
import android.view.View;

import de.talnolor.android.app.BaseMapActivity;

/**
 * ViewScreen extends the Screen class by embedding an Android View.
 * 
 * 
 */
public abstract class ViewScreen extends Screen {

	private View view = null;

	protected ViewScreen() {
		super();
	}

	@Override
	public View getView() {
		return view;
	}

	public boolean isInteractive() {
		return true;
	}

	/**
	 * Maps Android key codes of the d-pad and the digits 0 to 3 to the key
	 * codes of the screen. Other keys are mapped to 0.
	 */
	public int mapKeyCode(int keyCode) {
		// Only the d-pad and digits 0 to 3 are mapped; digits 4 to 9 and every other key give 0.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return 1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 6;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 5;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 2;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return 8;
		case KeyEvent.KEYCODE_0:
			return 7;
		case KeyEvent.KEYCODE_1:
			return 10;
		case KeyEvent.KEYCODE_2:
			return 11;
		case KeyEvent.KEYCODE_3:
			return 12;
		}
		return 0;
	}

	public void invalidateView() {
		// Posted to the UI thread so that non-UI threads can call this.
		BaseMapActivity.activity.runOnUiThread(new InvalidateTask(this));
	}

	/**
	 * Null means SwitchScreenTask leaves focus on the root view.
	 */
	public View getDefaultFocus() {
		return null;
	}

	protected void onVisibilityChanged(boolean visibility) {

	}
}
