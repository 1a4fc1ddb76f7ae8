package de.talnolor.android.map;

import android.view.View;

/**
 * Simple superclass for all forms items. Its only purpose is to store the
 * member form. Currently there is no additional functionality.
 * 
 */
public abstract class FormItem {

	/** reference to my parent form */
	private Form form;
	private String label = "";

	/**
	 * The getForm function returns the form data member of the Form
	 * 
	 * @return the form
	 */
	public Form getForm() {
		return this.form;
	}

	/**
	 * Sets the form to the FormItem.
	 * 
	 * @param form
	 *            the form to set
	 */
	public void setForm(Form form) {
		// Form calls this when the item is added. Until then getForm() is null and change
		// notifications go nowhere.
		this.form = form;
	}

	protected abstract View getView();
}
