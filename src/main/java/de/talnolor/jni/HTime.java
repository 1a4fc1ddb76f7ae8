/*
 * Wraps a native time value behind a Long handle; getHour, getMinute and getSecond each return the
 * int from a separate native call on that handle, while equals and hashCode compare only the
 * handle, so two wrappers of one handle are equal.
 */
package de.talnolor.jni;

/*
* wrapper class for a native time value
*/
public class HTime {

	public HTime(Long handle_param) {
		handle = handle_param;
	}

	public HTime() {
		handle = new Long(__c0());
	}

	public HTime(long param) {
		handle = new Long(__c1(param));
	}

	public int getHour() {
		return __m4(handle);
	}

	public int getMinute() {
		return __m5(handle);
	}

	public int getSecond() {
		return __m6(handle);
	}

	public Long getHandle() {
		return handle;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HTime)) {
			return false;
		}
		return handle.equals(((HTime)obj).handle);
	}

	@Override
	public int hashCode() {
		return handle.hashCode();
	}

	public void release() {
		__d(handle);
		// Once cleared, the handle must not be used again, since unboxing null throws
		// NullPointerException.
		handle = null;
	}

	private native long __c0();

	private native long __c1(long val);

	private native long __c2(int val);

	private native void __d(long handle);

	private native int __m4(long handle);

	private native int __m5(long handle);

	private native int __m6(long handle);

	protected Long handle = null;

	protected boolean valid = false;
}
