/*
 * Station subclass of HLocation that HBasicStop.getLocation builds for type 0; it adds an id and a
 * name. The building constructors pass a null Long upward and then store a handle made by native
 * code; the Long constructor adopts one.
 */
package de.talnolor.jni;

public class HStation extends HLocation {
    public HStation() {
        super((Long) null);
        handle = __c0();
    }

    public HStation(long i, long o, long p, HString s) {
        super((Long) null);
        handle = __c3(i, o, p, (s == null ? 0L : s.getHandle().longValue()));
    }

    @Override
    public int getType() {
        return (__m4(handle));
    }

    public long getId() {
        return (__m6(handle));
    }

    /**
     * The name comes back as a new HString, or null for a 0 pointer.
     */
    public HString getName() {
        long underlying = __m8(handle);
        return (underlying == 0 ? null : new HString(new Long(underlying)));
    }

    public HStation(Long handle) {
        super(handle);
    }


    private native long __c0();

    private native long __c1(long id);

    private native long __c2(long x, long y);

    private native long __c3(long i, long o, long p, long name);

    private native int __m4(long me);

    private native boolean __m5(long me, long other);

    private native long __m6(long me);

    private native long __m7(long me);

    private native long __m8(long me);

}
