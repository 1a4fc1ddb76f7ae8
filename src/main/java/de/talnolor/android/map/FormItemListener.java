package de.talnolor.android.map;

/**
 * listener for form item changes
 * 
 */
public interface FormItemListener {

	/**
	 * Called if a user has changed the input of a formItem
	 * 
	 * @param sourceItem
	 *            the data that was changed
	 */
	public void onItemChanged(FormItem sourceItem);
}
