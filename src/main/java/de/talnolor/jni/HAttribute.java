/*
 * Java view of a native attribute reached through its handle: getValue and getDescription each
 * wrap a returned native pointer in a new HString, giving null when the pointer is 0.
 */
package de.talnolor.jni;

public class HAttribute {
    protected Long handle = null;
    protected boolean ownsHandle = false;

    private native void __d(long me);

    private native short __m10(long me);

    private native long __m11(long me);

    private native long __m12(long me);

    private native int __m8(long me);

    private native short __m9(long me);

    public HString getValue() {
        long underlying = __m11(handle);
        return (underlying == 0 ? null : new HString(new Long(underlying)));
    }

    public HString getDescription() {
        long underlying = __m12(handle);
        return (underlying == 0 ? null : new HString(new Long(underlying)));
    }

    public HAttribute(Long nativeHandle) {
        handle = nativeHandle;
    }

    /**
     * Two wrappers are equal when they hold the same handle value, so separate wrappers of one
     * native object compare equal.
     */
    public boolean equals(Object ref) {
        if (!(ref instanceof HAttribute)) return false;
        HAttribute comp = (HAttribute) ref;
        return handle.equals(comp.handle);
    }

    public int hashCode() {
        return handle.hashCode();
    }

    /**
     * Must be the last call: afterwards handle is null, and any method that unboxes it into a
     * native long argument throws NullPointerException.
     */
    public void release() {
        // mark released
        __d(handle);
        handle = null;
    }

}
