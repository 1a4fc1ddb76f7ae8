/*
 * Runs a reload of the connection list in the background behind a progress dialog. onPreExecute
 * shows the dialog with a Back button, doInBackground hands the action code to performAction,
 * which asks connectionData to load earlier or later connections and then rebuilds the owner's
 * items, and onPostExecute hides the dialog. Back only sets a flag: the load still runs, but
 * rebuildItems is skipped if the flag is set before that check.
 */
package de.talnolor.j2me;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import de.talnolor.android.app.BaseMapActivity;

class SearchProgressTask extends AsyncTask  implements DialogInterface.OnClickListener
{
   private ProgressDialog progressDialog;
   final ConnectionOverview owner;
   private boolean cancelled;

   SearchProgressTask(ConnectionOverview parent)
      {
      owner = parent;
      }

   @Override
   protected Object doInBackground(Object[] params)
      {
      // Expects the parameters as an Integer array whose first element is the action code.
      return performAction((Integer[])params);
      }

   @Override
   protected void onPostExecute(Object obj)
      {
      finishTask((Void)obj);
      }

   @Override
   protected void onPreExecute()
      {
      super.onPreExecute();
      String progressMessage = null;

      JourneyRequest request = owner.connectionData.getSettings();
      // Only request modes 0 and 2 get a message; any other mode leaves it null.
      if (request.getRequestMode() == 0)
         {
         progressMessage = LocalizedTexts.translate("CORE_PROGRESS_CONNECTIONS") + ":\n" + request.getFrom().getName() + " - " + request.getTo().getName();
         }
      else if (request.getRequestMode() == 2)
         {
         progressMessage = LocalizedTexts.translate("CORE_PROGRESS_CONNECTIONS") + ":\n" + request.getTitle() + " - " + request.getTo().getName();
         }
      progressDialog = new ProgressDialog(BaseMapActivity.activity);
      progressDialog.setMessage(progressMessage);
      progressDialog.setTitle(LocalizedTexts.translate("OFFLINE_SEARCH"));
      // Pressing it calls onClick below.
      progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocalizedTexts.translate("CMD_BACK"), this);
      progressDialog.show();
      }

   protected Void performAction(Integer... actions)
      {
      // Codes other than 1 and 2 load nothing but still rebuild; the results of both load calls
      // are ignored.
      if (actions[0].intValue() == 1)
         {
         owner.connectionData.canLoadEarlier();
         }
      else if (actions[0].intValue() == 2)
         {
         owner.connectionData.canLoadLater();
         }
      if (!cancelled)
         {
         owner.rebuildItems();
         }
      return null;
      }

   protected void finishTask(Void result)
      {
      progressDialog.hide();
      super.onPostExecute(result);
      }

   @Override
   public void onClick(DialogInterface dialog, int i)
      {
      cancelled = true;
      // Disabling the button keeps a second press from repeating the cancel.
      progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
      }
}
