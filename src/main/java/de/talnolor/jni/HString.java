/*
 * Wraps a native string value behind a Long handle, which the constructors either adopt or get
 * from native calls; getString turns it back into a Java String through __m6 with a caller-given
 * encoding, and equality and hashing follow the handle.
 */
package de.talnolor.jni;

public class HString {

	public HString(Long handle_param) {
		handle = handle_param;
	}

	public HString() {
		handle = new Long(__c0());
	}

	public HString(String str, int encoding) {
		handle = new Long(__c1(str, encoding));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HString)) {
			return false;
		}
		return handle.equals(((HString)obj).handle);
	}

	public String getString(int encoding) {
		return __m6(handle, encoding);
	}

	public Long getHandle() {
		return handle;
	}

	@Override
	public int hashCode() {
		return handle.hashCode();
	}

	public void release() {
		__d(handle);
		// After __d, the handle is set to null, so later calls that unbox it throw
		// NullPointerException.
		handle = null;
	}

	private native long __c0();

	private native long __c1(String str, int encoding);

	private native long __c2(long value);

	private native void __d(long handle);

	private native boolean __m5(long handle);

	private native String __m6(long handle, int encoding);

	protected Long handle = null;

	protected boolean valid = false;
}
