/*
 * Carries a form and an optional filter text for one header rebuild.
 */
package de.talnolor.j2me;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.talnolor.android.app.BaseMapActivity;

/**
 * Runs on the UI thread: rebuilds a form's header from its header row and, while sortActive is
 * set, its filter field, and sets a new filter text if one is given.
 */
class FormHeaderTask implements Runnable {
	final BaseForm form;
	final String text;

	FormHeaderTask(BaseForm form, String text) {
		this.form = form;
		this.text = text;
	}

	@Override
	public void run() {
		// The field is made only once, with the form as its TextWatcher, and only when it will be
		// shown or filled.
		if (form.filterField == null && (form.sortActive || text != null)) {
			form.filterField = new EditText(BaseMapActivity.activity);
			form.filterField.setSingleLine(true);
			form.filterField.addTextChangedListener(form);
		}
		// Clearing first lets repeated runs rebuild the header without duplicate views; the header
		// row's layout is built anew each time.
		form.header.removeAllViews();
		if (form.headerRow != null)
			form.header.addView(form.headerRow.createLayout(0), new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		if (form.sortActive)
			form.header.addView(form.filterField, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		form.header.setVisibility(form.titleVisible ? View.VISIBLE : View.GONE);
		// Set after the field is in place; the change reaches the form's afterTextChanged and
		// fires searchCommand.
		if (text != null)
			form.filterField.setText(text);
	}
}
