// Stand-in for the obfuscated wheel-picker library b.a.a (not served by any registry): the
// adapter a wheel reads its item count and item views from.
package b.a.a.a;

import android.view.View;
import android.view.ViewGroup;

public interface e {
	int a();

	View a(int index, View convertView, ViewGroup parent);
}
