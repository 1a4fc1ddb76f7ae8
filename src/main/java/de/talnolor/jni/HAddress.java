/*
 * Address flavour of HLocation. Two constructors pass a null Long upward, then store a handle made
 * by native code; the Long constructor adopts an existing one, as HBasicStop.getLocation does.
 */
package de.talnolor.jni;

public class HAddress extends HLocation {
    public HAddress() {
        super((Long) null);
        handle = __c0();

    }

    public HAddress(long c, long s, HString p) {
        super((Long) null);
        handle = __c1(c, s, (p == null ? 0L : p.getHandle()));
    }

    @Override
    public int getType() {
        return (__m3(handle));
    }

    public HAddress(Long handle) {
        super(handle);
    }

    private native long __c0();

    private native long __c1(long c, long s, long p);

    private native int __m3(long me);

}
