package de.talnolor.j2me;

/**
 * Progress monitor on top of ListEditor: nested step counts, the progress within them, short
 * messages and cancellation.
 */
public interface ExtendedEditor extends ListEditor {
	public void showMessage(String text);

	public void setProgress(int progress);

	public void beginSteps(int count);

	public boolean isCancelled();

	public void endSteps();
}
