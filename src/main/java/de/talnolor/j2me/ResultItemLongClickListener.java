/*
 * On a long press, offers edit and delete for results that are already stored stations. It records
 * the row as selectedStation and shows a list dialog with the two command labels. Rows not in
 * StationStore are not handled, so the list view receives false.
 */
package de.talnolor.j2me;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Command;

import java.util.Vector;

class ResultItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final LocationFinderView outer;
    ResultItemLongClickListener(LocationFinderView outer) {
        this.outer = outer;
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent,
                                   final View view,
                                final int position, final long id) {
        boolean handled = false;
        LocationItem selected = this.outer.resultAdapter.getLocation (position);

        if (StationStore.hasStation(selected.getName())) {
            handled = true;

            this.outer.selectedStation = selected;

            Vector commands = new Vector();

            commands.add(this.outer.editCommand);
            commands.add(this.outer.deleteCommand);

            // Labels are copied in vector order, so dialog index i maps back to element i of
            // commands in ActionDialogClickListener.
            String[] labelArray = new String[commands.size()];
            for(int i=0; i<commands.size(); i++) {
                labelArray[i] = ((Command)commands.elementAt(i)).getLabel();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseMapActivity.activity);
            builder.setCancelable(true).setItems(labelArray, new
                    ActionDialogClickListener(this, commands));

            AlertDialog alert = builder.create();
            alert.show();
        }
        // Returning true consumes the long press, so the list view does not also report a normal
        // click.
        return handled;
    }
}
