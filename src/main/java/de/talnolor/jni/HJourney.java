/*
 * Section subclass that HConnection.getSection builds for type 2, adding stop access by position;
 * it shares the parent's handle field.
 */
package de.talnolor.jni;

public class HJourney extends HConSection {	
    private native int __m1(long me);
    private native long __m2(long me);
    private native long __m3(long me, int index);
    private native long __m4(long me);
    private native int __m5(long me);

    @Override
    public int getType() {
        return __m1(handle);
    }
 
    /**
     * A 0 pointer for the position yields null; otherwise a new HBasicStop wraps it.
     */
    public HBasicStop getStop(int pos) {
 		long underlying = __m3(handle, pos);
 		return (underlying == 0 ? null : new HBasicStop(new Long(underlying)));
    }
    
    public int getStopCount() {
        return __m5(handle);
    }
    
    public HJourney(Long nativeHandle) {
        super(nativeHandle);
    }
}
