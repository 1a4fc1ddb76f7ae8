/*
 * Runs on the UI thread and rewrites the owner's button as "label (n)", where n is the remaining
 * seconds rounded up.
 */
package de.talnolor.android;

class CountdownTextUpdater implements Runnable
{
    final CountdownTask task;
    final long msLeft;
    
    CountdownTextUpdater(CountdownTask task, long msLeft)
    {
        this.task = task;
        this.msLeft = msLeft;
    }
    
    public void run()
    {
        // 1500 ms gives 2, 1 ms gives 1, and a negative remainder is clamped to 0 first.
        String secondsLeft = String.valueOf((int)Math.ceil(Math.max(msLeft, 0) / 1000.0));
        task.owner.button.setText(task.owner.label + " (" + secondsLeft + ")");
    }
}
