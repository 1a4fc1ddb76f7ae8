/*
 * Holds a Long handle taken from native __cdefault at construction; equals and hashCode depend
 * only on that handle, so wrappers sharing one handle compare equal.
 */
package de.talnolor.jni;

public class HTypes {

	public HTypes() {
		handle = new Long(__cdefault());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HTypes)) {
			return false;
		}
		return handle.equals(((HTypes)obj).handle);
	}

	@Override
	public int hashCode() {
		return handle.hashCode();
	}

	private native long __cdefault();

	private native void __d(long handle);

	protected Long handle = null;

	protected boolean valid = false;
}
