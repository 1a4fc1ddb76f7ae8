// Stand-in for the obfuscated wheel-picker library b.a.a (not served by any registry): items
// min to max (exclusive), each labelled with its number times step.
package b.a.a.a;

import android.content.Context;

public class d extends b_2 {
	private final int min;
	private final int max;
	private final int step;
	private final String format;

	public d(Context context, int min, int max, int step, String format) {
		super(context);
		this.min = min;
		this.max = max;
		this.step = step;
		this.format = format;
	}

	@Override
	public CharSequence a(int index) {
		return String.format(format, (min + index) * step);
	}

	@Override
	public int a() {
		return max - min;
	}
}
