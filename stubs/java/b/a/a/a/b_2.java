// Stand-in for the obfuscated wheel-picker library b.a.a (not served by any registry): an adapter
// whose items are text labels shown in a TextView.
package b.a.a.a;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class b_2 implements e {
	protected Context context;

	protected b_2(Context context) {
		this.context = context;
	}

	/** The label of an item. */
	public abstract CharSequence a(int index);

	@Override
	public View a(int index, View convertView, ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		a(view);
		view.setText(a(index));
		return view;
	}

	/** Sets up an item view. */
	protected void a(TextView view) {
		view.setTextSize(20);
		view.setTextColor(0xff101010);
		view.setGravity(Gravity.CENTER);
		view.setPadding(12, 8, 12, 8);
	}
}
