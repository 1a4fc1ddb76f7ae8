package de.talnolor.android.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.railteam.R;

import java.util.Vector;

/**
 * A screen that displays a list view.
 * 
 * 
 */
public class ListScreen extends Screen implements DialogInterface.OnCancelListener, AdapterView.OnItemClickListener {

    /** The item command is a command for the list entries */
    public static final Command ITEM_COMMAND = new Command("", Command.ITEM, 0);

    /** the screen content as dialog */
    AlertDialog dialog = null;

    /** the screen content as listview */
    ListView listView = null;

    /**
     * Creates an screen for the given items
     * 
     * @param title
     *            the title of the screen
     * @param listType
     *            the type of the list used for this screen
     */
    public ListScreen(String title, int listType) {
        // The dialog is built later on the UI thread, so getDialog() returns null until that task
        // has run.
        this.listView = new ListView(BaseMapActivity.activity);
        this.listView.setBackgroundResource(R.color.transparent);
        BaseMapActivity.activity.runOnUiThread(new ListDialogTask(this, title, this, this));
    }

    /**
     * Creates an screen for the given items
     * 
     * @param title
     *            the title of the screen
     * @param listType
     *            the type of the list used for this screen
     * @param elements
     *            the list elements to be displayed
     * @param images
     *            the icons belonging to the elements.
     */
    public ListScreen(String title, int listType, String[] elements, Image[] images) {

        this.listView = new ListView(BaseMapActivity.activity);
        BaseMapActivity.activity.runOnUiThread(new ListDialogSetup(this, title, this, this, elements, images));

    }

    /**
     * Returns the currently selected index of the item
     * 
     * @return the selected item
     */
    public int getSelectedIndex() {
        // -1 until a row is clicked or setSelection is called with true.
        return this.selectedIndex;
    }

    public String getItem(int index) {
        return (String) this.items.elementAt(index);
    }

    public void addItem(String text, Image icon) {
        // Each add rebuilds the adapter from the whole item list.
        this.items.addElement(text);
        updateAdapter();
    }

    public void setSelection(int index, boolean selected) {
        if (selected) {
            // With false the selection stays as it is.
            this.selectedIndex = index;
            this.listView.setSelection(index);
        }
    }

    public View getView() {
        // No view: this screen is shown only through its dialog.
        return null;
    }

    public Dialog getDialog() {
        // Null until the dialog task has run on the UI thread.
        return this.dialog;
    }

    /**
     * Internal list handling
     */
    private Vector items = new Vector();

    /**
     * the current selected index.
     */
    private int selectedIndex = -1;

    /**
     * Copies the items into an array, so items added later need another call.
     */
    final void updateAdapter() {
        String[] elements = new String[this.items.size()];
        this.items.copyInto(elements);
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(BaseMapActivity.activity,
                R.layout.hacon_simple_list_item, elements);
        this.listView.setAdapter(adapter1);
    }

    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The row id serves as the index; for an ArrayAdapter it equals the position.
        this.selectedIndex = (int) id;
        CommandListener myCallback = getCommandListener();
        if (myCallback != null) {
            // Every row fires the same ITEM_COMMAND; the listener reads getSelectedIndex() to know
            // the row.
            myCallback.onCommand(ITEM_COMMAND, ListScreen.this);
        }
    }

    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog, e.g. with back, fires the default command if one is set.
        if (getCommandListener() != null) {
            fireDefaultCommand();
        }
    }
}
