package de.talnolor.android;

import android.content.Context;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;

import java.util.Timer;

/**
 * This is an AutoCompleteTextView that allows filtering with a delay.
 */
public class DelayedCompletionView extends AutoCompleteTextView {
	public DelayedCompletionView(Context context) {
		super(context);
		// watcher is already set here, since field initializers run before the constructor body.
		addTextChangedListener(watcher);
	}
	
	Timer delayTimer;
	/**
	 * Filtering starts this many milliseconds after the last text change.
	 */
	protected long delayMillis = 500;
	
	boolean filterEnabled = true;
	
	@Override
	public boolean enoughToFilter() {
		// NO NO NO very much no
		// this makes our threshold ignored completely
		// see TextWatcher below
		return false;
	}
	
	// makes filtering reachable for the delayed filter task in this package
	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		super.performFiltering(text, keyCode);
	}
	
	private int lastFilterCount = 0;
	@Override
	public void onFilterComplete(int count) {
		
		// The dropdown is left alone while the window is hidden.
		if (getWindowVisibility() == View.GONE)
		  return;
		
		// count == 0 && (focused or not) -> dismiss
		// count > 0 && focused -> dropdown
		// count > 0 && non focused -> nothing
		if (!filterEnabled || count <= 0) {
			dismissDropDown();
		} else {
			if (hasFocus() && hasWindowFocus()) {
				showDropDown();
			}
		}
		// Kept so updateFilterState can repeat the show or dismiss decision without a new filter
		// run.
		lastFilterCount = count;
	}
	
	private TextWatcher watcher = new DelayedTextWatcher(this);
	
	public void updateFilterState(int startType, int endType) {
		// Filtering is off only when both types are 2.
		boolean enabled = (startType != 2 || endType != 2);
		filterEnabled = enabled;
		onFilterComplete(lastFilterCount);
		
		if (enabled) {
			// Schedules a fresh delayed filter for the current text.
			watcher.afterTextChanged(getText());
		}
	}
}
