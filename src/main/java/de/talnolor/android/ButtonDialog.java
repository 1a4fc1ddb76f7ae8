/*
 * Assembles an Android Dialog from an optional content view stacked over a horizontal bar of
 * equally wide buttons, and can arm one button with a countdown. Buttons go into the bar as they
 * are added. create wraps content and bar in a vertical layout and registers this object as
 * dismiss listener. show builds the dialog on first use and starts a Timer when a countdown button
 * exists, and onDismiss stops it.
 */
package de.talnolor.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Timer;

/**
 * Builds a dialog of a content view above a row of buttons. One button may count down: from
 * show() on its label shows the seconds left, and when the time is up the message (if any) is
 * shown as a toast and the button clicks itself.
 */
public class ButtonDialog implements DialogInterface.OnDismissListener {

	/**
	 * Package-visible countdown state, written by addButton for a button with a positive timeout
	 * and null otherwise; the CountdownTask is handed this object.
	 */
	Timer timer = null;
	String message = null;
	View.OnClickListener clickListener = null;
	Button button = null;
	String label = null;

	private final Context context;
	private final LinearLayout buttonBar;
	private View content = null;
	private Dialog dialog = null;
	private long timeout = -1;

	public ButtonDialog(Context context) {
		this.context = context;
		buttonBar = new LinearLayout(context);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
	}

	public void addButton(String text, View.OnClickListener listener) {
		addButton(text, listener, -1, null);
	}

	/**
	 * A timeout above 0 (milliseconds) makes this the countdown button.
	 */
	public void addButton(String text, View.OnClickListener listener, long timeout, String message) {
		Button b = new Button(context);
		b.setText(text);
		b.setOnClickListener(listener);
		// Width 0 with weight 1 splits the bar evenly, so three buttons each take a third.
		buttonBar.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		// With several timed buttons the last one added wins, since each overwrites these fields.
		if (timeout > 0) {
			this.button = b;
			this.label = text;
			this.clickListener = listener;
			this.timeout = timeout;
			this.message = message;
		}
	}

	public void setContent(View view) {
		content = view;
	}

	public Dialog create() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (content != null) {
			layout.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		layout.addView(buttonBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog = new Dialog(context);
		dialog.setContentView(layout);
		dialog.setOnDismissListener(this);
		return dialog;
	}

	public void show() {
		if (dialog == null) {
			create();
		}
		dialog.show();
		if (button != null) {
			// A repeated show cancels the running timer first, so two countdowns never tick at
			// once.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			// The first tick runs at once and then every 1000 ms. The deadline is fixed here, so a
			// 5000 ms timeout ends five seconds after this show, and every later show restarts it
			// at full length.
			timer.schedule(new CountdownTask(this, System.currentTimeMillis() + timeout), 0, 1000);
		}
	}

	@Override
	public void onDismiss(DialogInterface d) {
		// A dismissed dialog counts no further.
		if (timer != null) {
			timer.cancel();
		}
	}
}
