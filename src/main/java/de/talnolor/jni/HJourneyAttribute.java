/*
 * Wraps a native journey attribute, as returned by HConSection.getAttribute, and leads to the
 * underlying HAttribute.
 */
package de.talnolor.jni;

public class HJourneyAttribute {
    protected Long handle = null;
    protected boolean ownsHandle = false;

    private native long __c0(long me);
    private native void __d(long me);
    private native short __m10(long me);
    private native long __m11(long me);
    private native long __m7(long me);
    private native short __m9(long me);

    // Public API
    public HAttribute getAttribute() {
        // A new HAttribute wraps each non-zero pointer; 0 gives null.
        long underlying = __m7(handle);
        return (underlying == 0 ? null : new HAttribute(new Long(underlying)));
    }

    public HJourneyAttribute(Long nativeHandle) {
        handle = nativeHandle;
    }

    /**
     * Equal when both hold the same handle value, even if they are separate wrapper objects.
     */
    public boolean equals(Object ref) {
        if (!(ref instanceof HJourneyAttribute)) return false;
        HJourneyAttribute comp = (HJourneyAttribute) ref;
        return handle.equals(comp.handle);
    }

    public int hashCode() {
        return handle.hashCode();
    }
}
