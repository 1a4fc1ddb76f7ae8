/*
 * UI-thread runnable that CountdownTask posts at the deadline; it shows the owner's message as a
 * short toast.
 */
package de.talnolor.android;

import android.widget.Toast;

import de.talnolor.android.app.BaseMapActivity;

class ToastRunnable implements Runnable
{
    final CountdownTask task;
    
    ToastRunnable(CountdownTask task)
    {
        this.task = task;
    }
    
    public void run()
    {
        Toast.makeText(BaseMapActivity.activity, task.owner.message, Toast.LENGTH_SHORT).show();
    }
}
