package de.talnolor.android.map;

import de.talnolor.android.app.BaseMapActivity;

/**
 * Singleton of this class is used for holding activity view hierarchy and
 * switching the views.
 * 
 */
public final class Navigator {

    /** the navigator instance in use */
    private static Navigator instance = null;

    /** the currently displayed screen */
    Screen current = null;

    /** the next displayed screen */
    Screen next = null;

    /**
     * Started at most once on its own thread, only while the activity is resumed, and then
     * cleared.
     */
    Runnable pendingTask = null;

    /**
     * Creates the singleton instance
     */
    private Navigator() {
    }

    /**
     * Returns the singleton navigator instance, creating it on the first call.
     * 
     * @return the navigator instance
     */
    public static Navigator getInstance(BaseMapActivity activity) {
        if (Navigator.instance == null) {
            Navigator.instance = new Navigator();
        }
        return Navigator.instance;
    }

    /**
     * sets the given screen as current screen. The screen will be focused as
     * soon as the current Android View and Threads finish their work.
     * 
     * @param screen
     *            the Screen that should be displayed the next time.
     */
    public void setCurrent(Screen screen) {
        // Posted to the UI thread, so right after this call getCurrent() still returns the old
        // screen.
        BaseMapActivity.activity.runOnUiThread(new SetCurrentTask(this, screen));
    }

    public void showInContainer(ScreenContainer container, Screen screen) {
        // The container's page becomes current, not the screen itself.
        container.setScreen(screen);
        setCurrent(container.getPage());
    }

    public Screen getCurrent() {
        return current;
    }

    /**
     * sets the code that should be executed and not block the Android Main
     * Thread. This Runnable is executed after creating the new view
     * 
     * @param pendingTask
     *            the pendingTask to set
     */
    public void setPendingTask(Runnable pendingTask) {
        this.pendingTask = pendingTask;
    }

    /**
     * starts the pending task, if one is set
     */
    public void runPendingTask() {
        // If the activity is not resumed, the task stays pending for a later call or screen
        // switch.
        BaseMapActivity.activity.runOnUiThread(new PendingTask(this));
    }

    public boolean isUnchanged() {
        // True when no switch is queued or in progress.
        return current == next;
    }
}
