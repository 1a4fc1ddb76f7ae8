/*
 * Wraps the native result of a connection search, as obtained from HTalnolorKernel.getResult, and
 * gives indexed access to its connections.
 */
package de.talnolor.jni;

public class HConnectionResult {
    protected Long handle = null;
    protected boolean ownsHandle = false;

    private native long __m4(long me, int index);
    private native int __m5(long me);

    // Public API
    public HConnection getConnection(int index) {
        // Each call builds a new HConnection; a 0 pointer yields null, so callers must check
        // before use.
        long underlying = __m4(handle, index);
        return (underlying == 0 ? null : new HConnection(new Long(underlying)));
    }

    public int getConnectionCount() {
        return __m5(handle);
    }
    
    /**
     * Wraps an existing native handle; HTalnolorKernel.getResult creates it from a non-zero value.
     */
    public HConnectionResult(Long nativeHandle) {
        handle = nativeHandle;
    }

    /**
     * Equal when both wrappers hold the same handle value.
     */
    public boolean equals(Object ref) {
        if (!(ref instanceof HConnectionResult)) return false;
        HConnectionResult comp = (HConnectionResult) ref;
        return handle.equals(comp.handle);
    }

    public int hashCode() {
        return handle.hashCode();
    }
    
}
