/*
 * Posted to the UI thread to build a list screen's dialog. It refreshes the adapter, wraps the
 * list view in an alert dialog with the given title, and connects item clicks and cancellation to
 * the given listeners.
 */
package de.talnolor.android.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AdapterView;

import de.talnolor.android.app.BaseMapActivity;

class ListDialogTask implements Runnable {
	final ListScreen screen;

	final String title;

	final AdapterView.OnItemClickListener itemListener;

	final DialogInterface.OnCancelListener cancelListener;

	ListDialogTask(ListScreen screen, String title, AdapterView.OnItemClickListener itemListener,
			DialogInterface.OnCancelListener cancelListener) {
		this.screen = screen;
		this.title = title;
		this.itemListener = itemListener;
		this.cancelListener = cancelListener;
	}

	public void run() {
		// Filling the adapter first makes the dialog show the current items.
		this.screen.updateAdapter();
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseMapActivity.activity);
		this.screen.dialog = builder.setView(this.screen.listView).create();
		this.screen.dialog.setTitle(this.title);
		this.screen.listView.setOnItemClickListener(this.itemListener);
		this.screen.dialog.setOnCancelListener(this.cancelListener);
	}
}
