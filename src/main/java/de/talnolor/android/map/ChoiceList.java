/*
 * Builds a scrollable, titled list of choices. In mode 1 the choices are radio buttons in one
 * group, with the first one checked. In any other mode they are independent check boxes. Every
 * button reports changes to this object, which passes them on to the owning form's item listener.
 */
package de.talnolor.android.map;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import de.talnolor.android.ViewFactory;
import de.talnolor.android.app.BaseMapActivity;

import java.util.Vector;

public final class ChoiceList extends FormItem implements CompoundButton.OnCheckedChangeListener {
    private LinearLayout container = null;
    private ScrollView scroll = null;
    private TextView title = null;
    private RadioGroup radioGroup = null;
    /**
     * Holds the buttons in the order of the choices array, so element i matches choices[i] and
     * result[i] in getCheckedItems.
     */
    private Vector items = new Vector();
    private int mode;

    public ChoiceList(String title, int mode, String[] choices, Image[] icons) {
        this.mode = mode;

        this.scroll = new ScrollView(BaseMapActivity.activity);

        this.container = new LinearLayout(BaseMapActivity.activity);
        this.container.setOrientation(LinearLayout.VERTICAL);
        this.title = ViewFactory.createTextView(title, "B", true);
        this.container.addView(this.title, new LinearLayout.LayoutParams(-1, -2));

        // mode 1: single choice with radio buttons, otherwise check boxes
        if (this.mode == 1) {
            this.radioGroup = new RadioGroup(BaseMapActivity.activity);
            this.container.addView(this.radioGroup, new LinearLayout.LayoutParams(-1, -2));
        }

        // A null choices array leaves only the title, and getItemCount then returns 0.
        if (choices != null) {
            for (int i = 0; i < choices.length; i++) {
                if (this.mode == 1) {
                    RadioButton button = ViewFactory.createRadioButton(choices[i]);
                    button.setOnCheckedChangeListener(this);
                    this.items.addElement(button);
                    this.radioGroup.addView(button, new RadioGroup.LayoutParams(-1, -2));
                    // Checking the first radio button here already calls onCheckedChanged, but no
                    // form is set yet, so no listener is notified.
                    if (i == 0) {
                        button.setChecked(true);
                    }
                } else {
                    CheckBox box = ViewFactory.createCheckBox(choices[i]);
                    box.setOnCheckedChangeListener(this);
                    this.items.addElement(box);
                    this.container.addView(box, new LinearLayout.LayoutParams(-1, -2));
                }
            }
        }
        this.scroll.addView(this.container);
    }

    public int getItemCount() {
        return this.items.size();
    }

    public int getCheckedItems(boolean[] result) {
        int selected = 0;

        // Fills the whole caller array. Slots past the item count are set false, and items beyond
        // the array length are ignored. Example: three boxes with only the second checked and a
        // five-slot array give false, true, false, false, false, and the method returns 1.
        for (int i = 0; i < result.length; i++) {
            if (i < this.items.size() && ((CompoundButton) this.items.elementAt(i)).isChecked()) {
                result[i] = true;
                selected++;
            } else {
                result[i] = false;
            }
        }
        return selected;
    }

    protected View getView() {
        return this.scroll;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (getForm() != null && getForm().getListener() != null) {
            getForm().getListener().onItemChanged(this);
        }
    }
}
