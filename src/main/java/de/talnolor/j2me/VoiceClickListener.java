/*
 * Handles a click by registering the owning view as a listener on the shared app instance and then
 * asking the platform speech recognizer for free-form input; registering first means the owner is
 * already listening when the result returns.
 */
package de.talnolor.j2me;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;

/**
 * Starts the speech recognizer for the location finder, which receives the result (request code
 * 99699) as activity result listener.
 */
class VoiceClickListener implements View.OnClickListener {
	final LocationFinderView owner;

	VoiceClickListener(LocationFinderView owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		Talnolor.instance.addListener(owner);
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		Talnolor.instance.startActivityForResult(intent, 99699);
	}
}
