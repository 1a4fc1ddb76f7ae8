package de.talnolor.j2me;

/**
 * Editor with value, cursor, length limit and editability on top of ListEditor.
 */
public interface ExtendedEditor extends ListEditor {
	public void setValue(String value);

	public void setCursor(int offset);

	public void setMaxLength(int len);

	public boolean isEditable();

	public void reset();
}
