package de.talnolor.j2me;

/**
 * Text editor operations used by list screens: clear, set text, mode.
 */
public interface ListEditor {
	public void clear();

	public void setText(String s);

	public void setMode(int mode);
}
