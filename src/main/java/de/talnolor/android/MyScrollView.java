/*
 * A plain ScrollView subclass that adds no behaviour and only passes the context on.
 */
package de.talnolor.android;

import android.content.Context;
import android.widget.ScrollView;

/**
 * The vertical scroll container of a content page.
 */
public class MyScrollView extends ScrollView {

	public MyScrollView(Context context) {
		super(context);
	}
}
