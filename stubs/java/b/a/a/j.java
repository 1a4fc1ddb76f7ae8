// Stand-in for the obfuscated wheel-picker library b.a.a (not served by any registry): a wheel
// that shows its current item. Dragging or tapping the upper/lower half moves it; with
// wrap-around the ends join. Listeners hear of changes made by the user; b(int) sets the item
// quietly.
package b.a.a;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class j extends FrameLayout {
	private b.a.a.a.e adapter;
	private boolean cyclic;
	private int current;
	private final List<b_2> listeners = new ArrayList<b_2>();
	private float lastY;
	private boolean moved;

	public j(Context context) {
		super(context);
	}

	public void a(boolean cyclic) {
		this.cyclic = cyclic;
	}

	public void a(b.a.a.a.e adapter) {
		this.adapter = adapter;
		current = 0;
		show();
	}

	public void a(b_2 listener) {
		listeners.add(listener);
	}

	public int d() {
		return current;
	}

	public void b(int index) {
		current = normalize(index);
		show();
	}

	private int normalize(int index) {
		int n = adapter == null ? 0 : adapter.a();
		if (n == 0) {
			return 0;
		}
		return cyclic ? ((index % n) + n) % n : Math.max(0, Math.min(n - 1, index));
	}

	private void show() {
		if (adapter == null) {
			return;
		}
		View old = getChildCount() > 0 ? getChildAt(0) : null;
		View item = adapter.a(current, old, this);
		if (item != old) {
			removeAllViews();
			addView(item);
		}
	}

	private void scroll(int by) {
		int old = current;
		b(current + by);
		if (old != current) {
			for (b_2 l : listeners) {
				l.a(this, old, current);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int step = Math.max(1, getHeight() / 2);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int n = (int) ((lastY - event.getY()) / step);
			if (n != 0) {
				moved = true;
				lastY -= n * step;
				scroll(n);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				scroll(event.getY() < getHeight() / 2 ? -1 : 1);
			}
			break;
		}
		return true;
	}
}
