/*
 * Location subclass that HBasicStop.getLocation builds for type 2. Two constructors pass a null
 * Long upward, then store a native handle; the Long one adopts an existing handle.
 */
package de.talnolor.jni;

public class HPoi extends HLocation {
    public HPoi() {
        super((Long) null);
        handle = __c0();

    }

    public HPoi(long d, long o, HString s) {
        super((Long) null);
        handle = __c1(d, o, (s == null ? 0L : s.getHandle().longValue()));
    }

    @Override
    public int getType() {
        return (__m3(handle));
    }

    public HPoi(Long handle) {
        super(handle);
    }

    private native long __c0();

    private native long __c1(long d, long o, long name);

    private native int __m3(long me);

}
