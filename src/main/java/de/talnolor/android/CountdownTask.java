/*
 * Timer task that runs on the timer's thread and posts all UI work to the activity. Once the
 * deadline has passed, it cancels the owner's timer, shows the owner's message if there is one,
 * and triggers the countdown click. It then posts a label update on every run.
 */
package de.talnolor.android;

import de.talnolor.android.app.BaseMapActivity;

import java.util.TimerTask;

class CountdownTask extends TimerTask
{
    final ButtonDialog owner;
    final long deadline;
    
    CountdownTask(ButtonDialog owner, long deadline)
    {
        this.owner = owner;
        this.deadline = deadline;
    }

    public void run()
    {
        long msLeft = deadline - System.currentTimeMillis();
        
        if (msLeft <= 0)
        {
            owner.timer.cancel();
            
            if (owner.message != null)
            {
                BaseMapActivity.activity.runOnUiThread(new ToastRunnable(this));
            }
            
            BaseMapActivity.activity.runOnUiThread(new CountdownClickRunnable(this));
        }
        
        // This also runs in the pass that reaches the deadline, with msLeft at or below zero, so
        // the label ends at "(0)".
        BaseMapActivity.activity.runOnUiThread(new CountdownTextUpdater(this, msLeft));
    }
}
