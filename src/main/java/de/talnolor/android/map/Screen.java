package de.talnolor.android.map;

import android.app.Dialog;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.j2me.LocalizedTexts;

import java.util.Vector;

/**
 * Superclass of all GUI elements. A screen is the container for a View object.
 * Each screen contains one root element for displaying contents. If a screen is
 * displayed it occupies the display completely and is the only active segment.
 * Menus and softkeys belong to the screen. The user cannot interact with
 * elements outside of the root element.
 * 
 */
public abstract class Screen {

	/** the listener that handles the commands of this screen */
	private CommandListener listener = null;
	/** vector of all commands that were set for this screen */
	private Vector commands = new Vector();
	/** the default command for this screen */
	private Command defaultCommand = null;

	/** the view that had the focus when the screen was hidden */
	private View contentView = null;

	/** the current configuration for the screen */
	protected Configuration config;

	/**
	 * Creates a new screen instance
	 */
	public Screen() {
		// Runs before any subclass field initializer or view creation.
		BaseMapActivity.prepare();
	}

	/**
	 * Returns the view that should be displayed to the user. There has to be a
	 * view for a screen to display it to the user.
	 * 
	 * 
	 * @return the view to be displayed for this screen.
	 */
	public abstract View getView();

	/**
	 * creates an options menu for the content of this screen to handle screen
	 * specific commands. The handling of menu input will be done via the
	 * onMenuItemSelected function.
	 * 
	 * @param menu
	 *            the menu to populate
	 * @return always true
	 */
	public boolean populateMenu(Menu menu) {
		// The menu is rebuilt from scratch on every call.
		menu.clear();

		Command m;
		SubMenu mn = null;
		int menuItems = 0;
		// Up to 5 commands with priority below 30 go into the main menu, and all others into one
		// extra submenu, in list order. Example: 7 commands of priority 10 give 5 items plus a
		// submenu of 2.
		for (int i = 0; i < this.commands.size(); i++) {
			m = (Command) this.commands.elementAt(i);
			if (m.getType() == Command.SOFTKEY) {
				continue;
			}

			// check whether we have place for 5 items or less and the menu item
			// is not an extra menu item
			if ((menuItems < 5) && (m.getPriority() < 30)) {
				// Item ids are command hash codes, and onMenuItemSelected matches them the same
				// way.
				menu.add(0, m.hashCode(), m.getPriority(), m.getLabel());
				menuItems++;
			} else {
				// add extra menu item
				if (mn == null) {
					// Order 30 puts the submenu after the direct items, which all have priority
					// below 30.
					mn = menu.addSubMenu(0, 0, 30, LocalizedTexts.translate("MENU_EXT"));
					mn.setIcon(android.R.drawable.ic_menu_more);
				}
				mn.add(0, m.hashCode(), m.getPriority(), m.getLabel());
			}
		}

		return true;
	}

	/**
	 * Handles the selection of a menu item.
	 * 
	 * @param item
	 *            the selected menu item
	 * @return true if the item was handled successfully(the item is in the list
	 *         of menu items), false otherwise.
	 */
	public boolean onMenuItemSelected(MenuItem item) {
		Command c;
		for (int i = 0; i < this.commands.size(); i++) {
			c = (Command) this.commands.elementAt(i);
			if (c.getType() == Command.SOFTKEY) {
				continue;
			}
			// The first non-softkey command with a matching hash code wins. Without a listener the
			// loop continues and false is returned.
			if (c.hashCode() == item.getItemId()) {
				if (this.listener != null) {
					this.listener.onCommand(c, this);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * fires the current default command to the listener.
	 * 
	 * @return true on success, false on failure.
	 */
	public boolean fireDefaultCommand() {
		// Without both a default command and a listener, nothing fires.
		if (this.defaultCommand != null && this.listener != null) {
			this.listener.onCommand(this.defaultCommand, this);
			return true;
		}
		return false;
	}

	/**
	 * adds a new command to the screen. Back, cancel and exit commands become
	 * the default command and are not added to the command list.
	 * 
	 * @param cmd
	 *            the command to add
	 */
	public void addCommand(Command cmd) {
		// Back, cancel and exit always replace the default command, even a SCREEN command set
		// earlier.
		if (cmd.getType() == Command.BACK || cmd.getType() == Command.CANCEL || cmd.getType() == Command.EXIT) {
			this.defaultCommand = cmd;
		} else {
			// A SCREEN command becomes the default only while none is set.
			if (cmd.getType() == Command.SCREEN && this.defaultCommand == null) {
				this.defaultCommand = cmd;
			}

			// OK commands are neither listed nor made default here, so they appear in no menu.
			if (cmd.getType() != Command.OK && !this.commands.contains(cmd)) {
				this.commands.addElement(cmd);
			}
		}

	}

	/**
	 * removes the given command from the command list.
	 * 
	 * @param command
	 *            the command you want to remove
	 */
	public void removeCommand(Command command) {
		// Removing the default command does not promote another command.
		if (this.defaultCommand == command) {
			this.defaultCommand = null;
		}
		this.commands.removeElement(command);
	}

	/**
	 * removes all commands from this screen
	 */
	public void clearCommands() {
		this.commands.removeAllElements();
		this.defaultCommand = null;
	}

	/**
	 * set the command listener for this screen. Every command is processed
	 * against the listener.
	 * 
	 * @param listener
	 *            helps to execute commandactions
	 */
	public void setCommandListener(CommandListener listener) {
		this.listener = listener;
	}

	/**
	 * returns the current command listener for this Object.
	 * 
	 * @return the command listener that is currently active.
	 */
	public CommandListener getCommandListener() {
		return this.listener;
	}

	/**
	 * @return the width of the view, or 0 if there is no view
	 */
	public int getWidth() {

		if (getView() != null) {
			return getView().getWidth();
		} else {
			return 0;
		}
	}

	/**
	 * @return the height of the view, or 0 if there is no view
	 */
	public int getHeight() {

		if (getView() != null) {
			return getView().getHeight();
		} else {
			return 0;
		}
	}

	protected void onActivateStart(int duration) {
	}

	protected void onActivateEnd(int duration) {
	}

	protected void onDeactivateStart(int duration) {
	}

	protected void onDeactivateEnd(int duration) {
	}

	protected void onPauseStart(int duration) {
	}

	protected void onPauseEnd(int duration) {
	}

	/**
	 * phase 0: activation, 1: deactivation, 2: pause
	 */
	public final void dispatchPhase(int duration, int phase) {
		// Both hooks of a phase run back to back with the same duration; any other phase value is
		// ignored.
		if (phase == 0) {
			onActivateStart(duration);
			onActivateEnd(duration);
		} else if (phase == 1) {
			onDeactivateStart(duration);
			onDeactivateEnd(duration);
		} else if (phase == 2) {
			onPauseStart(duration);
			onPauseEnd(duration);
		}
	}

	protected void onMotion(MotionEvent event) {
	}

	public final void dispatchMotion(MotionEvent event) {
		onMotion(event);
	}

	public Dialog getDialog() {
		return null;
	}

	public Vector getSoftkeys() {
		// Softkey commands are kept out of both menus and are returned only here, in the order
		// they were added.
		Vector vec = new Vector();

		Command c;
		for (int i = 0; i < this.commands.size(); i++) {
			c = (Command) this.commands.elementAt(i);
			if (c.getType() == Command.SOFTKEY) {
				vec.add(c);
			}
		}
		return vec;
	}

	/**
	 * @param config
	 *            the config to set
	 */
	public void setConfiguration(Configuration config) {
		this.config = config;
	}

	/**
	 * @param contentView
	 *            the contentView to set
	 */
	public void setContentView(View contentView) {
		this.contentView = contentView;
	}

	/**
	 * @return the contentView
	 */
	public View getContentView() {
		return this.contentView;
	}

	/**
	 * Dispatches the Notification to the screen to call onShow() of the Screen.
	 * Should not be implement in children classes.
	 */
	public void show() {
		onShow();
	}

	/**
	 * Dispatches the Notification to hide the screen to call onHide() of the
	 * Screen. Should not be implement in children classes.
	 */
	public void hide() {
		if (getView() != null) {
			// The view is told it lost window focus before onHide runs.
			getView().dispatchWindowFocusChanged(false);
		}
		onHide();
	}

	/**
	 * Notification sent when a GUIItem has been made visible to the user. This
	 * callback is usually used to set the focus to the last editing item or to
	 * refresh content. Normally this method must not be implemented in
	 * subclasses. Only use this method when there is no alternative by any
	 * other method of a screen.
	 * 
	 */
	protected void onShow() {
	}

	/**
	 * Notification sent when a GUIItem becomes invisible for the user.
	 * 
	 */
	protected void onHide() {
	}

}
