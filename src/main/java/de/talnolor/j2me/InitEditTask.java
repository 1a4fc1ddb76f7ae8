/*
 * Builds a location field's autocomplete view on the UI thread and attaches the owning
 * InputField's focus listener, suggestion adapter and item-click handler to it.
 */
package de.talnolor.j2me;

import android.widget.AutoCompleteTextView;
import de.talnolor.android.ViewFactory;

class InitEditTask implements Runnable{

    final InputField owner;

    InitEditTask(InputField owner)
    {
        this.owner = owner;

    }
    
    @Override
    public void run() {
        owner.editText = (AutoCompleteTextView)ViewFactory.createAutoCompleteText(owner.text, owner.currentHint); 
        // If only one character is entered, try to do an autocompletion.
        ((AutoCompleteTextView)owner.editText).setThreshold(1);
        owner.editText.setOnFocusChangeListener(owner);
        // updateFontSize installs the suggestion adapter, so editText must already be assigned
        // when it runs.
        owner.updateFontSize();
        ((AutoCompleteTextView)owner.editText).setOnItemClickListener(new SuggestionClickListener(this));
    }
}
