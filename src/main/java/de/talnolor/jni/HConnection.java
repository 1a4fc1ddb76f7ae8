/*
 * Wraps one native connection and hands out its times, date, service days, price and sections.
 * Getters that return objects wrap the native pointer in a new wrapper, or return null when it is
 * 0; getPrice and getSectionCount return native numbers directly. Instances come from
 * HConnectionResult.getConnection, which wraps a non-zero pointer.
 */
package de.talnolor.jni;

public class HConnection {
    protected Long handle = null;
    protected boolean ownsHandle = false;

    private native void __d(long me);
    private native long __m10(long me);
    private native long __m11(long me);
    private native long __m12(long me, int index);
    private native int __m13(long me);
    private native int __m14(long me);
    private native int __m15(long me);
    private native long __m16(long me);
    private native long __m5(long me);
    private native long __m6(long me);
    private native long __m7(long me);
    private native long __m8(long me);
    private native int __m9(long me);

    // Public API
    public HTime getDeparture() {
        long underlying = __m5(handle);
        return (underlying == 0 ? null : new HTime(new Long(underlying)));
    }
    
    public HTime getArrival() {
        long underlying = __m6(handle);
        return (underlying == 0 ? null : new HTime(new Long(underlying)));
    }

    public HTime getTransferTime() {
        long underlying = __m7(handle);
        return (underlying == 0 ? null : new HTime(new Long(underlying)));
    }
    
    /**
     * Returned as the raw native long; no unit conversion happens here.
     */
    public long getPrice() {
        return __m8(handle);
    }

    public HDate getDate() {
        long underlying = __m10(handle);
        return (underlying == 0 ? null : new HDate(new Long(underlying)));
    }

    public HServiceDays getServiceDays() {
        long underlying = __m11(handle);
        return (underlying == 0 ? null : new HServiceDays(new Long(underlying)));
    }

    /**
     * Dispatches on the section type reported by a plain HConSection: 0 rewraps the handle as
     * HWalk, 1 as HTransfer, 2 as HJourney. Any other type returns the plain HConSection, and a 0
     * pointer returns null.
     */
    public HConSection getSection(int pos) {
        long underlying = __m12(handle, pos);
        HConSection result = null;
    	if (underlying != 0) {
    		result = new HConSection(new Long(underlying));
    		switch (result.getType ()) {
    		case 0: result = new HWalk(new Long(underlying)); break;
    		case 1: result = new HTransfer(new Long(underlying)); break;
    		case 2: result = new HJourney(new Long(underlying)); break;
    		}

    	}
    	return result;
    }

    public int getSectionCount() {
        return __m13(handle);
    }

    public HConnection(Long nativeHandle) {
        handle = nativeHandle;
    }

    public boolean equals(Object ref) {
        if (!(ref instanceof HConnection)) return false;
        HConnection comp = (HConnection) ref;
        return handle.equals(comp.handle);
    }

    public int hashCode() {
        return handle.hashCode();
    }
    
    /**
     * Releases the native object; handle becomes null, so equals, hashCode and every getter fail
     * afterwards.
     */
    public void release() {
        // mark released
        __d(handle);
        handle = null;
    }  
}
