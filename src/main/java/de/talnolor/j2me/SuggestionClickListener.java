/*
 * Handles a tap on an autocomplete suggestion of an InputField. For connection-request and
 * departure-input screens, it takes the tapped LocationItem from whichever adapter is installed
 * and applies it. It then simulates an Enter key release, so onKey completes the entry and moves
 * focus.
 */
package de.talnolor.j2me;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import de.talnolor.android.LocationResultAdapter;
import de.talnolor.android.SuggestionAdapter;

class SuggestionClickListener implements AdapterView.OnItemClickListener{

    final InitEditTask task;

    SuggestionClickListener(InitEditTask task)
    {
        this.task = task;
    }
    
    @Override
    public void onItemClick(AdapterView parent, View view, int position,
            long id) {
        if (task.owner.callback instanceof ConnectionRequestScreen || task.owner.callback instanceof DepartureInputScreen) {
            LocationItem selectedItem = null;
            if (parent.getAdapter() instanceof SuggestionAdapter) {
                selectedItem = (LocationItem)((SuggestionAdapter)
                        parent.getAdapter()).getItem(position);
            } else if (parent.getAdapter() instanceof DropdownAdapter) {
                selectedItem = ((DropdownAdapter)
                        parent.getAdapter()).getItemAt(position);
            } else if (parent.getAdapter() instanceof LocationResultAdapter) {
                LocationResultAdapter adapter = (LocationResultAdapter) parent.getAdapter();
                // runAfterSearch is called before the location is read from this adapter.
                adapter.runAfterSearch();
                selectedItem = adapter.getLocation(position);
            }
            if (selectedItem != null) {
                // A selected item opens a LocationListScreen instead, with the type parsed from
                // the default label or 0, and returns without the simulated Enter.
                if (selectedItem.isSelected()) {
                    int type = 0;
                    try {
                        type = Integer.parseInt(task.owner.getDefaultLabel());
                    } catch (Exception e) {}
                    Talnolor.showScreen(
                            new LocationListScreen(
                                    selectedItem, 
                                    task.owner, 
                                    type, 
                                    task.owner.callback));
                    return;
                }
                // Items of type 98 are applied but not saved to StationStore.
                if (selectedItem.getType()!=98)
                    StationStore.saveStation(selectedItem);
                task.owner.setTag(selectedItem);
            }
        }
        
        //Call the key-listener with artificial information.
        task.owner.onKey(task.owner.editText, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }
}
