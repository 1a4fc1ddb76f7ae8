package de.talnolor.android;

import android.content.Intent;

/**
 * This interface is implemented on forms that receive the result of an
 * activity they started.
 */
public interface ActivityResultListener {

	/**
	 * Called with the result of an activity started for a result.
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
