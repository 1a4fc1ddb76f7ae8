/*
 * An HConSection whose getType returns native __m1 on the inherited handle.
 */
package de.talnolor.jni;

public class HTransfer extends HConSection {

	public HTransfer(Long handle_param) {
		super(handle_param);
	}

	@Override
	public int getType() {
		return __m1(handle);
	}

	private native int __m1(long handle);
}
