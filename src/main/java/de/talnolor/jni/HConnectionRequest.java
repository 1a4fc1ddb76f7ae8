/*
 * Configures the native connection request obtained through HTalnolorKernel.getRequest: stations
 * or locations by role, date, time, search range, flags and preferences. Each setter forwards to
 * native code and returns its boolean result. Wrapped objects are passed as raw handles, with 0
 * standing for null. The static helpers pass 0 as the receiver argument, so they do not use any
 * instance's handle.
 */
package de.talnolor.jni;

public class HConnectionRequest {
    protected Long handle = null;
    protected boolean ownsHandle = false;

    private native boolean __m10(long me, int before, int after);
    private native boolean __m11(long me, long arg);
    private native long __m12(long me);
    private native boolean __m13(long me, long arg);
    private native long __m14(long me);
    private native boolean __m15(long me, int flag);
    private native int __m16(long me);
    private native boolean __m17(long me, int pref, int level, boolean active);
    private native boolean __m18(long me, int option, int value, boolean active);
    private native boolean __m19(long me, int value, int limit);
    private native void __m2(long me);
    private native boolean __m20(long me, int min, int mandatory);
    private native boolean __m21(long me, int mode);
    private native int __m22(long me);
    private native boolean __m23(long me, int mode);
    private native int __m24(long me);
    private native boolean __m25(long me, int lines);
    private native int __m26(long me);
    private native boolean __m27(long me, int lines);
    private native int __m28(long me);
    private native static int __m3(long me, int option);
    private native static int __m31(long me);
    private native static int __m32(long me);
    private native boolean __m4(long me, int index, long location);
    private native boolean __m5(long me, int index, long station, int arrival);
    private native boolean __m6(long me, int index,long station, int arrival, int level);
    private native static int __m7(long me, long station);
    private native long __m8(long me, int index);
    private native long __m9(long me, int sizeLimit, int[] indexArray, int attribute);
    
    // Public API
    public void reset() {
        __m2(handle);
    }


    /**
     * Static: the option number goes to native code with a 0 receiver, so no request instance is
     * needed.
     */
    public static int getOptionValue(int option) {
        return __m3(0,option);
    }


    public boolean setLocation(int role, HLocation station) {
        // A null location becomes handle 0; the role is passed unchanged as the native index
        // argument.
        return __m4(handle, role, (station == null ? 0L : station.getNativeHandle().longValue()));
    }

    /**
     * level and flags follow the station handle in that order; a null station is sent as 0.
     */
    public boolean setStation(int role, HStation station, int level, int flags) {
        return __m6(handle, role, (station == null ? 0L : station.getNativeHandle ().longValue ()),level,flags);
    }

    /**
     * Looks up the index for a station without a request instance; a null station is sent as
     * handle 0.
     */
    public static int getStationIndex(HStation station) {
        return __m7(0,(station == null ? 0L : station.getNativeHandle ().longValue ()));

    }

    /**
     * before and after go to native code as given; the returned boolean is the native result.
     */
    public boolean setRange(int before, int after) {
        return __m10(handle, before, after);
    }

    /**
     * The HTime's Long handle is unboxed here; a null time is sent as 0.
     */
    public boolean setTime(HTime time) {
        return __m11(handle, (time == null ? 0L : time.getHandle ().longValue()));
    }

    public boolean setDate(HDate date) {
        return __m13(handle, (date == null ? 0L : date.getNativeHandle ().longValue()));
    }

    public boolean setFlag(int flag) {
        return __m15(handle, flag);
    }

    /**
     * The mandatory boolean is forwarded as the native active argument.
     */
    public boolean setPreference(int type, int level, boolean mandatory) {
        return __m17(handle, type, level, mandatory);
    }
    
    public static int getMaxConnections() {
        return __m31(0);
    }
    
    /**
     * This wraps an existing native handle without allocating one. HTalnolorKernel.getRequest builds
     * it from a non-zero handle.
     */
    public HConnectionRequest(Long nativeHandle) {
        handle = nativeHandle;
    }

    /**
     * Equality is by handle, so two wrappers of the same native request are equal.
     */
    public boolean equals(Object ref) {
        if (!(ref instanceof HConnectionRequest)) return false;
        HConnectionRequest comp = (HConnectionRequest) ref;
        return handle.equals(comp.handle);
    }

    public int hashCode() {
        return handle.hashCode();
    }

}
