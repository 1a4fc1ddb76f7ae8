/*
 * Wraps a connection request in an AsyncTask. onPreExecute shows a progress dialog naming the
 * owner's start and destination. doInBackground calls TalnolorKernelManager.isConnectionReady off
 * the UI thread. onPostExecute hides the dialog and passes the connections and context to
 * Talnolor.startRequest.
 */
package de.talnolor.android;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.j2me.Talnolor;
import de.talnolor.j2me.LocalizedTexts;

class ResponseParser extends AsyncTask<Void, Void, Void> {
	final ConnectionLoader owner;
	private ProgressDialog progressDialog;

	ResponseParser(ConnectionLoader owner) {
		this.owner = owner;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return loadConnections(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		finishLoading(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		String text = LocalizedTexts.translate("CORE_PROGRESS_CONNECTIONS") + ": "
				+ owner.connections.getFrom().getName() + " - "
				+ owner.connections.getTo().getName();
		// The dialog needs BaseMapActivity.activity to be set before execute() is called.
		progressDialog = ProgressDialog.show(BaseMapActivity.activity, "", text);
		progressDialog.show();
	}

	protected Void loadConnections(Void... unused) {
		// The returned value is ignored, and finishLoading runs only after this call returns.
		TalnolorKernelManager.isConnectionReady(owner.connections);
		return null;
	}

	protected void finishLoading(Void unused) {
		progressDialog.hide();
		Talnolor.startRequest(owner.connections, owner.context);
		super.onPostExecute(unused);
	}

}
