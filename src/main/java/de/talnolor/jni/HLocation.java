/*
 * Base wrapper for a native location that reads coordinates and a type code through the handle.
 * HBasicStop.getLocation calls getType on a plain HLocation to choose HStation, HAddress or HPoi,
 * which reuse the handle field and override getType.
 */
package de.talnolor.jni;

public class HLocation { 
    protected Long handle = null;
    protected boolean ownsHandle = false;

    private native void __d(long me);
    private native long __m6(long me);
    private native long __m7(long me);
    private native long __m8(long me);
    private native int __m9(long me);

    // Public API
    public long getLongitude() {
        return __m6(handle);
    }
    
    public long getLatitude() {
        return __m7(handle);
    }
    
    public int getType() {
        return __m9(handle);
    }

    
    public HLocation(Long nativeHandle) {
        handle = nativeHandle;
    }

    /**
     * Raw handle used by HConnectionRequest and HNearSearch to pass this location to native code.
     */
    public Long getNativeHandle() {
        return handle;
    }

    public boolean equals(Object ref) {
        if (!(ref instanceof HLocation)) return false;
        HLocation comp = (HLocation) ref;
        return handle.equals(comp.handle);
    }

    public int hashCode() {
        return handle.hashCode();
    }
    
    public void release() {
        // mark released
        __d(handle);
        handle = null;
    }  
}
