/*
 * Wraps native service-day data as returned by HConnection.getServiceDays. It gives the
 * description and short name as new HString objects, or null where native code returns 0.
 */
package de.talnolor.jni;

public class HServiceDays {
    protected Long handle = null;
    protected boolean ownsHandle = false;

    private native void __d(long me);
    private native int __m10(long me);
    private native int __m11(long me);
    private native long __m8(long me);
    private native long __m9(long me);

    // Public API
    public HString getDescription() {
        long underlying = __m8(handle);
        return (underlying == 0 ? null : new HString(new Long(underlying)));
    }
    
    public HString getShortName() {
        long underlying = __m9(handle);
        return (underlying == 0 ? null : new HString(new Long(underlying)));
    }
    
    public HServiceDays(Long nativeHandle) {
        handle = nativeHandle;
    }

    public boolean equals(Object ref) {
        if (!(ref instanceof HServiceDays)) return false;
        HServiceDays comp = (HServiceDays) ref;
        return handle.equals(comp.handle);
    }

    public int hashCode() {
        return handle.hashCode();
    }

    /**
     * After release handle is null, so the getters and equals throw NullPointerException.
     */
    public void release() {
        // mark released
        __d(handle);
        handle = null;
    }
}
