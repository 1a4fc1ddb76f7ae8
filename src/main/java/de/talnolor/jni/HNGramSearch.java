/*
 * Static entry points for a native text search over stations: containsNGram and matchesNGram send
 * an HString handle and a limit, while getMatchCount and getStation read results by index. The
 * static methods keep no Java state; each passes 0 as the receiver, and the handle made by the
 * constructor is used only by equals and hashCode.
 */
package de.talnolor.jni;

public class HNGramSearch {
    protected Long handle = null;
    protected boolean ownsHandle = false;

    private native long __cdefault();
    private native void __d(long me);
    private native static boolean __m0(long me, long match, int limit);
    private native static boolean __m1(long me, long match, int limit);
    private native static long __m2(long me);
    private native static long __m3(long me,long index);

    // Public API
    public static boolean containsNGram(HString s, int limit) {
        // A null string is sent as handle 0; the limit goes to native code unchanged.
        return __m0(0,(s == null ? 0L : s.getHandle().longValue()), limit);
    }

    
    public static boolean matchesNGram(HString s, int limit) {
        return __m1(0,(s == null ? 0L : s.getHandle().longValue()), limit);
    }
    
    public static long getMatchCount() {
        return __m2(0);
    }

    /**
     * A 0 pointer yields null; otherwise the station at that index is wrapped in a new HStation.
     */
    public static HStation getStation(long index) {
        long underlying = __m3(0,index);
        return (underlying == 0 ? null : new HStation(new Long(underlying)));
    }
    
    public HNGramSearch() {
        handle = __cdefault();
    }

    public boolean equals(Object ref) {
        if (!(ref instanceof HNGramSearch)) return false;
        HNGramSearch comp = (HNGramSearch) ref;
        return handle.equals(comp.handle);
    }

    public int hashCode() {
        return handle.hashCode();
    }
    
}
