/*
 * Wraps a native date. The long constructor asks native code to create one from the given value,
 * the Long constructor adopts an existing handle, and getDay, getMonth and getYear read its
 * fields.
 */
package de.talnolor.jni;

public class HDate {
    protected Long handle = null;
    protected boolean ownsHandle = false;

    public HDate(long date) {
        handle = __c2(date);
    }
    
    private native long __c2(long date);
    private native void __d(long me);
    private native long __m4(long me);
    private native int __m5(long me);
    private native int __m6(long me);
    private native int __m7(long me);

    // Public API
    
    public int getDay() {
        return __m5(handle);
    }
    
    public int getMonth() {
        return __m6(handle);
    }
    
    public int getYear() {
        return __m7(handle);
    }
    
    
    public HDate(Long nativeHandle) {
        handle = nativeHandle;
    }

    /**
     * Exposes the raw Long so HConnectionRequest.setDate can pass it to native code.
     */
    public Long getNativeHandle() {
        return handle;
    }

    public boolean equals(Object ref) {
        if (!(ref instanceof HDate)) return false;
        HDate comp = (HDate) ref;
        return handle.equals(comp.handle);
    }

    public int hashCode() {
        return handle.hashCode();
    }
    
    /**
     * After release handle is null; calling any getter then throws NullPointerException when it is
     * unboxed.
     */
    public void release() {
        // mark released
        __d(handle);
        handle = null;
    }  

}
