/*
 * Base screen for list-like pages. It builds a vertical root made of header rows, a scrolling body
 * and a bottom area, and keeps an array of selectable rows whose view ids double as their indexes.
 * Clicks, focus changes and long presses on those rows become commands for the registered
 * listener. Layout changes are pushed to the UI thread and waited for, and while the page is shown
 * a timer polls the refreshable rows every 800 ms. The page also records the commands it added
 * itself, so they can be swapped or cleared as one set.
 */
package de.talnolor.j2me;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import de.talnolor.android.MyScrollView;
import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.ViewScreen;
import de.talnolor.android.railteam.R;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

public class ContentPage extends ViewScreen implements View.OnClickListener,
		View.OnFocusChangeListener, View.OnKeyListener, View.OnLongClickListener {

	/**
	 * Last measured size of the root layout, written on every hide and shared by all pages.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	/**
	 * Blank command sent to the listener on focus changes, so it can react to a new selection
	 * without a real action.
	 */
	protected static final Command emptyCommand = new Command("", Command.SCREEN, 2);

	protected static final Command okCommand = new Command(
			LocalizedTexts.translate("CMD_OK"), Command.OK, 0);

	protected static final Command backCommand = new Command(
			LocalizedTexts.translate("CMD_BACK"), Command.BACK, 1);

	protected LinearLayout rootLayout = null;
	LinearLayout rowsLayout = null;
	MyScrollView scrollView = null;
	public final Command titleCommand = new Command(
			LocalizedTexts.translate("REQ_TITLE"), Command.SCREEN, 30);
	protected final Command quitCommand = new Command(
			LocalizedTexts.translate("CMD_QUIT"), Command.SCREEN, 60);
	protected final Command quitSoftCommand = new Command(
			LocalizedTexts.translate("CMD_QUIT"), Command.EXIT, 30);
	protected boolean scrollable = true;
	protected boolean focusable = true;
	protected boolean busy = false;
	protected boolean modal = false;
	protected int pageType = 0;

	SelectableTextRow headerItems[] = null;
	SelectableTextRow tabs[] = null;
	private SelectableTextRow pendingItems[] = null;
	private SelectableTextRow currentItem = null;
	private LinearLayout currentLayout = null;
	LinearLayout layouts[] = null;
	LinearLayout headerLayout;
	private LinearLayout bottomLayout;
	private int selectedIndex = -1;
	/**
	 * Replaced on each restart because a cancelled java.util.Timer cannot schedule tasks again.
	 */
	private Timer timer = new Timer();
	/**
	 * Rows polled by the refresh timer; while this is empty no timer task is scheduled.
	 */
	Vector refreshables = new Vector();
	private boolean refreshing = false;
	MainMenu dispatcher = new MainMenu();
	/**
	 * Commands added through this page, kept without duplicates, so clearCommands removes only
	 * these.
	 */
	private Vector ownCommands = new Vector();

	public ContentPage() {
		super();
		dispatcher.addCommands(this);
		headerLayout = new LinearLayout(BaseMapActivity.activity);
		headerLayout.setOrientation(LinearLayout.VERTICAL);
		headerLayout.setVisibility(View.GONE);
		LayoutInflater inflater = BaseMapActivity.activity.getLayoutInflater();
		rowsLayout = (LinearLayout) inflater.inflate(R.layout.content_view,
				null);
		scrollView = new MyScrollView(BaseMapActivity.activity);

		bottomLayout = new LinearLayout(BaseMapActivity.activity);
		bottomLayout.setOrientation(LinearLayout.VERTICAL);
		bottomLayout.setVisibility(View.GONE);

		rootLayout = new LinearLayout(BaseMapActivity.activity);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		rootLayout.setBackgroundColor(BaseMapActivity.activity.getResources()
				.getColor(R.color.BACKGROUND));
		rootLayout.addView(headerLayout, 0, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Zero height with weight 1 makes the scroll area take whatever space the header and
		// bottom areas leave.
		rootLayout.addView(scrollView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		rootLayout
				.addView(
						bottomLayout,
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));

	}

	/**
	 * Each listener is wrapped in a ContentCommandListener bound to this page before the
	 * superclass stores it.
	 */
	@Override
	public void setCommandListener(CommandListener listener) {
		super.setCommandListener(new ContentCommandListener(this, listener));
	}

	/**
	 * Synchronized like the command methods, so the swap cannot interleave with them; returns
	 * whatever the superclass held before.
	 */
	public synchronized CommandListener exchangeCallback(CommandListener p) {
		CommandListener old = getCommandListener();
		setCommandListener(p);
		return old;
	}

	protected void setSingleItem(SelectableTextRow item) {
		SelectableTextRow items[] = new SelectableTextRow[1];
		items[0] = item;
		setHeaderItems(items);
	}

	/**
	 * Blocks until SectionRefresher has run on the UI thread, so the header is rebuilt when this
	 * returns.
	 */
	protected void setHeaderItems(SelectableTextRow items[]) {
		this.headerItems = items;
		BaseMapActivity.runOnUiThreadAndWait(new SectionRefresher(this));
	}

	protected void setTabs(SelectableTextRow items[]) {
		setTabsAt(items, selectedIndex);
	}

	/**
	 * The tab rows are rebuilt on the UI thread first, then one is selected. An index of -1 (no
	 * prior selection) becomes 0, so a fresh tab set starts on its first row.
	 */
	protected void setTabsAt(SelectableTextRow items[], int index) {
		tabs = items;
		BaseMapActivity.runOnUiThreadAndWait(new LayoutUpdater(this));
		if (index == -1)
			index = 0;
		selectIndex(index);

	}

	/**
	 * A group of "default" is renamed to "TA_EMPTY" first. The tab selection is cleared to -1, so
	 * getSelectedItem returns null while a single item is shown.
	 */
	protected void showItem(SelectableTextRow item) {

		currentItem = item;
		if (currentItem.getGroup().equals("default"))
			currentItem.setGroup("TA_EMPTY");
		selectIndex(-1);
		currentLayout = currentItem.createLayout(0);
		refreshLayouts();
		
	}

	/**
	 * Chooses what to display: the layouts array when it has entries, otherwise the single current
	 * layout, otherwise null. The swap runs on the UI thread and is waited for.
	 */
	private void refreshLayouts() {
		LinearLayout myLayouts[] = null;
		if (layouts != null && layouts.length > 0)
			myLayouts = layouts;
		else if (currentLayout != null) {
			myLayouts = new LinearLayout[1];
			myLayouts[0] = currentLayout;
		}
		BaseMapActivity.runOnUiThreadAndWait(new LayoutSwapRunnable(this,
				myLayouts));
	}

	/** Shows the rebuilt layouts (called by LayoutUpdater). */
	void configure() {
		refreshLayouts();
	}

	/** Restarts the refresh timer for the rebuilt rows (called by LayoutUpdater). */
	void updateState() {
		restartTimer();
	}

	@Override
	public void invalidateView() {
		super.invalidateView();
	}

	/**
	 * Any index is stored, even one out of range. Focus is requested only for a valid tab that has
	 * a main layout, and that request is posted without waiting.
	 */
	protected void selectIndex(int index) {
		selectedIndex = index;
		if ((tabs != null) && index >= 0 && index < tabs.length) {
			if (tabs[index].getMainLayout() != null)
				BaseMapActivity.activity.runOnUiThread(new FocusTask(tabs[index].getMainLayout()));
		}
	}

	protected int getSelectedIndex() {
		return selectedIndex;
	}

	protected void selectItem(SelectableTextRow item) {
		for (int i = 0; tabs != null && i < tabs.length; i++) {
			if (item == tabs[i]) {
				selectIndex(i);
				break;
			}
		}
	}

	protected SelectableTextRow getSelectedItem() {
		SelectableTextRow item = null;
		if ((tabs != null) && selectedIndex >= 0 && tabs.length > selectedIndex)
			item = tabs[selectedIndex];
		return item;
	}

	/**
	 * Unlike getSelectedItem, this does not check tabs for null, so tabs must be set before
	 * calling.
	 */
	protected SelectableTextRow getItemAt(int index) {
		SelectableTextRow item = null;
		if (index >= 0 && index < tabs.length)
			item = tabs[index];
		return item;
	}

	protected SelectableTextRow[] getItems() {
		return tabs;
	}

	/**
	 * Returns -1, not 0, when there are no tabs; with three tabs it returns 3.
	 */
	protected int getItemCount() {
		return (tabs == null || tabs.length <= 0) ? -1 : tabs.length;
	}

	@Override
	public View getView() {
		return rootLayout;
	}

	/**
	 * Each row view's id is its tab index, so gaining focus selects that tab and lights its
	 * alternate icons. Losing focus turns off the icons of the row that is still selected.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			selectIndex(v.getId());
			if(getSelectedItem()!=null)
				getSelectedItem().setAltIconsActive(hasFocus);
			CommandListener listener = getCommandListener();
			if (listener != null)
				listener.onCommand(emptyCommand, this);
		}
		else
		{if(getSelectedItem()!=null)
			getSelectedItem().setAltIconsActive(hasFocus);}

	}

	/**
	 * The clicked view's id must be a valid tab index, because the selected row is used without a
	 * null check. The row's touch-target command is sent if it has one, otherwise okCommand.
	 */
	public void onClick(View v) {
		// when in tab model \u2192 select tab
		selectIndex(v.getId());
		getSelectedItem().onEnabledChanged(false);
		CommandListener l = getCommandListener();
		if (l != null) {
			v.setPressed(false);
			Command c = getSelectedItem().takeTouchTarget(true);
			l.onCommand(c == null ? okCommand : c, this);
		}
	}

	/**
	 * Returning false leaves every key to the default handling.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;

	}

	@Override
	protected void onShow() {
		super.onShow();
		restartTimer();

	}

	/**
	 * Stops refresh polling while hidden and records the root size into the shared static fields.
	 */
	@Override
	protected void onHide() {
		super.onHide();
		timer.cancel();
		screenWidth = rootLayout.getWidth();
		screenHeight = rootLayout.getHeight();
	}

	/**
	 * The old timer is always cancelled. A new task, started at once and repeated every 800 ms, is
	 * scheduled only when refreshables holds rows.
	 */
	private void restartTimer() {
		timer.cancel();
		timer = new Timer();

		if (refreshables.size() > 0) {
			TimerCallbackTask task = new TimerCallbackTask(
					new ScrollVisibilityListener(this));
			timer.schedule(task, 0, 800);
		}
	}

	/**
	 * Detaches all refreshable rows before the superclass applies the new configuration.
	 */
	@Override
	public void setConfiguration(Configuration configuration) {
		for (int i = 0; i < refreshables.size(); i++) {
			SelectableTextRow row = (SelectableTextRow) refreshables
					.elementAt(i);
			row.onDetached();
		}
		super.setConfiguration(configuration);
	}

	public boolean canScroll() {
		return false;
	}

	public void onShown(boolean firstTime) {

	}

	@Override
	public View getDefaultFocus() {
		return rowsLayout;
	}

	/**
	 * A long press selects the pressed row and lists the current soft-key commands in a dialog.
	 * ChoiceClickListener gets the same vector, so a chosen position maps back to its command.
	 * Returns true only when at least one command was listed.
	 */
	public boolean onLongClick(View view) {
		boolean consumed = false;
		// when in tab model \u2192 select tab
		selectIndex(view.getId());

		Vector vecCmds = getSoftkeys();

		if (vecCmds.size() >= 1) {
			
				String items[] = new String[vecCmds.size()];
				for (int i = 0; i < vecCmds.size(); i++) {
					items[i] = ((Command) vecCmds.elementAt(i)).getLabel();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						BaseMapActivity.activity);

				builder
						.setCancelable(true)
						.setItems(items,
								new ChoiceClickListener(this, vecCmds));
				AlertDialog alert = builder.create();
				alert.show();
				consumed = true;
			
			
		}

		return consumed;
	}

	/**
	 * The command is registered with the superclass every time but recorded in ownCommands only
	 * once.
	 */
	@Override
	public synchronized void addCommand(Command cmd) {
		super.addCommand(cmd);
		if (!ownCommands.contains(cmd)) {
			ownCommands.add(cmd);
		}

	}

	/**
	 * Returns a copy of the previous own commands, then clears them and adds the new ones; passing
	 * the returned vector back restores the old set.
	 */
	public synchronized Vector replaceCommands(Vector vec) {
		Vector old = new Vector();
		for (Enumeration e = ownCommands.elements(); e.hasMoreElements();)
			old.addElement(e.nextElement());

		clearCommands();
		for (Enumeration e = vec.elements(); e.hasMoreElements();)
			addCommand((Command) e.nextElement());
		return old;
	}

	/**
	 * Removes from the superclass only the commands added through this page, then starts an empty
	 * list.
	 */
	@Override
	public synchronized void clearCommands() {
		for (Enumeration e = ownCommands.elements(); e.hasMoreElements();)
			super.removeCommand((Command) e.nextElement());

		ownCommands = new Vector();
	}

	/**
	 * Always forwards to the superclass, even for commands this page did not add.
	 */
	@Override
	public synchronized void removeCommand(Command cmd) {
		if (ownCommands.contains(cmd)) {
			ownCommands.removeElement(cmd);
		}
		super.removeCommand(cmd);
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * The refreshing state is mirrored on the first header row, if there is one.
	 */
	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		setFirstItemFlag(refreshing);
	}

	public void setFirstItemFlag(boolean show) {
		if (headerItems != null && headerItems.length > 0)
			headerItems[0].refreshLayout(show);
	}

	protected void onPrepare() {

	}

	protected void scrollToTop() {
		scrollView.scrollTo(0, 0);

	}

	public MainMenu getDispatcher() {
		return dispatcher;
	}

}
