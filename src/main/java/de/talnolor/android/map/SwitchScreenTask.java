/*
 * Runs on the UI thread to replace the navigator's current screen with its next one. It hides the
 * keyboard and menu, shows the progress indicator, saves focus and hides the old screen. It then
 * shows the new screen as a dialog or as the activity content and restores focus. Current is set
 * to next only at the end, so a switch to an unchanged screen does nothing.
 */
package de.talnolor.android.map;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.talnolor.android.app.BaseMapActivity;

class SwitchScreenTask implements Runnable {
	final ShowTask showTask;

	SwitchScreenTask(ShowTask showTask) {
		this.showTask = showTask;
	}

	public void run() {
		if (this.showTask.task.navigator.next != this.showTask.task.navigator.current) {
			if (this.showTask.task.navigator.current != null && this.showTask.task.navigator.current.getView() != null) {
				InputMethodManager imm = (InputMethodManager) BaseMapActivity.activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(this.showTask.task.navigator.current.getView().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}

			BaseMapActivity.activity.closeOptionsMenu();

			// show the progress bar while the screens are switched
			BaseMapActivity.activity.setProgressBarIndeterminateVisibility(true);

			// save focused view, if one
			if (this.showTask.task.navigator.current != null && this.showTask.task.navigator.current.getView() != null) {
				// The focused view is kept on the old screen so that showing that screen later can
				// return focus to the same field.
				View focused = this.showTask.task.navigator.current.getView().findFocus();
				this.showTask.task.navigator.current.setContentView(focused);
			}

			// Captures next before the hide callback runs. If that callback changes the
			// navigator's next screen, the switch stops with a RuntimeException.
			Screen previous = this.showTask.task.navigator.next;
			if (this.showTask.task.navigator.current != null) {
				this.showTask.task.navigator.current.hide();
			}
			if (previous != this.showTask.task.navigator.next) {
				throw new RuntimeException("setCurrent in hideNotify");
			}

			if (this.showTask.task.navigator.current != null && this.showTask.task.navigator.current.getDialog() != null) {
				this.showTask.task.navigator.current.getDialog().dismiss();
			}
			// With a null next screen, the old screen is only hidden and current becomes null.
			if (this.showTask.task.navigator.next != null) {

				previous = this.showTask.task.navigator.next;

				// onShow runs only while the activity is resumed, but the dialog or view below is
				// installed either way.
				if (BaseMapActivity.resumed) {
					this.showTask.task.navigator.next.show();
				}
				if (previous != this.showTask.task.navigator.next) {
					throw new RuntimeException("setCurrent in showNotify");
				}

				if (this.showTask.task.navigator.next.getDialog() != null) {
					this.showTask.task.navigator.next.getDialog().show();

					// The pending task starts only once the new screen is shown, on its own thread
					// so the UI thread is not blocked.
					if (BaseMapActivity.resumed && this.showTask.task.navigator.pendingTask != null) {
						(new Thread(this.showTask.task.navigator.pendingTask)).start();
						this.showTask.task.navigator.pendingTask = null;
					}

					// now we can remove the progress bar again.
					BaseMapActivity.activity.setProgressBarIndeterminateVisibility(false);

				} else if (this.showTask.task.navigator.next.getView() != null) {
					BaseMapActivity.activity.setContentView(this.showTask.task.navigator.next.getView());

					if (BaseMapActivity.resumed && this.showTask.task.navigator.pendingTask != null) {
						(new Thread(this.showTask.task.navigator.pendingTask)).start();
						this.showTask.task.navigator.pendingTask = null;
					}

					// restore focused view, if saved
					View focused = this.showTask.task.navigator.next.getContentView();
					// Focus is reset on the root view before moving to the saved view, so the
					// saved view takes focus again.
					if (focused != null) {
						// reset the focus of the main view first
						this.showTask.task.navigator.next.getView().clearFocus();
						this.showTask.task.navigator.next.getView().requestFocus();

						// this is now the old screen's focused view
						focused.clearFocus();
						focused.requestFocus();
					} else {
						this.showTask.task.navigator.next.getView().clearFocus();
						this.showTask.task.navigator.next.getView().requestFocus();

						// fall back to default, if provided
						if (this.showTask.task.navigator.next instanceof ViewScreen) {
							ViewScreen viewscreen = (ViewScreen) this.showTask.task.navigator.next;
							this.showTask.task.navigator.next.getView().requestFocus();
							if (viewscreen.getDefaultFocus() != null) {
								viewscreen.getDefaultFocus().requestFocus();
							}
						}
					}

					// now we can remove the progress bar again.
					BaseMapActivity.activity.setProgressBarIndeterminateVisibility(false);
				}
			}
			this.showTask.task.navigator.current = this.showTask.task.navigator.next;
		}
	}
}
