/*
 * Base wrapper for one section of a native connection, reached by handle. HConnection.getSection
 * first builds a plain HConSection to read getType, then rewraps the same handle as HWalk,
 * HTransfer or HJourney. HJourney overrides getType with its own native call.
 */
package de.talnolor.jni;

public class HConSection {
    protected Long handle = null;
    protected boolean ownsHandle = false;

    private native void __d(long me);
    private native int __m4(long me);
    private native long __m5(long me, int index, int type);
    private native int __m6(long me, int type);
    private native long __m7(long me);
    private native long __m8(long me);
    private native long __m9(long me);

    // Public API
    public int getType() {
        return __m4(handle);
    }

    /**
     * Both index and group go to native code unchanged; a 0 result means no attribute and yields
     * null.
     */
    public HJourneyAttribute getAttribute(int index, int group) {
        long underlying = __m5(handle, index, group);
        return (underlying == 0 ? null : new HJourneyAttribute(new Long(underlying)));
    }

    public int getIntAttribute(int type) {
        return __m6(handle, type);
    }

    /**
     * Every call builds a new HBasicStop around the returned pointer; wrappers of one stop still
     * compare equal through their handles.
     */
    public HBasicStop getDepartureStop() {
        long underlying = __m7(handle);
        return (underlying == 0 ? null : new HBasicStop(new Long(underlying)));
    }
    
    public HBasicStop getArrivalStop() {
        long underlying = __m8(handle);
        return (underlying == 0 ? null : new HBasicStop(new Long(underlying)));
    }

    public HTime getTime() {
        long underlying = __m9(handle);
        return (underlying == 0 ? null : new HTime(new Long(underlying)));
    }
    
    public HConSection(Long nativeHandle) {
        handle = nativeHandle;
    }

    public boolean equals(Object ref) {
        if (!(ref instanceof HConSection)) return false;
        HConSection comp = (HConSection) ref;
        return handle.equals(comp.handle);
    }

    public int hashCode() {
        return handle.hashCode();
    }
    
    /**
     * After release the handle is null, so no other method may be called on this wrapper.
     */
    public void release() {
        // mark released
        __d(handle);
        handle = null;
    }  

}
