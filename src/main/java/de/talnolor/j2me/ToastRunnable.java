/*
 * Holds a message and, when run, shows it as a short toast with BaseMapActivity.activity as
 * context, so the toast can be scheduled as a Runnable.
 */
package de.talnolor.j2me;

import android.widget.Toast;

import de.talnolor.android.app.BaseMapActivity;

class ToastRunnable implements Runnable {
    final DepartureOverview owner;
    final String message;
    ToastRunnable(DepartureOverview owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(BaseMapActivity.activity, message,
                Toast.LENGTH_SHORT ).show();
    }
}
