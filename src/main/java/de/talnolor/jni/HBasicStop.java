/*
 * Wraps a native stop reached by handle and exposes its location, indexed strings and times, and
 * flag tests. Each getter asks native code for a pointer and wraps it in a fresh object, returning
 * null for 0. getLocation also picks the location subclass from the type code the native side
 * reports.
 */
package de.talnolor.jni;

/**
 * Each HBasicStop object is a wrapper for a native 'stop' instance.
 */
public class HBasicStop {
    protected Long handle = null;
    protected boolean ownsHandle = false;

    private native long __c3(long me);
    private native void __d(long me);
    private native long __m6(long me);
    private native long __m7(long me, int type);
    private native long __m8(long me, int type);
    private native boolean __m9(long me, int test);

    // Public API
    public HLocation getLocation() {
        long underlying = __m6(handle);
        HLocation result = null;
    	if (underlying != 0) {
    		result = new HLocation(new Long(underlying));
    		// The type is read through a plain HLocation, then the same handle is wrapped again: 0
    		// gives HStation, 1 gives HAddress, 2 gives HPoi, and any other value keeps the plain
    		// HLocation.
    		switch (result.getType()) {
    		case 0: result = new HStation(new Long(underlying)); break;
    		case 1: result = new HAddress(new Long(underlying)); break;
    		case 2: result = new HPoi((new Long(underlying))); break;
    		}

    	}
        return result;
    }

    public HString getString(int index) {
        long underlying = __m7(handle, index);
        return (underlying == 0 ? null : new HString(new Long(underlying)));
    }


    public HTime getTime(int index) {
        long underlying = __m8(handle, index);
        return (underlying == 0 ? null : new HTime(new Long(underlying)));
    }

    public boolean hasFlag(int flag) {
        return __m9(handle, flag);
    }

    public HBasicStop(Long nativeHandle) {
        handle = nativeHandle;
    }

    public boolean equals(Object ref) {
        if (!(ref instanceof HBasicStop)) return false;
        HBasicStop comp = (HBasicStop) ref;
        return handle.equals(comp.handle);
    }

    public int hashCode() {
        return handle.hashCode();
    }

    /**
     * After release the handle is null, so getters, equals and hashCode throw NullPointerException
     * if called on this wrapper.
     */
    public void release() {
        // mark released
        __d(handle);
        handle = null;
    }
}
