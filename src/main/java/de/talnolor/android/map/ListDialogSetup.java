/*
 * Builds a ListScreen's alert dialog when run: it refreshes the adapter, wraps the screen's list
 * view in a dialog made from the static activity, sets the title and the click and cancel
 * listeners, then adds the given items.
 */
package de.talnolor.android.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AdapterView;

import de.talnolor.android.app.BaseMapActivity;

class ListDialogSetup implements Runnable {
  ListDialogSetup(ListScreen screen, String title, AdapterView.OnItemClickListener listener, DialogInterface.OnCancelListener cancelListener, String[] items, Image[] icons) {
    this.host = screen;
    this.title = title;
    this.itemClickListener = listener;
    this.cancelListener = cancelListener;
    this.items = items;
    this.icons = icons;
  }

  public void run() {
    ListScreen screen = this.host;

    screen.updateAdapter();
    screen.dialog = (new AlertDialog.Builder(BaseMapActivity.activity)).setView(screen.listView).create();
    screen.dialog.setTitle(this.title);
    screen.listView.setOnItemClickListener(this.itemClickListener);
    screen.dialog.setOnCancelListener(this.cancelListener);
    if (this.items != null) {
      for (int i = 0; i < this.items.length; i++) {
        // Icons pair with items by index; a null or shorter icon array leaves the remaining items
        // without an icon.
        screen.addItem(this.items[i], this.icons != null && i < this.icons.length ? this.icons[i] : null);
      }
    }
  }

  final ListScreen host;
  final String title;
  final AdapterView.OnItemClickListener itemClickListener;
  final DialogInterface.OnCancelListener cancelListener;
  final String[] items;
  final Image[] icons;
}
