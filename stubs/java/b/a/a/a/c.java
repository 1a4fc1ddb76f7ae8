// Stand-in for the obfuscated wheel-picker library b.a.a (not served by any registry): numbers
// from min to max as items, formatted with a format string.
package b.a.a.a;

import android.content.Context;

public class c extends b_2 {
	private final int min;
	private final int max;
	private final String format;

	public c(Context context, int min, int max, String format) {
		super(context);
		this.min = min;
		this.max = max;
		this.format = format;
	}

	@Override
	public CharSequence a(int index) {
		return String.format(format, min + index);
	}

	@Override
	public int a() {
		return max - min + 1;
	}
}
