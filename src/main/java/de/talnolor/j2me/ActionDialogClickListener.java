/*
 * Turns a tap in the long-press action dialog into a command. The tapped index picks the Command
 * at the same position in items, and that Command goes with the finder view to the view's command
 * listener.
 */
package de.talnolor.j2me;

import android.content.DialogInterface;

import de.talnolor.android.map.Command;

import java.util.Vector;

class ActionDialogClickListener implements DialogInterface.OnClickListener {
    final ResultItemLongClickListener owner;
    final Vector items;
    ActionDialogClickListener(ResultItemLongClickListener owner, Vector items)
    {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no command listener set, the tap does nothing.
        if(this.owner.outer.getCommandListener() != null) {
            this.owner.outer.getCommandListener().
                onCommand ((Command) this.items.elementAt(which),
                        this.owner.outer);
        }
    }
}
