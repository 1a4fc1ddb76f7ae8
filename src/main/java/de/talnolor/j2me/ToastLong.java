/*
 * Runnable that, when run, shows its message as a long Android toast on the activity held in
 * BaseMapActivity.activity.
 */
package de.talnolor.j2me;

import android.widget.Toast;

import de.talnolor.android.app.BaseMapActivity;

class ToastLong implements Runnable
{
      final ConnectionOverview owner;
      final String message;

   ToastLong(ConnectionOverview overview, String message)
      {
      this.owner = overview;
      this.message = message;
      }

   @Override
   public void run()
      {
      Toast.makeText(BaseMapActivity.activity, this.message, Toast.LENGTH_LONG).show();
	}
}
