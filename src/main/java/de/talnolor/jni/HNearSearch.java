/*
 * Static entry points for a native search of stations near a location: hasStationsNear takes a
 * location handle, getNearCount and getNearStation read results, and reset calls native code. Each
 * static passes 0 as the receiver; the constructor's handle is used only by equals and hashCode.
 */
package de.talnolor.jni;

public class HNearSearch {
    protected Long handle = null;
    protected boolean ownsHandle = false;

    private native long __cdefault();
    private native void __d(long me);
    private native static boolean __m0(long me, long location);
    private native static long __m1(long me);
    private native static long __m2(long me, long index);
    private native static int __m3(long me, long near);
    private native static void __m4(long me);

    // Public API
    public static boolean hasStationsNear(HLocation location) {
        // A null location is sent as handle 0.
        return __m0(0,(location == null ? 0L : location.getNativeHandle().longValue()));
    }
    
    public static long getNearCount() {
        return __m1(0);
    }

    /**
     * 0 yields null; a non-zero pointer is wrapped in a new HStation.
     */
    public static HStation getNearStation(long index) {
        long underlying = __m2(0,index);
        return (underlying == 0 ? null : new HStation(new Long(underlying)));
    }

    public static void reset() {
        __m4(0);
    }
    
    public HNearSearch() {
        handle = __cdefault();
    }

    public boolean equals(Object ref) {
        if (!(ref instanceof HNearSearch)) return false;
        HNearSearch comp = (HNearSearch) ref;
        return handle.equals(comp.handle);
    }

    public int hashCode() {
        return handle.hashCode();
    }
    
    
}
