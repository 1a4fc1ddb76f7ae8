package de.talnolor.android;

/**
 * Posted to the UI thread to click the owner's countdown button once its time is up.
 */
class CountdownClickRunnable implements Runnable
{
    final CountdownTask task;
    
    CountdownClickRunnable(CountdownTask task)
    {
        this.task = task;
    }
    
    public void run()
    {
        task.owner.clickListener.onClick(task.owner.button);
    }
}
