/*
 * Runs a background task behind a progress dialog that the user can start, cancel or abort. The
 * constructor builds the label layout and posts WaitDialogSetupTask to the UI thread, which
 * creates the ButtonDialog, adds the ok and cancel commands and sets state 0. onCommand drives the
 * states: in 0 it waits for ok or cancel, in 1 the worker thread runs, and in 2 an abort has been
 * requested. A second thread running run joins the worker and, after an abort, dismisses the
 * dialog and leaves it. The progress methods update a stack of step counters and post a
 * StatusUpdater to redraw.
 */
package de.talnolor.j2me;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import de.talnolor.android.ButtonDialog;
import de.talnolor.android.ViewFactory;
import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Navigator;
import de.talnolor.android.map.Screen;
import de.talnolor.android.map.ViewScreen;

/**
 * Dialog, der auf einen Thread wartet und ihn bei bedarf unterbrechen kann.
 * 
 *
 */
public final class WaitDialog extends ViewScreen implements DialogInterface.OnCancelListener,
		DialogInterface.OnClickListener, CommandListener, ExtendedEditor, Runnable {
	
	/**
	 * 0 means waiting for confirmation, 1 means the task is running and 2 means abort was
	 * requested. Both isCancelled and run read this value.
	 */
	int state;
	private Runnable task;
	private Screen returnScreen;
	protected ButtonDialog buttonDialog;
	Command a_ok = new Command(
			LocalizedTexts.translate("CMD_OK"), Command.TYPE_POSITIVE, 1), //$NON-NLS-1$
			a_cancel = new Command(LocalizedTexts.translate("CMD_ABORT"), Command.TYPE_NEGATIVE, 2), //$NON-NLS-1$
			a_abort = new Command(LocalizedTexts.translate("CMD_ABORT"), Command.TYPE_OTHER, 2); //$NON-NLS-1$
	/**
	 * Each entry is an int[2] holding {done, total} for one nesting level, and the last element is
	 * the innermost level.
	 */
	Vector progressStack = new Vector();
	/**
	 * Raw step count; step redraws only on multiples of 256.
	 */
	int counter = 0;
	private boolean showAbort = true;
	LinearLayout layout = null;
	private ProgressBar spinner = null;
	TextView bodyView = null, message = null, detail = null, status = null;
	Toast toast = null;
	String text = ""; //$NON-NLS-1$
	Dialog dialog = null;
	String title = LocalizedTexts.translate("AW_TITLE"); //$NON-NLS-1$
	private View.OnClickListener clickListener;
	private Thread worker;
	String body;
	String messageText;
	/**
	 * Created with five null slots by the setup task. showMessage compares new text against its
	 * last element.
	 */
	Vector messages;
	// Abbuch Button --> Auswahl-Dialog
	int result;

	public WaitDialog(String progressMessage, Runnable runnable, Screen newScreen,
			String buttonText, View.OnClickListener listener, long timeout, String buttonMessage) {
		// The progress message is followed by a blank line and the localized AW_INTVERB text.
		body =  progressMessage  +
			"\n\n" + LocalizedTexts.translate("AW_INTVERB"); //$NON-NLS-1$ //$NON-NLS-2$
		
		task = runnable;
		returnScreen = newScreen;
		clickListener = listener;

		layout = new LinearLayout(BaseMapActivity.activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);

		bodyView = createLabel();
		message = createLabel();

		// Uses the inverse large spinner style when the SDK version is above 3, otherwise the
		// plain large style.
		spinner = ViewFactory
				.createProgressBar(Talnolor.getSdkVersion() > 3 ? android.R.attr.progressBarStyleLargeInverse
						: android.R.attr.progressBarStyleLarge);
		layout.addView(spinner,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		detail = createLabel();

		status = createLabel();

		// Until this UI-thread task runs, buttonDialog, dialog and messages are null and state
		// keeps its default 0.
		BaseMapActivity.activity.runOnUiThread(new WaitDialogSetupTask(this, buttonText, timeout, buttonMessage, this, this));
	}

	public WaitDialog(String progressMessage, Runnable runnable, Screen newScreen) {
		// A null buttonText makes the setup task add only the back button, so the timeout and
		// button message go unused.
		this(progressMessage, runnable, newScreen, null, null, -1, null);
	}
	
	private void refresh() {
		BaseMapActivity.activity.runOnUiThread(new StatusUpdater(this));
	}
	
	@Override
	public void onShow() {
		super.onShow();
		refresh();
		// The setup task must have run before this, because buttonDialog is created there.
		buttonDialog.show();
		
		// Automatisch starten, wenn nicht nachgefragt werden soll
		if (!WaitDialog.isAskEnabled()) {
			// With asking disabled, the task starts at once as if ok had been chosen.
			onCommand(a_ok, WaitDialog.this);
		}
	}

	@Override
	public void onActivateStart(int keyCode) {
		int kc = mapKeyCode(keyCode);
		// Taste 8 bestaetigt den Dialog
		if (kc == 8)
			onCommand(a_ok, this);
	}

	@Override
	public void onCommand(Command c, Screen f1) {
		if (state == 0) {
			if (c == a_ok) {
				// Moving to state 1 before the threads start makes a repeated ok do nothing. The
				// ok and cancel commands are then swapped for abort, unless showAbort is off.
				state = 1;
				removeCommand(a_ok);
				removeCommand(a_cancel);
				if (showAbort)
					addCommand(a_abort);
				refresh();

				// The worker runs the task, and the second thread runs this object's run, which
				// waits for the worker.
				worker = new Thread(task);
				worker.start();
				new Thread(this).start();
			} else if (c == a_cancel) {
				// Cancelling before the start only returns to returnScreen; the task never runs.
				Navigator.getInstance(Talnolor.instance).setCurrent(this.returnScreen);
			}
		} else if (state == 1) {
			if (c == a_abort) {
				// Abort only sets state 2 and calls InternetControl.kill; the worker is not
				// interrupted. The actual teardown happens in run once the task returns.
				state = 2;
				refresh();
				InternetControl.kill();
			}
		}
	}

	@Override
	public void beginSteps(int i) {
		// A count of 0 pushes {1,1}, a level that already reads as complete. Any other count i
		// pushes {0,i}, so beginSteps(4) adds {0,4}.
		if (i == 0) {
			progressStack.addElement(new int[] { 1, 1 });
		} else {
			progressStack.addElement(new int[] { 0, i });
		}
		refresh();
	}

	/**
	 * Sets only the done count of the innermost level; the total stays as given to beginSteps.
	 */
	@Override
	public void setProgress(int i) {
		((int[]) progressStack.lastElement())[0] = i;
		refresh();
	}

	@Override
	public void endSteps() {
		// Pops the innermost level and counts it as one finished step of the enclosing level, so
		// {2,5} becomes {3,5}. Each call must match an earlier beginSteps beyond the base level
		// pushed by the setup task. Otherwise the stack empties and lastElement throws.
		progressStack.removeElement(progressStack.lastElement());
		((int[]) progressStack.lastElement())[0]++;
		refresh();
	}

	@Override
	public void step() {
		counter++;
		if (counter % 256 == 0)
			refresh(); // only do this every single 256's step
	}

	@Override
	public void advance(int i) {
		// Unlike step, this redraws on every call.
		counter += i;
		refresh();
	}

	@Override
	public void setText(String messageText) {
		this.messageText = messageText;
		refresh();
	}

	/**
	 * Zeigt einen schnellen Meldungstext an. *
	 * 
	 * @param text
	 *            der Text der Nachricht
	 */
	@Override
	public void showMessage(String text) {
		// Gleichen Text nicht erneut anzeigen
		if (messages.size() > 0 && !text.equals(messages.lastElement()))
			BaseMapActivity.activity.runOnUiThread(new ToastShower(this, text));
	}

	@Override
	public boolean isCancelled() {
		// True only after an abort, that is, in state 2.
		return state == 2;
	}

	@Override
	public void run() {
		// Runs on the second thread started in onCommand, and join blocks until the task returns.
		// If this waiting thread is interrupted, that counts as an abort.
		try {
			worker.join();
		} catch (InterruptedException e) {
			state = 2;
			InternetControl.kill();
		}
		// If the task finished normally, the state is still 1 and nothing is torn down here.
		if (state == 2) {
			InternetControl.prepare();
			if (dialog.isShowing())
				dialog.dismiss();
			// Result -2 comes only from ConfirmClickListener. With a listener set, that button
			// passes control to the listener. Any other abort (back button, dialog cancel, menu
			// abort with result 0) returns to returnScreen.
			if (clickListener != null && result == -2) {
				clickListener.onClick(null);
			} else
				Navigator.getInstance(Talnolor.instance).setCurrent(
					returnScreen);
		}
	}

	/**
	 * Prueft, ob vor dem Start nachgefragt werden soll.
	 * 
	 * @return true wenn der Dialog ganz normal beantwortet werden soll,
	 *         false wenn er automatisch bestaetigt wird.
	 */
	public static boolean isAskEnabled() {
		// A missing value counts as disabled, and only a stored value other than "0" enables
		// asking.
		String n = KeyValueStore.getInstance("ask").getString("ask"); //$NON-NLS-1$ //$NON-NLS-2$
		return n != null && !n.equals("0"); //$NON-NLS-1$
	}

	/**
	 * Speichert eine boolean Einstellung fuer den Dialog.
	 * 
	 * @param v
	 *            true, wenn nachgefragt werden soll
	 */
	public static void setAskEnabled(boolean v) {
		KeyValueStore.getInstance("ask").putString("ask", v ? "1" : "0"); //$NON-NLS-1$
	}

	@Override
	public View getView() {
		return null;
	}

	@Override
	public Dialog getDialog() {
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int buttonId) {
		// Any button id aborts, but onCommand acts on abort only in state 1.
		onCommand(a_abort, this);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling likewise aborts and is ignored outside state 1.
		onCommand(a_abort, this);
	}
	
	/**
	 * Each label is appended to layout in call order, so the constructor fixes the vertical order:
	 * body, message, spinner, detail, status.
	 */
	private TextView createLabel(){
		TextView v = ViewFactory.createTextView(null, null, true);
	    v.setTextColor(0xffffffff);
	    layout.addView(v);
	    return v;
	}

}
