/*
 * Runnable that, when run, shows its message as a short Android toast on the activity held in
 * BaseMapActivity.activity.
 */
package de.talnolor.j2me;

import android.widget.Toast;

import de.talnolor.android.app.BaseMapActivity;

class ToastShort implements Runnable
{
      final ConnectionOverview owner;
      final String message;

   ToastShort(ConnectionOverview co, String message)
      {
      this.owner = co;
      this.message = message;
      }

   @Override
   public void run()
      {
      Toast.makeText(BaseMapActivity.activity, this.message, Toast.LENGTH_SHORT).show();
	}
}
