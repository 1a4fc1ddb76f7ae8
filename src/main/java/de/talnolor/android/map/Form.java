/*
 * Builds a scrollable form screen. An optional title and the form items are stacked in a body that
 * takes the spare height, above a bar for up to two buttons. Items are linked to this form as they
 * are added, so they can reach the item listener stored here. OK commands drive the left button
 * and BACK or CANCEL the right one. Their clicks go to the screen's command listener, and every
 * command is also passed on to Screen.
 */
package de.talnolor.android.map;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.talnolor.android.ViewFactory;
import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.railteam.R;

import java.util.Vector;

public class Form extends Screen implements View.OnClickListener {

    private FormItemListener itemListener;
    private Vector items = new Vector();
    private LinearLayout body = null;
    private LinearLayout content = null;
    private LinearLayout buttonBar = null;
    private ScrollView scroll = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private Command leftCommand = null;
    private Command rightCommand = null;

    public Form(String title) {
        this(title, null);
    }

    public Form(String title, FormItem[] formItems) {
        super();
        this.buttonBar = new LinearLayout(BaseMapActivity.activity);
        this.buttonBar.setOrientation(LinearLayout.HORIZONTAL);

        this.content = new LinearLayout(BaseMapActivity.activity);
        this.content.setOrientation(LinearLayout.VERTICAL);

        this.scroll = new ScrollView(BaseMapActivity.activity);
        this.scroll.addView(this.content, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout linearLayout = new LinearLayout(BaseMapActivity.activity);
        this.body = linearLayout;
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // A null or empty title adds no label, so the first item sits at the top of the body.
        if (title != null && title.length() > 0) {
            TextView label = ViewFactory.createTextView(title, "B", true);
            label.setBackgroundResource(R.drawable.TITLE);
            this.body.addView(label);
        }

        if (formItems != null) {
            for (int i = 0; i < formItems.length; i++) {
                // Linking the item to the form lets its change callbacks find the form's listener.
                formItems[i].setForm(this);
                this.items.add(formItems[i]);
                this.body.addView(formItems[i].getView(), new LinearLayout.LayoutParams(-1, -2));
            }
        }
        // Height 0 with weight 1 makes the body fill whatever height the button bar leaves.
        this.content.addView(this.body, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        this.content.addView(this.buttonBar, new LinearLayout.LayoutParams(-1, -2));
        // Both buttons exist from the start but join the bar only once a matching command is
        // added.
        this.leftButton = new Button(BaseMapActivity.activity);
        this.rightButton = new Button(BaseMapActivity.activity);
    }

    public int addItem(FormItem item) {
        item.setForm(this);
        this.items.add(item);
        this.body.addView(item.getView(), new LinearLayout.LayoutParams(-1, -2));
        // Returns the new item's index for getItem; with two items already present it returns 2.
        return this.items.size() - 1;
    }

    public int addTextItem(String text) {
        PasswordInputRow input = new PasswordInputRow(text, null, 0, 0);
        input.removeInput();
        return addItem(input);
    }

    public void addCommand(Command command) {
        if (command.getType() == Command.OK) {
            this.leftCommand = command;
            this.leftButton.setText(command.getLabel());
            this.leftButton.setOnClickListener(this);
            // The parent check means a second OK command only relabels the button and replaces the
            // stored command. Index 0 keeps this button left of the back button.
            if (this.leftButton.getParent() == null) {
                this.buttonBar.addView(this.leftButton, 0, new LinearLayout.LayoutParams(0, -2, 1.0f));
            }
        } else if (command.getType() == Command.BACK || command.getType() == Command.CANCEL) {
            this.rightCommand = command;
            this.rightButton.setText(command.getLabel());
            this.rightButton.setOnClickListener(this);
            if (this.rightButton.getParent() == null) {
                this.buttonBar.addView(this.rightButton, new LinearLayout.LayoutParams(0, -2, 1.0f));
            }
        }

        // Screen then makes BACK or CANCEL the default command and lists the other non-OK commands
        // for the menu.
        super.addCommand(command);
    }

    public void removeCommand(Command command) {
        if (command.getType() == Command.OK) {
            this.leftCommand = null;
            // Removal goes by type, not identity: any OK command clears the left command, even if
            // a different OK command was the one added.
            this.buttonBar.removeView(this.leftButton);
        } else if (command.getType() == Command.BACK || command.getType() == Command.CANCEL) {
            this.rightCommand = null;
            this.buttonBar.removeView(this.rightButton);
        }
        super.removeCommand(command);
    }

    public FormItem getItem(int index) {
        return (FormItem) this.items.get(index);
    }

    public void setListener(FormItemListener listener) {
        this.itemListener = listener;
    }

    public FormItemListener getListener() {
        return this.itemListener;
    }

    public View getView() {
        return this.scroll;
    }

    public void onClick(View view) {
        // Clicks are dropped when no listener is set or when the command for that button has been
        // removed.
        if (getCommandListener() != null && this.leftCommand != null && view == this.leftButton) {
            getCommandListener().onCommand(this.leftCommand, this);
        } else if (getCommandListener() != null && this.rightCommand != null && view == this.rightButton) {
            getCommandListener().onCommand(this.rightCommand, this);
        }
    }
}
