package de.talnolor.j2me;

import android.os.Handler;
import android.os.Looper;
import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowFilter;

/**
 * Publishes a filter's results on the main thread, as a device does for a filter made there.
 * Robolectric's own shadow filters on the calling thread, so a search thread would change the shown
 * lists while the main thread lays them out; a call from another thread is posted to the main thread.
 */
@Implements(Filter.class)
public class MainThreadFilter extends ShadowFilter {
	@RealObject
	private Filter filter;

	@Implementation
	@Override
	protected void filter(CharSequence constraint, Filter.FilterListener listener) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.filter(constraint, listener);
		} else {
			new Handler(Looper.getMainLooper()).post(() -> filter.filter(constraint, listener));
		}
	}
}
