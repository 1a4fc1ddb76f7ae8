/*
 * Holds a fixed label, type and priority for a screen action; the type is one of the constants
 * below or one of their aliases.
 */
package de.talnolor.android.map;

/**
 * A command is an action a screen offers: a menu entry, the default (back)
 * action or a per-row softkey. Commands are told apart by identity; the menu
 * item id is the command's hash code.
 * 
 */
public class Command {

	/** a command of the screen, the default command while none is set */
	public static final int SCREEN = 1;
	/** goes back, always the default command */
	public static final int BACK = 2;
	/** cancels, always the default command */
	public static final int CANCEL = 3;
	/** confirms, shown in no menu */
	public static final int OK = 4;
	/** stops an operation */
	public static final int STOP = 6;
	/** exits, always the default command */
	public static final int EXIT = 7;
	/** selects an item of a list */
	public static final int ITEM = 8;
	/** a menu command, never the default command */
	public static final int ACTION = 9;
	/** a per-row command, shown only on long-press */
	public static final int SOFTKEY = 10;

	/**
	 * Alias names for the type constants above. Check the value each one stands for: for example
	 * TYPE_OTHER is STOP (6) and DEFAULT is SOFTKEY (10), not SCREEN.
	 */
	public static final int TYPE = SCREEN;
	public static final int TYPE_SCREEN = SCREEN;
	public static final int TITLE_TYPE = SCREEN;
	public static final int TYPE_DEFAULT = SCREEN;
	public static final int DEFAULT_TYPE = SCREEN;
	public static final int TYPE_BACK = BACK;
	public static final int TYPE_OK = OK;
	public static final int OK_TYPE = OK;
	public static final int TYPE_POSITIVE = OK;
	public static final int CANCEL_TYPE = CANCEL;
	public static final int TYPE_NEGATIVE = CANCEL;
	public static final int TYPE_ACTION = ACTION;
	public static final int TYPE_OTHER = STOP;
	public static final int DEFAULT = SOFTKEY;

	private final String label;
	private final int type;
	/**
	 * All three fields are final, so a command never changes after construction and can be shared
	 * as a constant.
	 */
	private final int priority;

	/**
	 * The type is stored unchecked; any int is accepted.
	 */
	public Command(String label, int type, int priority) {
		this.label = label;
		this.type = type;
		this.priority = priority;
	}

	public String getLabel() {
		return this.label;
	}

	public int getType() {
		return this.type;
	}

	public int getPriority() {
		return this.priority;
	}
}
