/*
 * Static facade over the native kernel: logging, profile flags, configuration loading, options,
 * offline mode and status checks, plus access to the request and result objects. Every static
 * passes 0 as the receiver argument, so no kernel instance is needed; only equals and hashCode use
 * the handle made by the constructor. getRequest and getResult wrap non-zero pointers in new
 * HConnectionRequest and HConnectionResult objects and return null for 0.
 */
package de.talnolor.jni;

public class HTalnolorKernel {
    protected Long handle = null;
    protected boolean ownsHandle = false;

    private static native long __m0(long me, int property);
    private static native void __m1(long me, int level);
    private static native boolean __m10(long me);
    private static native boolean __m11(long me, boolean offline);
    private static native boolean __m12(long me);
    private static native int __m13(long me);
    private static native int __m14(long me);
    private static native int __m15(long me);
    private static native void __m16(long me, int size);
    private static native void __m17(long me, int timeout);
    private static native boolean __m18(long me);
    private static native int __m19(long me);
    private static native void __m2(long me, int flags);
    private static native int __m3(long me);
    private static native int __m4(long me);
    private static native boolean __m5(long me, String path);
    private static native boolean __m6(long me, int key, boolean value);
    private static native boolean __m7(long me);
    private static native long __m8(long me);
    private static native long __m9(long me);
    private native long __cdefault();
    private native void __d(long me);
    
    // Public API
    public static void setLogLevel(int level) {
        __m1(0,level);
    }
    
    public static void setProfile(int flags) {
        __m2(0,flags);
    }
    
    /**
     * The path goes to native code as a Java String; the boolean reports the native outcome.
     */
    public static boolean loadConfig(String path) {
        return __m5(0,path);
    }

    public static boolean setOption(int key, boolean on) {
        return __m6(0, key, on);
    }

    /**
     * Each call wraps the native pointer anew, so two calls that see the same pointer give
     * distinct but equal wrappers.
     */
    public static HConnectionRequest getRequest() {
        long underlying = __m8(0);
        return (underlying == 0 ? null : new HConnectionRequest(new Long(underlying)));
    }

    public static HConnectionResult getResult() {
        long underlying = __m9(0);
        return (underlying == 0 ? null : new HConnectionResult(new Long(underlying)));
    }

    /**
     * Returns the native busy state; no Java-side locking goes with it.
     */
    public static boolean isBusy() {
        return __m10(0);
    }
    
    /**
     * The returned boolean is the native result of switching modes.
     */
    public static boolean setOffline(boolean offline) {
        return __m11(0,offline);
    }

    public static boolean isReady() {
        return __m12(0);
    }

    public static int getVersion() {
        return __m19(0);
    }
    
    public HTalnolorKernel() {
        handle = __cdefault();
    }

    public boolean equals(Object ref) {
        if (!(ref instanceof HTalnolorKernel)) return false;
        HTalnolorKernel comp = (HTalnolorKernel) ref;
        return handle.equals(comp.handle);
    }

    public int hashCode() {
        return handle.hashCode();
    }

}
