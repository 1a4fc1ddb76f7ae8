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
      // Duration 0 is Toast.LENGTH_SHORT.
      Toast.makeText(BaseMapActivity.activity, this.message, 0).show();
	}
}
