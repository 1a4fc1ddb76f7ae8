package de.talnolor.j2me;

/**
 * Progress reported by long-running work: a step, a status text, several steps at once.
 */
public interface ListEditor {
	public void step();

	public void setText(String s);

	public void advance(int steps);
}
