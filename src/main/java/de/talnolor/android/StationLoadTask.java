/*
 * Runs refiner.refine() on a background thread behind a progress dialog. The dialog is shown
 * before the work starts and hidden when the result returns on the UI thread. A false result calls
 * the refiner's onRefineFailed. Requires BaseMapActivity.activity to be set, since the dialog is
 * attached to it.
 */
package de.talnolor.android;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.j2me.LocalizedTexts;

/**
 * Task that loads stations of a specified refiner in the background with an indeterministic progress dialog.
 */
class StationLoadTask extends AsyncTask<Void, Void, Boolean>
{
    private ProgressDialog progressDialog;
    final RequestRefiner refiner;
    
    StationLoadTask(RequestRefiner refiner)
    {
        this.refiner = refiner;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        return loadStations(params);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        progressDialog = ProgressDialog.show(BaseMapActivity.activity, "", LocalizedTexts.translate("CORE_PROGRESS_STATIONS"));
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        finishLoading(result);
    }
    
    protected Boolean loadStations(Void...params)
    {
        // Runs on the worker thread, so refine must not touch views.
        return refiner.refine();
    }
    
    protected void finishLoading(Boolean result)
    {
        progressDialog.hide();
        // Unboxes the Boolean; only a false result reaches onRefineFailed.
        if (!result)
        {
            refiner.onRefineFailed();
        }
        super.onPostExecute(result);
    }
}
