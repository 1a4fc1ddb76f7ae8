/*
 * Runs applyJourneyRefs on the screen's journey off the UI thread while a progress dialog with a
 * back button is shown. Pressing the button only sets a flag and disables itself: the background
 * work still finishes, but onPostExecute then skips reselecting and rebuilding the screen's rows.
 */
package de.talnolor.j2me;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import de.talnolor.android.ConnectionDetails;
import de.talnolor.android.app.BaseMapActivity;

class OfflineSearchTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnClickListener {

    private ProgressDialog progressDialog;
    /**
     * Set by onClick and read by onPostExecute; AsyncTask runs both on the UI thread.
     */
    private boolean cancelled;
    final JourneyDetailScreen screen;

    OfflineSearchTask(final JourneyDetailScreen screen) {
        this.screen = screen;
    }

    @Override // android.os.AsyncTask
    protected void onPreExecute() {
        super.onPreExecute();
        String msg = LocalizedTexts.translate("CORE_PROGRESS_STOPS") + "..";
        this.progressDialog = new ProgressDialog(BaseMapActivity.activity);
        this.progressDialog.setMessage(msg);
        this.progressDialog.setTitle(LocalizedTexts.translate("OFFLINE_SEARCH"));
        // `onClick` disables this button again.
        this.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocalizedTexts.translate("CMD_BACK"), this);
        this.progressDialog.show();
    }

    /**
     * The cast needs the screen's journey to be a ConnectionDetails; any other type throws
     * ClassCastException.
     */
    @Override // android.os.AsyncTask
    protected Void doInBackground(Void... params) {
        ((ConnectionDetails) this.screen.journey).applyJourneyRefs();
        return null;
    }

    @Override // android.os.AsyncTask
    protected void onPostExecute(Void result) {
        // The dialog is hidden on every path, cancelled or not, before the flag is checked.
        this.progressDialog.hide();
        if (!this.cancelled) {
            // Selects index 0 before the rows are rebuilt from the updated journey.
            this.screen.selectIndex(0);
            this.screen.rebuildRows();
        }
        super.onPostExecute(result);
    }

    @Override
    public void onClick(DialogInterface dlg, int button) {
        this.cancelled = true;
        this.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }
}
