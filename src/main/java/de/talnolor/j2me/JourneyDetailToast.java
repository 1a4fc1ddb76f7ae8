/*
 * Carries a detail screen and a message; running it shows the message once as a LENGTH_SHORT toast
 * over the shared activity.
 */
package de.talnolor.j2me;

import android.widget.Toast;
import de.talnolor.android.app.BaseMapActivity;

/**
 * Toast must be shown from a thread with a Looper, so this is meant to be posted to the UI thread.
 */
class JourneyDetailToast implements Runnable {
    final JourneyDetailScreen owner;

    final String message;

    JourneyDetailToast(JourneyDetailScreen owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        // The shared BaseMapActivity.activity is the context, not owner.
        Toast.makeText(BaseMapActivity.activity, message, Toast.LENGTH_SHORT)
                .show();
    }
}
